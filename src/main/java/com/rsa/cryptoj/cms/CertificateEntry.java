/*
 * Holds a certificate stored under an alias, with an optional key identifier and a creation time
 * fixed when the entry is built. Deletion only sets a flag, so a removed entry stays in memory and
 * callers have to check isDeleted.
 */
package com.rsa.cryptoj.cms;

import java.security.cert.X509Certificate;
import java.util.Date;

class CertificateEntry implements KeyStoreEntry {
   private boolean deleted;
   private final X509Certificate certificate;
   private final Date date;
   private String alias;
   private KeyIdentifier keyId;

   CertificateEntry(X509Certificate certificate, String alias, byte[] keyId) {
      this.certificate = certificate;
      this.alias = alias;
      if(keyId != null) {
         this.keyId = new KeyIdentifier(keyId);
      }

      // The creation time is the moment of construction; getDate hands out a clone so callers
      // cannot shift it.
      this.date = new Date();
   }

   @Override
   public Date getDate() {
      return (Date)this.date.clone();
   }

   @Override
   public KeyIdentifier getKeyId() {
      return this.keyId;
   }

   @Override
   public String getAlias() {
      return this.alias;
   }

   X509Certificate getCertificate() {
      return this.certificate;
   }

   boolean isDeleted() {
      return this.deleted;
   }

   void markDeleted() {
      this.deleted = true;
   }
}
