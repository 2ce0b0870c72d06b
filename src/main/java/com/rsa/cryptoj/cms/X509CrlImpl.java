/*
 * Implements X509CRL over a DER-encoded CertificateList. The constructor keeps the full encoding,
 * the raw TBSCertList bytes the signature covers, and the signature bits. It hands the decoded
 * TBSCertList to TbsCertList, and most getters delegate to that object, while byte-array getters
 * return copies. verify(PublicKey) checks the signature over the TBS bytes and remembers the key
 * it succeeded with, so later calls compare keys instead of verifying again. Revocation lookups go
 * through RevokedEntries, using the certificate's issuer when a certificate is given.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CrlImpl extends X509CRL {

  private static final String NO_SUCH_ALG_MSG = "No such signature algorithm";

  private static final String VERIFY_FAILED_MSG = "CRL verify failed!";

  private final FipsContextState context;

  private final List<DeviceType> certificates;

  /**
   * The complete CRL encoding, which alone decides equals and hashCode.
   */
  private final byte[] encoded;

  private final byte[] signatureBytes;

  /**
   * The signed bytes, taken from the input buffer rather than from re-encoding the decoded tree.
   */
  private final byte[] tbsBytes;

  private final TbsCertList tbsCertList;

  private AlgorithmParameterSpec sigParams;

  /**
   * Set only after the first successful verify(PublicKey).
   */
  private PublicKey verifiedKey;

  X509CrlImpl(
          FipsContextState context,
          List<DeviceType> cList,
          ByteBuffer buffer,
          byte[] crlBytes)
          throws CRLException {
    this.context = context;
    certificates = cList;
    // When the caller passes the bytes, the buffer is left at its position. Otherwise it is read
    // and rewound to position 0 so the header parsing below starts at the top.
    if (crlBytes != null) {
      encoded = crlBytes;
    } else {
      encoded = new byte[buffer.remaining()];
      buffer.get(this.encoded);
      ((Buffer) buffer).rewind();
    }
    // tbsBytes comes from what readContent returns after the outer header is skipped, not from the
    // decoded CertificateList.
    Asn1Builder.skipHeader(buffer);
    ByteBuffer tbsBuffer = Asn1Builder.readContent(buffer);

    tbsBytes = new byte[tbsBuffer.remaining()];
    tbsBuffer.get(tbsBytes);

    Asn1Node2 certificateList = Asn1Builder.decodeNamed("CertificateList", this.encoded, 0);
    tbsCertList = new TbsCertList(certificateList.getField("tbsCertList"));
    signatureBytes = ((Asn1BitString) certificateList.getField("signature")).getOctets();
    // Runs last because it compares against the algorithm already parsed into tbsCertList.
    parseSignatureAlgorithm(certificateList.getField("signatureAlgorithm"));
  }

  private void parseSignatureAlgorithm(Asn1Node2 sigAlg) throws CRLException {
    AlgorithmIdentifier id = new AlgorithmIdentifier(sigAlg);
    // The outer signatureAlgorithm must equal the one inside the signed TBSCertList, or parsing
    // fails.
    if (!id.equals(tbsCertList.getSignatureAlgorithm())) {
      throw new CRLException("Signature Algorithm identifiers do not match");
    }
    // Only this OID has its parameters decoded and later applied to the Signature.
    if (id.getOid().equals(AlgorithmOid.ALGORITHM_WITH_PARAMS)) {
      sigParams = AlgorithmOids.decodeParams(id.getParameterBytes());
    }
  }

  /**
   * Both verify methods call this after initVerify. A rejected parameter set is reported as a
   * failed verification.
   */
  private void applySigParams(Signature sig) throws SignatureException {
    if (sigParams != null) {
      try {
        sig.setParameter(sigParams);
      } catch (InvalidAlgorithmParameterException e) {
        throw new SignatureException(VERIFY_FAILED_MSG);
      }
    }
  }

  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (other instanceof X509CrlImpl) {
      X509CrlImpl otherCrl = (X509CrlImpl) other;
      return Arrays.equals(encoded, otherCrl.encoded);
    }
    return super.equals(other);
  }

  public Set getCriticalExtensionOIDs() {
    if (!tbsCertList.hasExtensions()) {
      return null;
    }
    return tbsCertList.getExtensions().getCriticalOids();
  }

  public byte[] getEncoded() {
    return ArrayCopier.cloneBytes(encoded);
  }

  public byte[] getExtensionValue(String oid) {
    if (!tbsCertList.hasExtensions()) {
      return null;
    }
    return tbsCertList.getExtensions().getExtensionValue(oid);
  }

  public Principal getIssuerDN() {
    return tbsCertList.getIssuer();
  }

  public X500Principal getIssuerX500Principal() {
    return tbsCertList.getIssuer();
  }

  public Date getNextUpdate() {
    return tbsCertList.getNextUpdate();
  }

  public Set getNonCriticalExtensionOIDs() {
    if (!tbsCertList.hasExtensions()) {
      return null;
    }
    return tbsCertList.getExtensions().getNonCriticalOids();
  }

  /**
   * Searches only entries filed under the CRL issuer. An entry with a different certificate issuer
   * is found only through getRevokedCertificate(X509Certificate).
   */
  public X509CRLEntry getRevokedCertificate(BigInteger serial) {
    if (tbsCertList.getRevokedEntries() == null) {
      return null;
    }
    return tbsCertList.getRevokedEntries().getEntry(serial);
  }

  public X509CRLEntry getRevokedCertificate(X509Certificate cert) {
    if (tbsCertList.getRevokedEntries() == null) {
      return null;
    }
    return tbsCertList
        .getRevokedEntries()
        .findEntry(cert.getIssuerX500Principal(), cert.getSerialNumber());
  }

  public Set getRevokedCertificates() {
    if (tbsCertList.getRevokedEntries() == null) {
      return null;
    }
    // Returns null, not an empty set, when the CRL lists no revoked certificates.
    return tbsCertList.getRevokedEntries().getAll();
  }

  public String getSigAlgName() {
    return tbsCertList.getSignatureAlgorithm().getName();
  }

  public String getSigAlgOID() {
    return tbsCertList.getSignatureAlgorithm().getOid().toString();
  }

  public byte[] getSigAlgParams() {
    return tbsCertList.getSignatureAlgorithm().getParameterBytes();
  }

  public byte[] getSignature() {
    return ArrayCopier.cloneBytes(signatureBytes);
  }

  public byte[] getTBSCertList() {
    return ArrayCopier.cloneBytes(tbsBytes);
  }

  public Date getThisUpdate() {
    return tbsCertList.getThisUpdate();
  }

  public int getVersion() {
    return tbsCertList.getVersion();
  }

  public boolean hasUnsupportedCriticalExtension() {
    return (tbsCertList.hasExtensions() && tbsCertList.getExtensions()
        .hasUnsupportedCritical());
  }

  public int hashCode() {
    // Sums each byte from index 1 on, weighted by its index: 30 03 02 gives 3 × 1 + 2 × 2 = 7.
    // Equal encodings give equal values.
    int sum = 0;
    for (int i = 1; i < this.encoded.length; i++) {
      sum += (this.encoded[i] * i);
    }
    return sum;
  }

  /**
   * Non-X.509 certificates and CRLs without revoked entries count as not revoked. Otherwise both
   * issuer and serial must match an entry.
   */
  public boolean isRevoked(Certificate cert) {
    if (!(cert instanceof X509Certificate)) {
      return false;
    }
    if (tbsCertList.getRevokedEntries() == null) {
      return false;
    }
    X509Certificate x509cert = (X509Certificate) cert;
    return (tbsCertList
        .getRevokedEntries()
        .findEntry(x509cert.getIssuerX500Principal(), x509cert.getSerialNumber()) != null);
  }

  public String toString() {
    return "[" + ArrayUtil.LINE_SEPARATOR + tbsCertList.toString() + "  Signature Algorithm: "
        + tbsCertList.getSignatureAlgorithm().toString() + ArrayUtil.LINE_SEPARATOR
        + "  Signature: " + ArrayUtil.LINE_SEPARATOR
        + new KeyIdentifierFormatter(signatureBytes).toString()
        + ArrayUtil.LINE_SEPARATOR + "]";
  }

  // Verify Signature Methods

  public void verify(PublicKey key)
      throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {

    // Once a key has verified, an equal key returns at once, and any other key fails without the
    // signature being checked.
    if (verifiedKey != null) {
      if (!verifiedKey.equals(key)) {
        throw new SignatureException(VERIFY_FAILED_MSG);
      }
      return;
    }

    String sigName = getSigAlgName();
    if (sigName == null) {
      throw new NoSuchAlgorithmException(NO_SUCH_ALG_MSG);
    }
    Signature sig = ServiceFactories.newSignature(sigName, context, certificates);
    sig.initVerify(key);
    applySigParams(sig);

    sig.update(this.tbsBytes);
    if (!sig.verify(signatureBytes)) {
      throw new SignatureException(VERIFY_FAILED_MSG);
    }
    // Stored only after success, so a failed verify leaves later calls free to try again.
    verifiedKey = key;
  }

  /**
   * Uses the named provider instead of ServiceFactories, and neither reads nor sets verifiedKey.
   */
  public void verify(PublicKey key, String providerName)
      throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
      SignatureException {

    String sigName = getSigAlgName();
    if (sigName == null) {
      throw new NoSuchAlgorithmException(NO_SUCH_ALG_MSG);
    }

    Signature sig = Signature.getInstance(sigName, providerName);
    sig.initVerify(key);
    applySigParams(sig);

    sig.update(tbsBytes);
    if (!sig.verify(signatureBytes)) {
      throw new SignatureException(VERIFY_FAILED_MSG);
    }
  }

}
