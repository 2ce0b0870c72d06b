/*
 * Key store that splits loading a PKCS#12 stream into two steps. Its overrides of applyLoadState
 * and handleEncryptedSafe store the load state and queue encrypted safe bytes instead of acting on
 * them. A later engineLoad(null, password) decrypts each queued safe and applies the state. Until
 * then every other engine method fails in ensureDecrypted with IllegalStateException. The flags
 * fromStream and decrypted select what engineLoad does, and each overridden engine method is
 * synchronized on the store.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Pkcs12CompatKeyStore extends Pkcs12KeyStore {
   /**
    * Load state held between the stream load and decryptPending; null outside that window.
    */
   private Pkcs12KeyStore.LoadState storeParams;
   /**
    * Raw bytes of the encrypted safes, in the order they were queued; cleared only by reset, at
    * the start of a stream load.
    */
   private final List pendingSafes;
   private boolean fromStream;
   private boolean decrypted;

   public Pkcs12CompatKeyStore(ProviderConfig config, List<ProviderMode> modes) {
      super(config, modes);
      this.pendingSafes = new ArrayList();
   }

   private void ensureDecrypted() {
      if(!this.decrypted) {
         throw new IllegalStateException("PKCS12 key store contents have not been decrypted. A load(null, password) call is required.");
      }
   }

   /**
    * Decrypts each queued safe with the given password and processes it against the saved state.
    * It then applies that state through the base class version of applyLoadState, because this
    * class's override would only store it again. If decryptSafe throws IOException, decrypted
    * stays false and the queue is kept.
    */
   private void decryptPending(char[] password) throws IOException {
      for(byte[] safeBytes : (List<byte[]>)this.pendingSafes) {
         this.processSafe(this.decryptSafe(safeBytes, password), this.storeParams, password, true);
      }

      this.decrypted = true;
      super.applyLoadState(this.storeParams);
      this.storeParams = null;
   }

   /**
    * Returns the flags, state and queue to those of a new store, so a second stream load does not
    * mix in anything from the first.
    */
   private void reset() {
      this.fromStream = false;
      this.decrypted = false;
      this.storeParams = null;
      this.pendingSafes.clear();
   }

   @Override
   protected void applyLoadState(Pkcs12KeyStore.LoadState storeParams) {
      this.storeParams = storeParams;
   }

   @Override
   protected void handleEncryptedSafe(byte[] safeBytes, char[] password, Pkcs12KeyStore.LoadState safe) {
      this.pendingSafes.add(safeBytes);
   }

   @Override
   public synchronized Enumeration engineAliases() {
      this.ensureDecrypted();
      return super.engineAliases();
   }

   @Override
   public synchronized boolean engineContainsAlias(String alias) {
      this.ensureDecrypted();
      return super.engineContainsAlias(alias);
   }

   @Override
   public synchronized void engineDeleteEntry(String alias) {
      this.ensureDecrypted();
      super.engineDeleteEntry(alias);
   }

   @Override
   public synchronized Certificate engineGetCertificate(String alias) {
      this.ensureDecrypted();
      return super.engineGetCertificate(alias);
   }

   @Override
   public synchronized String engineGetCertificateAlias(Certificate cert) {
      this.ensureDecrypted();
      return super.engineGetCertificateAlias(cert);
   }

   @Override
   public synchronized Certificate[] engineGetCertificateChain(String alias) {
      this.ensureDecrypted();
      return super.engineGetCertificateChain(alias);
   }

   @Override
   public synchronized Date engineGetCreationDate(String alias) {
      this.ensureDecrypted();
      return super.engineGetCreationDate(alias);
   }

   @Override
   public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
      this.ensureDecrypted();
      return super.engineGetKey(alias, password);
   }

   @Override
   public synchronized boolean engineIsCertificateEntry(String alias) {
      this.ensureDecrypted();
      return super.engineIsCertificateEntry(alias);
   }

   @Override
   public synchronized boolean engineIsKeyEntry(String alias) {
      this.ensureDecrypted();
      return super.engineIsKeyEntry(alias);
   }

   @Override
   public synchronized void engineLoad(InputStream is, char[] password) throws IOException {
      if(is != null) {
         this.reset();
         super.engineLoad(is, password);
         this.fromStream = true;
      } else {
         if(this.fromStream && !this.decrypted) {
            this.decryptPending(password);
         } else if(this.fromStream && this.decrypted) {
            super.engineLoad(is, password);
            return;
         } else if(this.fromStream || this.decrypted) {
            return;
         } else {
            super.engineLoad(is, password);
            this.fromStream = true;
         }

         // Reached after decrypting the queue or after the first base load of a fresh store;
         // either way the store becomes usable.
         this.decrypted = true;
      }

   }

   @Override
   public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      this.ensureDecrypted();
      super.engineSetCertificateEntry(alias, cert);
   }

   @Override
   public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      this.ensureDecrypted();
      super.engineSetKeyEntry(alias, key, password, chain);
   }

   @Override
   public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      this.ensureDecrypted();
      super.engineSetKeyEntry(alias, key, chain);
   }

   @Override
   public synchronized int engineSize() {
      this.ensureDecrypted();
      return super.engineSize();
   }

   @Override
   public synchronized void engineStore(OutputStream os, char[] password) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
      this.ensureDecrypted();
      super.engineStore(os, password);
   }
}
