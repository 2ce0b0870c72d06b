/*
 * Builds and signs an X.509 CRL from an IssuerInformation and a CRLCreationParameterSpec. generate
 * copies the spec, encodes its extensions and lets the profile validate the request. encode then
 * assembles the TBSCertList, signs its DER bytes with the issuer's private key, and wraps
 * TBSCertList, algorithm identifier and signature into a CertificateList. Intermediate results sit
 * in instance fields that each step fills for the next. So buildTbsCertList must run before sign,
 * and both only after generate has set spec and issuerInfo.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.RevokedCertificate;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

/**
 * CRL builder.
 */
public final class CrlBuilder {
  private final CrlValidator profile;

  private final FipsContextState context;

  private final SecureRandom random;

  private CRLCreationParameterSpec spec;

  private Asn1Node2 extensionsDer;

  private Asn1Node2 signatureAlgorithm;

  private IssuerInformation issuerInfo;

  private Asn1Node2 tbsCertList;

  private byte[] tbsBytes;

  private byte[] signatureBytes;

  private byte[] encodedCrl;

  public CrlBuilder(
      FipsContextState context, CrlValidator profile, SecureRandom random) {
    this.context = context;
    this.random = random;
    this.profile = profile;
  }

  /**
   * Signs tbsBytes, so buildTbsCertList must already have run. Any GeneralSecurityException, such
   * as an unknown algorithm or an unusable key, becomes a CRLCreationException.
   */
  private void sign() throws CRLCreationException {
    try {
      Signature signer =
          ServiceFactories.newSignature(
              issuerInfo.getSignatureAlgorithm(), context, ProviderServices.allServices);
      signer.initSign(this.issuerInfo.getIssuerPrivateKey(), random);
      signer.update(tbsBytes);
      this.signatureBytes = signer.sign();
    } catch (GeneralSecurityException e) {
      throw new CRLCreationException("Could not sign CRL with given private key.", e);
    }
  }

  private void encode() throws CRLCreationException {
    buildTbsCertList();
    sign();

    // The signature bytes are wrapped as a BIT STRING before joining the CertificateList.
    Asn1Node2 bitString =
        Asn1Builder.withValue((Asn1Node) BitStringType.FALSE_VALUE, (Object) signatureBytes);

    Object[] signedCertList = {tbsCertList, signatureAlgorithm, bitString};

    Asn1Node2 certificateList = Asn1Builder.buildSequence("CertificateList", signedCertList);

    encodedCrl = Asn1Builder.toDer(certificateList);
  }

  private void buildTbsCertList() throws CRLCreationException {
    // A missing thisDate falls back to the current time, while a missing nextUpdate leaves null in
    // the field list.
    Integer version = spec.getVersion().getIntValue();
    Asn1Node2 thisUpdate =
        CrlEntryEncoder.encodeTime((spec.getThisDate() == null) ? new Date() : spec.getThisDate());
    Asn1Node2 nextUpdate =
        (spec.getNextUpdate() == null) ? null : CrlEntryEncoder.encodeTime(spec.getNextUpdate());
    // The OID is looked up before signing, so an algorithm with no known identifier fails here
    // without producing a signature.
    AlgorithmOid oid = AlgorithmOids.forSignatureAlgorithm(issuerInfo.getSignatureAlgorithm());
    if (oid == null) {
      throw new CRLCreationException("Unsupported signing algorithm.");
    }

    // Only the context-tag-0 child of the encoded extensions is placed in the TBSCertList.
    Asn1Node2 extsChild = (extensionsDer != null
        ? extensionsDer.getChildAt(Asn1Builder.contextTag(0))
        : null);

    // Each revoked certificate is re-decoded from its own encoding; with no list, this field stays
    // null.
    Object[] revokedChildren = null;
    List<RevokedCertificate> revList = spec.getRevokedCertificates();
    if (revList != null) {
      revokedChildren = new Object[revList.size()];
      for (int i = 0; i < revList.size(); i++) {
        revokedChildren[i] =
            Asn1Builder.decodeNamed("TBSCertListEntry", revList.get(i).getEncoded(), 0);
      }
    }

    // encode reuses this same node in the outer CertificateList, so the inner and outer algorithm
    // identifiers are identical.
    signatureAlgorithm = new AlgorithmIdentifier(oid).toAlgorithmIdentifier();

    Object[] fields =
        {version, signatureAlgorithm,
         Asn1Builder.decodeNamed("Name", issuerInfo.getIssuerName().getEncoded(), 0), thisUpdate,
         nextUpdate, revokedChildren, extsChild};
    tbsCertList = Asn1Builder.buildSequence("TBSCertList", fields);
    tbsBytes = Asn1Builder.toDer(tbsCertList);
  }

  public String getProfileName() {
    return profile.getDescription();
  }

  public X509CRL generate(IssuerInformation issuer, CRLCreationParameterSpec crlSpec)
      throws CRLCreationException {
    if (issuer == null) {
      throw new IllegalArgumentException("Issuer information is null");
    }
    if (crlSpec == null) {
      throw new IllegalArgumentException("CRL creation parameter spec object is null");
    }

    // The builder works on the clone, not on the caller's object.
    spec = (CRLCreationParameterSpec) crlSpec.clone();
    X509CRLExtensionSpec extSpec = spec.getExtensions();

    extensionsDer = null;
    if (extSpec != null) {
      extensionsDer = CertExtensionCodec.encodeCRLExtensions(extSpec);
    }

    // Validation runs before issuerInfo is stored and before any encoding, so a rejected request
    // never reaches signing.
    profile.validate(issuer, spec, extensionsDer);
    issuerInfo = issuer;
    encode();

    ByteBuffer crlBuffer = ByteBuffer.wrap(encodedCrl);
    try {
      // The finished bytes are parsed back, so the returned object exposes what was signed. A
      // parse failure surfaces as a CRLCreationException.
      return new X509CrlImpl(context, ProviderServices.allServices, crlBuffer, encodedCrl);
    } catch (CRLException e) {
      throw new CRLCreationException(e);
    }
  }
}
