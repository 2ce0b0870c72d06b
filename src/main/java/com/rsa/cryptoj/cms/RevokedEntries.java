/*
 * Indexes a CRL's revoked certificate entries by issuer and then by serial number. The constructor
 * hands each entry the issuer resolved for the entry before it. Entries without their own
 * certificate issuer extension therefore carry that issuer forward. Lookups by serial alone use
 * the CRL issuer.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class RevokedEntries {
  private final Map entriesByIssuer = new HashMap(); // <issuer, <serial,entry>>

  private final X500Principal defaultIssuer;

  RevokedEntries(int version, X500Principal issuer, Asn1Node2 entries) throws CRLException {
    defaultIssuer = issuer;
    X500Principal entryIssuer = null;
    // The first entry receives null. If it has no issuer extension, it is filed under
    // defaultIssuer, and that issuer passes on to the next entry.
    for (int i = 0; i < entries.size(); i++) {
      RevokedCertEntry entry =
          new RevokedCertEntry(version, entries.getElement(i), entryIssuer);
      entryIssuer = entry.getCertificateIssuer();
      if (entryIssuer == null) {
        entryIssuer = defaultIssuer;
      }
      Map issuerMap = (Map) entriesByIssuer.get(entryIssuer);
      if (issuerMap == null) {
        issuerMap = new HashMap();
        entriesByIssuer.put(entryIssuer, issuerMap);
      }
      // A repeated serial under one issuer replaces the earlier entry.
      issuerMap.put(entry.getSerialNumber(), entry);
    }
  }

  /**
   * Finds only entries filed under the CRL's own issuer.
   */
  X509CRLEntry getEntry(BigInteger serial) {
    return findEntry(defaultIssuer, serial);
  }

  X509CRLEntry findEntry(X500Principal issuer, BigInteger serial) {
    Map issuerMap = (Map) entriesByIssuer.get(issuer);
    if (issuerMap == null) {
      return null;
    }
    return (X509CRLEntry) issuerMap.get(serial);
  }

  Set getAll() {
    // Collects entries of every issuer. Entries with identical encodings collapse to one, since
    // equality is by encoding.
    Set result = new HashSet();
    for (Iterator iCerts = entriesByIssuer.keySet().iterator(); iCerts.hasNext();) {
      result.addAll(((Map) entriesByIssuer.get(iCerts.next())).values());
    }
    return result;
  }

  public String toString() {
    StringBuffer entries = new StringBuffer();
    for (Iterator iName = entriesByIssuer.keySet().iterator(); iName.hasNext();) {
      Map map = (Map) entriesByIssuer.get(iName.next());
      for (Iterator iEntry = map.values().iterator(); iEntry.hasNext();) {
        entries.append("[ ");
        entries.append(ArrayUtil.LINE_SEPARATOR);
        entries.append(iEntry.next().toString());
        entries.append("]");
      }
    }
    return entries.toString();
  }
}
