/*
 * Decodes the TBSCertList part of a CRL into version, signature algorithm, issuer, update times,
 * revoked entries and extensions. The constructor reads the fields in order. The version must be
 * known before revoked entries and extensions are parsed, since both reject extensions in a
 * version 0 list. Getters return copies of the dates and the parsed objects as they are.
 */
package com.rsa.cryptoj.cms;

import java.security.cert.CRLException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

public class TbsCertList {
  /**
   * Stays 0 (X.509 v1) when the version field is absent.
   */
  private int version = 0;

  private AlgorithmIdentifier signatureAlgorithm;

  private X500Principal issuer;

  private Date thisUpdate;

  private Date nextUpdate;

  private RevokedEntries revokedEntries;

  private CrlExtensions extensions;

  TbsCertList(Asn1Node2 tbsCertList) throws CRLException {
    // A primitive node cannot hold the TBSCertList fields, so parsing stops here.
    if (!tbsCertList.isConstructed()) {
      throw new CRLException("TBS CRL was not DER-encoded.");
    }
    parseVersion(tbsCertList.getField("version"));
    signatureAlgorithm = new AlgorithmIdentifier(tbsCertList.getField("signature"));
    Asn1Node2 issuerEl = tbsCertList.getField("issuer");
    issuer = new X500Principal(Asn1Builder.toDer(issuerEl));
    thisUpdate = ((TimeValue) tbsCertList.getField("thisUpdate")).getDate();
    Asn1Node2 nextUpdateTag = tbsCertList.getField("nextUpdate");
    nextUpdate = (nextUpdateTag == null) ? null : ((TimeValue) nextUpdateTag).getDate();
    Asn1Node2 revokedCertificates = tbsCertList.getField("revokedCertificates");
    // Needs issuer already set, because getIssuer supplies the default issuer for entries. With no
    // revokedCertificates field, revokedEntries stays null.
    revokedEntries = revokedCertificates != null
        ? new RevokedEntries(version, getIssuer(), revokedCertificates) : null;
    parseExtensions(tbsCertList.getField("crlExtensions"));
  }

  private void parseVersion(Asn1Node2 vTag) throws CRLException {
    if (vTag == null) {
      return;
    }
    int v = ((Asn1Integer) vTag).toInt();

    // Only 0 and 1 are accepted, that is v1 and v2.
    if ((v < 0) || (v > 1)) {
      throw new CRLException("Invalid X.509 CRL version.");
    }
    version = v;
  }

  private void parseExtensions(Asn1Node2 extensionsTag) throws CRLException {
    if (extensionsTag == null) {
      return;
    }
    // Extensions in a version 0 list are rejected as a CRLException.
    if (version < 1) {
      throw new CRLException("Extensions only available in X509 V2");
    }
    extensions = new CrlExtensions(extensionsTag, 1);
  }

  int getVersion() {
    return version;
  }

  Date getThisUpdate() {
    return (Date) thisUpdate.clone();
  }

  Date getNextUpdate() {
    return (nextUpdate == null) ? null : (Date) nextUpdate.clone();
  }

  X500Principal getIssuer() {
    return issuer;
  }

  AlgorithmIdentifier getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  RevokedEntries getRevokedEntries() {
    return revokedEntries;
  }

  boolean hasExtensions() {
    return (extensions != null);
  }

  CrlExtensions getExtensions() {
    return extensions;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("[");
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    buffer.append("  Version: V");
    // The stored value is zero-based, so version 1 prints as V2.
    buffer.append(version + 1);
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    buffer.append("  SignatureAlgorithm: ");
    buffer.append(signatureAlgorithm.toString());
    buffer.append("  Issuer Name: ");
    buffer.append(getIssuer().toString());
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    buffer.append("  This Update: ");
    buffer.append(thisUpdate.toString());
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    if (nextUpdate != null) {
      buffer.append("  Next Update: ");
      buffer.append(nextUpdate.toString());
      buffer.append(ArrayUtil.LINE_SEPARATOR);
    }
    if (revokedEntries != null) {
      buffer.append("  Revoked Certs: ");
      buffer.append(revokedEntries.toString());
      buffer.append(ArrayUtil.LINE_SEPARATOR);
    }
    if (hasExtensions()) {
      buffer.append("  Extensions: ");
      buffer.append(extensions.toString());
      buffer.append(ArrayUtil.LINE_SEPARATOR);
    }
    buffer.append("]");
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    return buffer.toString();
  }
}
