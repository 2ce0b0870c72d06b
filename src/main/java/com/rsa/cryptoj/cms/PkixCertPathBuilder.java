/*
 * Builds certification paths from either PKIXBuilderParameters or CertPathWithOCSPParameters that
 * wrap them. engineBuild checks and stores the parameters and creates a validator. It then checks
 * whether a trust anchor itself meets the target constraints, returning an empty path if so.
 * Otherwise it finds target certificates in the cert stores and hands each one to the inherited
 * buildPath. findIssuerCandidates and buildPathForAnchors override base-class hooks, and every
 * helper reads the params field, so they must run after engineBuild has stored it. failureReason
 * keeps the last validation message for the final exception.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jcp.CertPathWithOCSPParameters;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathBuilderResult;
import java.security.cert.CertPathParameters;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.security.cert.X509Extension;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An implementation of CertPathBuilder for the PKIX algorithm.
 */
public class PkixCertPathBuilder extends CertPathBuilderBase {
  
  /**
   * Shared by both rejection branches in engineBuild.
   */
  private static final String PARAMS_ERROR_MESSAGE = 
      "Parameters must be PKIXBuilderParameters or be " + 
      "CertPathWithOCSPParameters containing PKIXParameters";
  
  /**
   * Null until engineBuild runs; the accessors below cast it without checks.
   */
  private CertPathParameters params;
  /**
   * Optional CRL handed to every validator this builder creates; may be null.
   */
  X509CRL crl;
  

  /**
   * Creates new instance of the class.
   * @param context the Module context
   * @param modes the fips mode
   */
  public PkixCertPathBuilder(FipsContextState context, 
      List<ProviderMode> modes) {
    super(context, modes);
  }

  PkixCertPathBuilder(FipsContextState context, 
      List<ProviderMode> modes, X509CRL crl) {
    this(context, modes);
    this.crl = crl;
  }

  /**
   * engineBuild only stores params of the two accepted shapes, so unwrapping to
   * PKIXBuilderParameters cannot fail here.
   */
  private CertSelector getTargetConstraints() {
    CertPathParameters params2 = params;
    PKIXBuilderParameters bp = 
        params2 instanceof PKIXBuilderParameters ? (PKIXBuilderParameters) params2
            : (PKIXBuilderParameters)((CertPathWithOCSPParameters)params2).getCertPathParameters();
    return bp.getTargetCertConstraints();
  }

  private List<CertStore> getCertStores2() {
    CertPathParameters params2 = params;
    PKIXBuilderParameters bp = 
        params2 instanceof PKIXBuilderParameters ? (PKIXBuilderParameters) params2
            : (PKIXBuilderParameters)((CertPathWithOCSPParameters)params2).getCertPathParameters();
    return bp.getCertStores();
  }

  private Set<TrustAnchor> getTrustAnchors2() {
    CertPathParameters params2 = params;
    PKIXBuilderParameters bp = 
        params2 instanceof PKIXBuilderParameters ? (PKIXBuilderParameters) params2
            : (PKIXBuilderParameters)((CertPathWithOCSPParameters)params2).getCertPathParameters();
    return bp.getTrustAnchors();
  }
  
  protected OcspResponseChecker2 createValidator() {
    return new BaseCertPathValidator(parameters, trustList, crl);
  }
  
  /**
   * Validates one candidate chain against the given anchors. On failure it records the message and
   * returns null, so the caller can try another chain.
   */
  @Override
  protected CertPathBuilderResult buildPathForAnchors(List<X509Certificate> certPath, 
      Set<TrustAnchor> trustAnchors) {
    try {
      // Build PKIX result
      CertPathParameters pathParameters = withTrustAnchors(params, trustAnchors);
      CertPath target = helper.engineGenerateCertPath(certPath);
      PKIXCertPathValidatorResult validatorResult = 
          (PKIXCertPathValidatorResult) validator.validate(target, pathParameters);
      return new PKIXCertPathBuilderResult(target, validatorResult.getTrustAnchor(), 
          validatorResult.getPolicyTree(), validatorResult.getPublicKey());
    } catch (GeneralSecurityException e) {
      failureReason = e.getMessage();
      return null;
    }
  }

  CertPathParameters withTrustAnchors(CertPathParameters params, 
      Set<TrustAnchor> trustAnchors) throws InvalidAlgorithmParameterException {
    // The anchors are set on the PKIXBuilderParameters reached from the clone, not through the
    // stored params reference.
    CertPathParameters params2 = (CertPathParameters) params.clone();
    (params2 instanceof PKIXBuilderParameters ? (PKIXBuilderParameters) params2
        : (PKIXBuilderParameters) ((CertPathWithOCSPParameters)params2).getCertPathParameters())
            .setTrustAnchors(trustAnchors);
    return params2;
  }
  
  /**
   * Finds certificates whose subject equals the child's issuer. An Authority Key Identifier
   * narrows the search: its key identifier is preferred, and otherwise its serial number and
   * issuer name are used.
   */
  @Override
  protected List<X509Certificate> findIssuerCandidates(X509Certificate child) 
      throws InvalidAlgorithmParameterException {
    X509CertSelector matcher = new X509CertSelector();
    try {
      matcher.setSubject(child.getIssuerX500Principal().getEncoded());
    } catch (IOException ex) {
      throw new Error();
    }
    if (CertExtensions.getExtension(child, Oids.AUTHORITY_KEY_IDENTIFIER) != null) {
      // Authority Key Identifier extension present, read it
      Asn1Node keyId = CertExtensions.decodeExtension(child, Oids.AUTHORITY_KEY_IDENTIFIER);
      if (keyId != null) {
        Asn1Node sn = keyId.getField("keyIdentifier");
        if (sn != null) {
          byte[] keyID = CertExtensions.getAuthorityKeyId((X509Extension) child);
          matcher.setSubjectKeyIdentifier(keyID);
        } else {
          sn = keyId.getField("authorityCertSerialNumber");
          if (sn != null) {
            BigInteger ikey = ((Asn1Integer) sn).toBigInteger();
            matcher.setSerialNumber(ikey);
          }
          sn = keyId.getField("authorityCertIssuer");
          if (sn != null) {
            X500Principal name = CertExtensions.toPrincipal(sn);
            matcher.setIssuer(name);
          }
        }
      }
    }
    List out = new ArrayList<X509Certificate>();
    // Results from every cert store are merged, and a store failure is turned into an
    // InvalidAlgorithmParameterException.
    for (CertStore store: getCertStores2()) {
      try {
        out.addAll(store.getCertificates(matcher));
      } catch (CertStoreException e) {
        throw new InvalidAlgorithmParameterException(e.getMessage());
      }
    }
    // remove drops only one occurrence per call, and several stores may return the same
    // certificate. The loop removes every copy so a self-issued certificate is never offered as
    // its own issuer.
    while (out.contains(child)) {
      out.remove(child);
    }
    return out;
  }

  /**
   * Returns an empty-path result when an anchor already satisfies the target constraints, with a
   * null policy tree and the anchor's key. A failure to create the empty path gives null.
   */
  @Override
  protected CertPathBuilderResult tryTrustAnchorsAsTarget() {
    X509CertSelector selector = (X509CertSelector) getTargetConstraints();
    CertPathHolder emptyPath;
    try {
      emptyPath = new CertPathHolder(new ArrayList<X509Certificate>());
    } catch (CertificateException e) {
      return null;
    }
    for (TrustAnchor anchor: getTrustAnchors2()) {
      X509Certificate cert = anchor.getTrustedCert();
      if (cert != null) {
        if (selector.match(cert)) {
          return new PKIXCertPathBuilderResult(emptyPath, anchor, null, 
              anchor.getTrustedCert().getPublicKey());
        }
      } else if (selector.getSubject() != null 
          && selector.getSubject().equals(anchor.getCA())) {
        // This anchor is given only by name and key, so it matches when the selector's subject
        // equals the anchor's CA name.
        return new PKIXCertPathBuilderResult(emptyPath, anchor, null, 
            anchor.getCAPublicKey());
      }
    }
    return null;
  }
  
  /**
   * Attempts to build a certification path using the specified algorithm
   * parameter set.
   * @param params the algorithm parameters. 
   * @return the result of the certification path building attempt.
   * @throws InvalidAlgorithmParameterException on bad parameters.
   * @throws CertPathBuilderException if building failed.
   */
  @Override
  public CertPathBuilderResult engineBuild(CertPathParameters params) 
      throws InvalidAlgorithmParameterException, CertPathBuilderException {
    // Accepts only PKIXBuilderParameters, or CertPathWithOCSPParameters whose inner parameters are
    // PKIXBuilderParameters.
    if (!(params instanceof PKIXBuilderParameters)) {
      if (!(params instanceof CertPathWithOCSPParameters)) {
        throw new InvalidAlgorithmParameterException(PARAMS_ERROR_MESSAGE);
      } else {
        CertPathWithOCSPParameters params2 = (CertPathWithOCSPParameters) params;
        if (!(params2.getCertPathParameters() instanceof PKIXBuilderParameters)) {
          throw new InvalidAlgorithmParameterException(PARAMS_ERROR_MESSAGE);
        }
      }
    }
    // Must be stored before createValidator and the accessors run, because they all read this
    // field.
    this.params = params;
    validator = createValidator();
    
    PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) tryTrustAnchorsAsTarget();
    if (result != null) {
      return result;
    }
    // Each target certificate is tried in order, and the first successful build is returned.
    List<X509Certificate> roots = findCertificates(getTargetConstraints(), getCertStores2());
    if (roots.isEmpty()) {
      throw new InvalidAlgorithmParameterException("Could not find a target certificate.");
    }

    for (X509Certificate cert: roots) {
      result = (PKIXCertPathBuilderResult) buildPath(cert, getTrustAnchors2());
      if (result != null) {
        return result;
      }
    }
    // Used when no validation ever ran, so no message was recorded.
    if (failureReason == null) {
      failureReason = "Could not build a validated path.";
    }

    throw new CertPathBuilderException(failureReason);
  }
}
