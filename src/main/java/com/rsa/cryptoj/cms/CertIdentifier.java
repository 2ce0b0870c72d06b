/*
 * Identifies a certificate either by issuer name and serial number or by subject key identifier,
 * and tests an X.509 certificate against it. Each constructor fills one form and leaves the other
 * form's fields null. matches and toString choose their branch by whether subjectKeyId is
 * non-null. The key identifier passes through ArrayCopier.copy both when stored and when returned
 * by getSubjectKeyId.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

public final class CertIdentifier {

  private final X500Principal issuer;

  private final BigInteger    serialNumber;

  private final byte[]        subjectKeyId;

  public CertIdentifier(X500Principal issuer, BigInteger serialNumber) {

    this.issuer = issuer;

    this.serialNumber = serialNumber;

    this.subjectKeyId = null;
  }

  /**
   * Key-identifier form: issuer and serial number stay null, so every branch keyed on subjectKeyId
   * takes the key-identifier path.
   */
  public CertIdentifier(byte[] subjectKeyIdentifier) {
    this.subjectKeyId = ArrayCopier.copy(subjectKeyIdentifier);
    this.issuer = null;
    this.serialNumber = null;
  }

  public boolean hasSubjectKeyId() {
    return subjectKeyId != null;
  }

  public boolean matches(X509Certificate cert) {
    if (subjectKeyId != null) {
      byte[] extValue = cert.getExtensionValue(AlgorithmOid.SUBJECT_KEY_IDENTIFIER.toString());
      // A certificate without the subject key identifier extension can never match an identifier
      // of this form.
      if (extValue == null) {
        return false;
      }
      // getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so it
      // is unwrapped here and the inner bytes are decoded again as the KeyIdentifier octet string
      // before comparing.
      Asn1OctetString cext = (Asn1OctetString) Asn1Builder.decode("SubjectKeyIdentifier",
          extValue);
      Asn1OctetString subjectKid = (Asn1OctetString) Asn1Builder.decode(
          "KeyIdentifier",
          cext.getBytes());
      return ArrayUtil.arraysEqual(subjectKeyId, subjectKid.getBytes());
    }

    // Issuer/serial form: both the issuer principal and the serial number must be equal; this
    // relies on the constructor having been given non-null values.
    return issuer.equals(cert.getIssuerX500Principal()) &&
        serialNumber.equals(cert.getSerialNumber());
  }

  public byte[] getSubjectKeyId() {
    return ArrayCopier.copy(subjectKeyId);
  }

  public BigInteger getSerialNumber() {
    return serialNumber;
  }

  public X500Principal getIssuer() {
    return issuer;
  }

  @Override
  public String toString() {
    String result = null;

    if (subjectKeyId != null) {
      KeyIdentifierFormatter formatter =
          new KeyIdentifierFormatter(subjectKeyId);
      StringBuilder content = new StringBuilder();
      content.append("Subject key identifier: \n");
      content.append(formatter.toString());
      result = content.toString();
    } else {
      StringBuilder content = new StringBuilder();
      content.append("Issuer: ");
      content.append(issuer);
      content.append(", serial No: ");
      content.append(serialNumber);
      result = content.toString();
    }
    return result;
  }
}
