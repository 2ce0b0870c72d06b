/*
 * Represents one parsed revokedCertificates entry of a CRL. The constructor reads the serial
 * number, revocation date and optional entry extensions from the decoded node. It then picks the
 * certificate issuer and keeps the entry's DER encoding, which drives equals and hashCode. The
 * extension accessors return null when the entry has no extensions.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRLEntry;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class RevokedCertEntry extends X509CRLEntry {

  private final BigInteger serialNumber;

  private final Date revocationDate;

  private final int version;

  private CrlExtensions extensions;

  private X500Principal issuer;

  private byte[] encoded;

  /**
   * parseExtensions must run before resolveIssuer, since the issuer lookup searches this entry's
   * extensions.
   */
  RevokedCertEntry(int v, Asn1Node2 entry, X500Principal defaultIssuer) throws CRLException {
    version = v;
    serialNumber =
        ((Asn1Integer) entry.getField("userCertificate")).toBigInteger();
    revocationDate =
        ((TimeValue) entry.getField("revocationDate")).getDate();
    parseExtensions(entry.getField("crlEntryExtensions"));
    resolveIssuer(defaultIssuer);

    encoded = Asn1Builder.toDer(entry);
  }

  private void parseExtensions(Asn1Node2 extensionsTag) throws CRLException {
    if (extensionsTag == null) {
      return;
    }
    // Version 0 is an X.509 v1 CRL, which may not carry entry extensions.
    if (version < 1) {
      throw new CRLException("CRL Entry Extensions only available in X509 V2 CRLs.");
    }
    extensions = new CrlExtensions(extensionsTag, 2);

  }

  /**
   * A certificate issuer extension overrides defaultIssuer. Without one, the entry takes
   * defaultIssuer, which may be null.
   */
  private void resolveIssuer(X500Principal defaultIssuer) {
    Asn1Node2 extensionValue = CrlEntryEncoder.findExtension(this, AlgorithmOid.CERTIFICATE_ISSUER);
    if (extensionValue != null) {
      issuer = CrlEntryEncoder.decodeIssuer(extensionValue);
    } else {
      issuer = defaultIssuer;
    }
  }

  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    // Two entries are equal when their DER encodings match byte for byte.
    if (other instanceof RevokedCertEntry) {
      RevokedCertEntry otherEntry = (RevokedCertEntry) other;
      return Arrays.equals(encoded, otherEntry.encoded);
    }
    return super.equals(other);
  }

  public X500Principal getCertificateIssuer() {
    return issuer;
  }

  public Set getCriticalExtensionOIDs() {
    if (extensions == null) {
      return null;
    }
    return extensions.getCriticalOids();
  }

  public byte[] getEncoded() {
    return ArrayCopier.cloneBytes(encoded);
  }

  public byte[] getExtensionValue(String oid) {
    if (extensions == null) {
      return null;
    }
    return extensions.getExtensionValue(oid);
  }

  public Set getNonCriticalExtensionOIDs() {
    if (extensions == null) {
      return null;
    }
    return extensions.getNonCriticalOids();
  }

  public Date getRevocationDate() {
    // A copy is returned so callers cannot change the stored date.
    return (Date) revocationDate.clone();
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public boolean hasExtensions() {
    return extensions != null;
  }

  public boolean hasUnsupportedCriticalExtension() {
    return ((extensions != null) && extensions.hasUnsupportedCritical());
  }

  public int hashCode() {
    // Sums the signed bytes, weighting each byte after the first by its index: bytes 30 02 give 48
    // + 2 × 1 = 50. Equal encodings give equal sums, matching equals.
    int sum = this.encoded[0];
    for (int i = 1; i < this.encoded.length; i++) {
      sum += (this.encoded[i] * i);
    }
    return sum;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("     Serial Number: ");
    buffer.append(serialNumber.toString());
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    buffer.append("     Revocation Date: ");
    buffer.append(revocationDate.toString());
    buffer.append(ArrayUtil.LINE_SEPARATOR);
    if (extensions != null) {
      buffer.append("     Extensions: ");
      buffer.append(extensions.toString());
      buffer.append(ArrayUtil.LINE_SEPARATOR);
    }
    return buffer.toString();
  }
}
