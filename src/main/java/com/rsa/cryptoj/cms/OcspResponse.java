/*
 * Parses a DER-encoded OCSP response into a validity flag, an error message, the responder
 * identity, per-certificate single responses, an optional nonce and any embedded certificates,
 * then offers checks against them. The constructor does all decoding and reports ASN.1 failures
 * through errorMessage instead of throwing, so callers must consult isValid and getErrorMessage
 * before relying on the other methods. Signature verification runs over the exact tbsResponseData
 * bytes kept from the raw input, while responder, nonce and certificate-ID matching compare DER
 * byte arrays.
 */
package com.rsa.cryptoj.cms;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

public class OcspResponse
{
  /**
   * Set to true only as the constructor's last step, after every check and certificate decode has
   * passed.
   */
  private boolean valid;
  private String errorMessage;
  private final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
  private final List<SingleResponse> singleResponses = new ArrayList<SingleResponse>();
  private AlgorithmIdentifier signatureAlgorithm;
  private byte[] signatureBytes;
  /**
   * Raw encoded tbsResponseData as it appeared in the input, the bytes the signature covers, kept
   * so verification does not depend on re-encoding the decoded tree.
   */
  private byte[] tbsData;
  /**
   * Only one of responderName and responderKeyHash is set, depending on which responderID choice
   * the response used.
   */
  private X500Principal responderName;
  private byte[] responderKeyHash;
  private final FipsContextState provider;
  private final List<DeviceType> trustAnchors;
  /**
   * Encoded value of the nonce extension; stays null when the response carries no
   * responseExtensions.
   */
  private byte[] nonce;


  public OcspResponse(FipsContextState provider, List<DeviceType> trustAnchors, byte[] binary)
  {
    this.provider = provider;
    this.trustAnchors = trustAnchors;
    try {
      Asn1Node2 responseNode = Asn1Builder.decode("OCSPResponse", binary, 0);

      int responseStatus = ((DerInteger) responseNode.getChild("responseStatus")).toInt();
      // Any status other than 0 stops parsing; for example status 3 yields the message ending in
      // "(3)" and valid stays false.
      if (responseStatus != 0) {
        errorMessage = "OCSP response status was not successful (" + responseStatus + ")";
        return;
      }

      Asn1Node2 responseBytes = responseNode.getChild("responseBytes");
      if (responseBytes == null) {
        errorMessage = "OCSP response did not not contain status information.";
        return;
      }

      if (!responseBytes.getChild("responseType").equals(AlgorithmOid.BASIC_RESPONSE.toAsn1())) {
        errorMessage = "Only basic OCSP responders are supported";
        return;
      }

      // The basic response is carried inside an OCTET STRING; its buffer is decoded here and
      // walked again by hand below.
      ByteBuffer basicResponseBuffer = ((Asn1OctetString) responseBytes.getChild("response")).getValueBuffer();
      Asn1Node2 basicResponse = Asn1Builder.decode("BasicOCSPResponse", basicResponseBuffer);
      if (!processResponseData(basicResponse.getChild("tbsResponseData"))) {
        return;
      }
      signatureAlgorithm = new AlgorithmIdentifier(basicResponse.getChild("signatureAlgorithm"));

      signatureBytes = ((Asn1BitString) basicResponse.getChild("signature")).getBytes();

      Asn1Node2 certs = basicResponse.getChild("certs");

      // Counted from the decoded tree so the raw walk below knows how many certificate elements to
      // read.
      int certNumber = certs == null ? 0 : certs.size();

      // Walk the raw encoding again to keep the signed tbsResponseData bytes and reach the certificates
      basicResponseBuffer.rewind();

      // Skips the outer BasicOCSPResponse SEQUENCE header so the buffer points at tbsResponseData.
      Asn1Builder.skipHeader(basicResponseBuffer);

      tbsData = ((Asn1Constructed) Asn1Builder.readValue(AsnRc2Type.ANY, basicResponseBuffer)).getEncoded();
      // Steps over signatureAlgorithm and signature, in that order, leaving only the optional
      // certs field.
      Asn1Builder.readElement(basicResponseBuffer);
      Asn1Builder.readElement(basicResponseBuffer);

      if (basicResponseBuffer.remaining() > 0) {
        // Two headers precede the certificates: the explicit context tag around certs and the
        // SEQUENCE that holds them.
        Asn1Builder.skipHeader(basicResponseBuffer);
        Asn1Builder.skipHeader(basicResponseBuffer);

        for (int i = 0; i < certNumber; i++) {
          ByteBuffer certBuffer = Asn1Builder.readElement(basicResponseBuffer);
          try {
            certificates.add(CertificateDecoder.decode(provider, trustAnchors, certBuffer));
          }
          catch (CertificateException e) {
            errorMessage = "Error reading certificates.";
            return;
          }
        }
      }

      valid = true;
    }
    catch (Asn1Exception e) {
      errorMessage = "Invalid OCSP response.";
    }
  }

  private boolean processResponseData(Asn1Node2 tbsResponseData)
  {
    Asn1Node2 version = tbsResponseData.getChild("version");
    // An absent version is accepted as the default v1, whose value is 0.
    if (version != null && ((Asn1Integer) version).intValue() != 0) {
      errorMessage = "Only OCSP version 1 is supported.";
      return false;
    }

    Asn1Node2 responderId = tbsResponseData.getChild("responderID");
    // Tag class 1 is taken as the byName choice: the node is re-encoded and its outer header
    // stripped so the remaining bytes are the Name DER that X500Principal parses; any other class
    // is read as the byKey OCTET STRING.
    if (Asn1Builder.tagClassOf(responderId.getTag().getTagNumber()) == 1) {
      ByteBuffer byteBuffer = ByteBuffer.wrap(Asn1Builder.encodeNode(responderId));
      Asn1Builder.skipHeader(byteBuffer);
      byte[] bs = new byte[byteBuffer.remaining()];
      byteBuffer.get(bs);
      responderName = new X500Principal(bs);
    } else {
      responderKeyHash = ((Asn1OctetString)responderId).getValue();
    }

    Asn1Node2 singleResponseNodeList = tbsResponseData.getChild("responses");
    // Stops at the first rejected entry; entries added before it stay in singleResponses, but
    // false is returned and the response remains invalid.
    for (int i = 0; i < singleResponseNodeList.size(); i++) {
      if (!addSingleResponse(singleResponseNodeList.getElement(i)))
        return false;
    }
    readNonce(tbsResponseData.getChild("responseExtensions"));
    return true;
  }

  private void readNonce(Asn1Node2 responseExtensionsNode) {
    if (responseExtensionsNode == null) return;
    CrlExtensions responseExtensions = new CrlExtensions(responseExtensionsNode, 4);
    nonce = responseExtensions.getExtensionValue(AlgorithmOid.NONCE_EXTENSION.toString());
  }

  private boolean addSingleResponse(Asn1Node2 singleResponseNode)
  {
    Asn1Node2 certStatusNode = singleResponseNode.getChild("certStatus");
    // certStatus is a CHOICE whose tag class picks the branch: 1 builds a revoked entry with its
    // revocationTime and optional reason (an absent reason becomes 0), 2 an entry with status 2,
    // and any other class an entry with status 0.
    int certStatusClass = Asn1Builder.tagClassOf(certStatusNode.getTag().getSelectedTag());
    Date thisUpdate = ((TimeValue) singleResponseNode.getChild("thisUpdate")).getDate();
    Date nextUpdate = singleResponseNode.getChild("nextUpdate") == null ? null : ((TimeValue) singleResponseNode.getChild("nextUpdate")).getDate();
    SingleResponse singleResponse;
    if (certStatusClass == 1) {
      DerInteger reasonCode = (DerInteger) certStatusNode.getChild("revocationReason");
      int reason = reasonCode == null ? 0 : reasonCode.toInt();
      singleResponse = new SingleResponse(singleResponseNode.getChild("certID"), ((TimeValue) certStatusNode.getChild("revocationTime")).getDate(), reason, thisUpdate, nextUpdate, singleResponseNode.getChild("singleExtensions"));
    }
    else {
      singleResponse = new SingleResponse(singleResponseNode.getChild("certID"), thisUpdate, nextUpdate, certStatusClass == 2, singleResponseNode.getChild("singleExtensions"));
    }

    // A single entry with an unsupported CertID hash algorithm invalidates the whole response,
    // since findSingleResponse must recompute CertIDs with that algorithm.
    if (singleResponse.getHashAlgorithm().getAlgorithm().isUnsupported()) {
      errorMessage = "OCSP response uses unsupported message digest algorithm.";
      return false;
    }

    singleResponses.add(singleResponse);
    return true;
  }

  /**
   * Recomputes the CertID of cert and certPublicKey under each entry's own hash algorithm and
   * returns the first entry whose encoded CertID equals it byte for byte, or null if none does.
   */
  public SingleResponse findSingleResponse(X509Certificate cert, PublicKey certPublicKey) throws InvalidAlgorithmParameterException {
    for (SingleResponse singleResponse : singleResponses) {
      byte[] certId = OcspRequests.encodeCertId(provider, trustAnchors, singleResponse.getHashAlgorithm().getAlgorithmName(), cert, certPublicKey);
      if (Arrays.equals(certId, singleResponse.certId)) {
        return singleResponse;
      }
    }
    return null;
  }

  public X500Principal getResponderName() {
    return responderName;
  }

  /**
   * A trusted certificate, when present, decides the match alone; otherwise a byName ID is
   * compared with the CA name, and a byKey ID with two key-hash computations of the public key,
   * either of which may match.
   */
  boolean matchesResponder(AnchorAndKey expectedResponderId) {
    if (expectedResponderId.getTrustedCert() != null) return isResponderCert(expectedResponderId.getTrustedCert());

    if (responderName != null) return responderName.equals(expectedResponderId.getCaName());

    return Arrays.equals(responderKeyHash, OcspRequests.computeKeyHashWithOption(expectedResponderId.getPublicKey(), false, provider, trustAnchors)) ||
      Arrays.equals(responderKeyHash, OcspRequests.computeKeyHash(expectedResponderId.getPublicKey(), provider, trustAnchors));
  }

  /**
   * Any GeneralSecurityException from creating, initialising or running the verifier counts as
   * failure, so callers only ever see true or false.
   */
  boolean verifySignature(PublicKey publicKey) {
    String sigAlg = signatureAlgorithm.getAlgorithmName();
    try {
      Signature sig = ServiceFactories.newSignature(sigAlg, provider, trustAnchors);
      sig.initVerify(publicKey);
      sig.update(tbsData);
      boolean verified = sig.verify(signatureBytes);
      if (!verified) return false;
    } catch (GeneralSecurityException e) {
      return false;
    }
    return true;
  }

  /**
   * Same byName/byKey comparison as matchesResponder, but against the subject name and public key
   * of cert.
   */
  boolean isResponderCert(X509Certificate cert) {
    if (responderName != null) return responderName.equals(cert.getSubjectX500Principal());

    return Arrays.equals(responderKeyHash, OcspRequests.computeKeyHashWithOption(cert.getPublicKey(), false, provider, trustAnchors)) ||
      Arrays.equals(responderKeyHash, OcspRequests.computeKeyHash(cert.getPublicKey(), provider, trustAnchors));
  }

  boolean checkNonce(byte[] expectedNonce) {
    // Without an expected nonce the check passes even if the response carries one; an expected
    // nonce with none in the response fails.
    if ((expectedNonce == null) && (nonce == null)) return true;
    if (expectedNonce == null) return true;
    if (nonce == null) return false;
    // The stored extension value is an encoded OCTET STRING, so the expected raw bytes are wrapped
    // the same way before the byte comparison.
    byte[] expectedEncodedNonce = Asn1Builder.encodeNode(Asn1Builder.encodeValue((Asn1Type) Asn1Tag.OCTET_STRING, (Object) expectedNonce));
    return Arrays.equals(nonce, expectedEncodedNonce);
  }

  /**
   * Compares an already-encoded CertID directly, without recomputing it for a certificate.
   */
  public SingleResponse findSingleResponseById(byte[] id) {
    for (SingleResponse singleResponse : singleResponses) {
      if (Arrays.equals(id, singleResponse.certId)) return singleResponse;
    }
    return null;
  }

  /**
   * Returns the internal list itself, so changes made by the caller affect this response.
   */
  List<X509Certificate> getCertificates()
  {
    return certificates;
  }

  public boolean isValid() {
    return valid;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  /**
   * One entry of responses: the encoded CertID used for matching, the hash algorithm taken from
   * it, a status code set by the constructors, the update times and, for revoked entries,
   * revocation time and reason.
   */
  public class SingleResponse {
    private final byte[] certId;
    /**
     * Stays -1 unless the entry is built by the revoked-entry constructor.
     */
    private int revocationReason = -1;
    private final int certStatus;
    private final AlgorithmIdentifier hashAlgorithm;
    private Date revocationTime;
    private final Date thisUpdate;
    private Date nextUpdate;

    public SingleResponse(Asn1Node2 certId, Date certRevocationTime, int revocationReason, Date thisUpdate, Date nextUpdate, Asn1Node2 singleExtensions)
    {
      this.certId = Asn1Builder.encodeCertId(certId); this.hashAlgorithm = new AlgorithmIdentifier(certId.getChild("hashAlgorithm"));

      // Dates are cloned on the way in and out so callers cannot alter the stored times.
      revocationTime = certRevocationTime; this.thisUpdate = ((Date)thisUpdate.clone());
      if (nextUpdate != null) this.nextUpdate = ((Date)nextUpdate.clone());
      this.revocationReason = revocationReason; certStatus = 1;
      parseExtensions(singleExtensions);
    }
    private void parseExtensions(Asn1Node2 singleExtensions) {
    }
    public SingleResponse(Asn1Node2 certId, Date thisUpdate, Date nextUpdate, boolean revoked, Asn1Node2 singleExtensions) {
      this.certId = Asn1Builder.encodeCertId(certId); this.hashAlgorithm = new AlgorithmIdentifier(certId.getChild("hashAlgorithm"));

      this.thisUpdate = ((Date)thisUpdate.clone());
      if (nextUpdate != null) this.nextUpdate = ((Date)nextUpdate.clone());
      // addSingleResponse passes true here for tag class 2, stored as status 2; any other class
      // gives 0.
      certStatus = (revoked ? 2 : 0);
      parseExtensions(singleExtensions);
    }
    Date getThisUpdate()
    {
      return (Date)this.thisUpdate.clone();
    }

    Date getNextUpdate() {
      return this.nextUpdate == null ? null : (Date)this.nextUpdate.clone();
    }

    int getRevocationReason() {
      return this.revocationReason;
    }

    AlgorithmIdentifier getHashAlgorithm() {
      return this.hashAlgorithm;
    }

    /**
     * revocationTime is only set by the revoked-entry constructor, so call this only when
     * getCertStatus is 1.
     */
    Date getRevocationTime() {
      return (Date)this.revocationTime.clone();
    }

    public int getCertStatus() {
      return this.certStatus;
    }
  }
}
