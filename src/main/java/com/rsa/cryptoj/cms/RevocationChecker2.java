package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.CRLParameters;
import com.rsa.jsafe.provider.ProviderLookup;
import com.rsa.jsafe.provider.RevocationParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509CRLSelector;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Base class for revocation checkers
 */
public class RevocationChecker2 implements OcspResponseChecker2 {

  // Value returned by checkCertificateRevocation to signal that a
  // certificate is not known to be revoked.
  static final int NOT_REVOKED = -1;

  /**
   * Revoked results put the reason name after this prefix, then the subject description from
   * describeSubject.
   */
  static final String REVOKED_REASON_PREFIX = "Certificate has been revoked: reason ";

  /**
   * CRLReason codes: 0 is unspecified, used when an entry has no reason code extension; 8 is
   * removeFromCRL, which revocationReason reports as not revoked.
   */
  private static final int REASON_UNSPECIFIED = 0;
  private static final int REASON_REMOVE_FROM_CRL = 8;

  private static final String NOT_SUITE_B_MESSAGE =
      "CRL was not SuiteB compliant.";

  private static final String PATH_VALIDATION_FAILED_MESSAGE =
      "CRL path validation failed.";

  private static final String CRL_OUTDATED_MESSAGE =
      "CRL was outdated.";

  /**
   * KeyUsage bits in X.509 order. Only index 6, cRLSign, is true, so the selector demands cRLSign
   * and ignores the other usages.
   */
  private static final boolean[] CRL_SIGN_KEY_USAGE =
      new boolean[] { false, false, false, false, false, false, true };

  final FipsContextState context;
  final List<ProviderMode> certStores;
  final RevocationParameters revocationParameters;
  private final CertPath certPath;
  private final X509CRL crl;
  private final PKIXParameters pkixParameters;
  /**
   * Set by verifyCrlSignature to the key it last tried: the issuing CA's key, or the key from a
   * newly built CRL issuer path.
   */
  PublicKey signingKey;

  /**
   * Why the last rejected CRL was rejected; it is appended to the unknown-status message. Scope
   * and reason-overlap skips reset it to empty.
   */
  private String statusMessage = "";

  RevocationChecker2(FipsContextState context,
      List<ProviderMode> certStores,
      PKIXParameters pkixParameters,
      RevocationParameters revocationParameters,
      CertPath certPath,
      X509CRL crl) {
    this.pkixParameters = pkixParameters;
    this.revocationParameters = revocationParameters;
    this.context = context;
    this.certStores = certStores;
    this.certPath = certPath;
    this.crl = crl;
  }

  /**
   * Returns the CRLReason code of the certificate's entry, or NOT_REVOKED when there is no entry
   * or the entry says removeFromCRL. An indirect CRL is searched by the whole certificate, so the
   * entry's issuer is taken into account; a direct CRL is searched by serial number only.
   */
  private int revocationReason(X509CRL crl, X509Certificate cert,
                               boolean isIndirect) {

    X509CRLEntry entry =
        isIndirect ? crl.getRevokedCertificate(cert)
                   : crl.getRevokedCertificate(cert.getSerialNumber());

    if (entry == null) {
      return NOT_REVOKED;
    }

    DerInteger crlReason = (DerInteger)
        CrlEntryEncoder.getCrlEntryExtension(entry, AlgorithmOid.crlReasonCode);

    // A missing reason code extension means unspecified (0).
    int reason = crlReason != null ? crlReason.toInt() : REASON_UNSPECIFIED;

    // Removed from CRL => certificate is not known to be revoked.
    if (reason == REASON_REMOVE_FROM_CRL) {
      return NOT_REVOKED;
    }

    return reason;
  }

  /**
   * Reasons a CRL covers for one distribution point. If only one field is present, its bits are
   * used; if neither is, all nine reasons are covered. Example: onlySomeReasons bits {1, 2} and
   * distribution point reasons {1} give {1}.
   */
  private ReasonMask getCoveredReasons(Asn1Node idpExt,
      Asn1Node cdpExt) {

    Asn1BitString onlySome = null;

    if (idpExt != null) {
      onlySome = (Asn1BitString) idpExt.getField("onlySomeReasons");
    }

    Asn1BitString distPointReasons = null;
    if (cdpExt != null) {
      distPointReasons = (Asn1BitString) cdpExt.getField("reasons");
    }

    ReasonMask mask;
    if ((onlySome != null) && (distPointReasons != null)) {
      // If both the reasons field of the DistributionPoint and the
      // onlySomeReasons field of the IssuingDistributionPoint extension are
      // present, the covered reasons are the intersection of the two fields.
      mask = new ReasonMask(onlySome.toBitSet());
      mask.intersect(new ReasonMask(distPointReasons.toBitSet()));
    } else if (onlySome != null) {
      mask = new ReasonMask(onlySome.toBitSet());
    } else if (distPointReasons != null) {
      mask = new ReasonMask(distPointReasons.toBitSet());
    } else {
      mask = new ReasonMask();
    }

    return mask;
  }

  /**
   * Builds and validates a path from the CRL issuer's certificate to the single given anchor. The
   * target must have the CRL's issuer as subject, allow cRLSign, and carry the CRL's authority key
   * identifier as its subject key identifier.
   */
  private PKIXCertPathBuilderResult buildIssuerPath(X509CRL crl,
                                                    TrustAnchor anchor)
      throws IOException,
             InvalidAlgorithmParameterException,
             NoSuchAlgorithmException,
             CertPathBuilderException {

    X509CertSelector issuerSelector = new X509CertSelector();
    issuerSelector.setSubject(crl.getIssuerX500Principal().getEncoded());
    issuerSelector.setKeyUsage(CRL_SIGN_KEY_USAGE);
    issuerSelector.setSubjectKeyIdentifier(CrlEntryEncoder.getAuthorityKeyIdentifier(crl));

    Set<TrustAnchor> temp = new HashSet<TrustAnchor>();
    temp.add(anchor);

    PKIXBuilderParameters params =
        new PKIXBuilderParameters(temp, issuerSelector);
    params.setTargetCertConstraints(issuerSelector);
    params.setCertStores(pkixParameters.getCertStores());

    // The certificates of the path being checked are added as a store, so intermediates already in
    // that path can serve the issuer path.
    CertStore collectionCertStore =
        CertStore.getInstance("Collection",
            new CollectionCertStoreParameters(certPath.getCertificates()),
            ProviderLookup.getProvider(context, ProviderServices.allServices));
    params.addCertStore(collectionCertStore);
    // The CRL is handed to the builder so its validator knows which CRL's issuer path it is
    // checking.
    PkixCertPathBuilder pathBuilder =
        new PkixCertPathBuilder(context, certStores, crl);

    return (PKIXCertPathBuilderResult)pathBuilder.engineBuild(params);
  }

  /**
   * Requires revocationParameters to be a CRLParameters, otherwise ClassCastException. A
   * CertStoreException is rethrown with its message only; the cause is not kept.
   */
  private Set<X509CRL> getCrls(X509CRLSelector crlSelector)
      throws InvalidAlgorithmParameterException {
    CRLParameters params = (CRLParameters)revocationParameters;
    try {
      return (Set) params.getCRLs(crlSelector);
    } catch (CertStoreException e) {
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }
  }

  private void clearStatus() {
    statusMessage = "";
  }

  /**
   * A null cert matches any CRL. Otherwise the CRL's authority key identifier must equal the
   * certificate's subject key identifier byte for byte.
   */
  private boolean matchesIssuerKey(X509CRL crl, X509Certificate cert) {
    if (cert == null) {
      // No previous cert, so anything matches.
      return true;
    }

    byte[] crlAki = CrlEntryEncoder.getAuthorityKeyIdentifier(crl);
    byte[] certSki =
        CrlEntryEncoder.getCertificateExtensionValue(cert, AlgorithmOid.subjectKeyIdentifier);
    return Arrays.equals(crlAki, certSki);
  }

  /**
   * Returns false on any failure instead of throwing. The issuing CA's key is used directly only
   * for a direct CRL whose key identifier matches the next certificate in the path. Every other
   * case builds an issuer path and uses its key.
   */
  private boolean verifyCrlSignature(X509CRL crl,
                                     boolean isIndirect,
                                     PublicKey issuerKey,
                                     X509Certificate cert,
                                     TrustAnchor anchor) {

    // The CRL this checker was created for is not verified again.
    if (crl.equals(this.crl)) {
      return true;
    }

    try {
      this.signingKey = issuerKey;

      // cert is null when the checked certificate is last in the path, so there is no issuer
      // certificate to match.
      if (isIndirect || (cert == null) || !matchesIssuerKey(crl, cert)) {

        // Build a path from the CRL issuer to the trust anchor and use its
        // public key.
        PKIXCertPathBuilderResult result = buildIssuerPath(crl, anchor);
        this.signingKey = result.getPublicKey();

      } else {

        // Check that the issuer cert has a CRL_SIGN key usage.
        boolean[] keyUsage = cert.getKeyUsage();
        // A certificate without a KeyUsage extension is not restricted and passes.
        if ((keyUsage != null) && !keyUsage[6]) { // CRL_SIGN
          return false;
        }
      }

      // A signature provider set in the PKIX parameters takes precedence over the default lookup.
      if (pkixParameters.getSigProvider() != null) {
        crl.verify(signingKey, pkixParameters.getSigProvider());

      } else {
        crl.verify(signingKey);
      }

    } catch (GeneralSecurityException e) {
      // Path building, signature and encoding failures only make this CRL unusable; the caller
      // then tries the next CRL.
      return false;

    } catch (IOException e) {
      return false;
    }

    return true;
  }

  /**
   * Choice index 0 is fullName and 1 is nameRelativeToCRLIssuer. A relative name is resolved
   * against the CRL issuer and compared with the directoryName entries on the other side. Two
   * relative names are compared as they are. Any other combination matches nothing.
   */
  private boolean distributionPointNamesMatch(X500Principal crlIssuer,
      Asn1Node idpDistPoint, Asn1Node crlDistPoint) {

    int idpType = Asn1Builder.getChoiceIndex(
        idpDistPoint.getType()
                 .getChoiceTag());

    int distPointType = Asn1Builder.getChoiceIndex(
        crlDistPoint.getType()
                 .getChoiceTag());

    if ((idpType == 0) && (distPointType == 0)) {
      // IDP and DP both present as GeneralNames.
      // Return true if they have at least one name that matches using the
      // GeneralName.equals() method.
      //
      for (int i = 0; i < idpDistPoint.size(); i++) {
        GeneralName idpName = new GeneralName(idpDistPoint.getElement(i));

        for (int j = 0; j < crlDistPoint.size(); j++) {
          GeneralName cdpName = new GeneralName(crlDistPoint.getElement(j));

          if (idpName.equals(cdpName)) {
            return true;
          }
        }
      }

    } else if ((idpType == 1) && (distPointType == 0)) {
      // IDP is relative, DP is full.
      X500Principal idpName = CrlEntryEncoder.resolveRelativeName(
          crlIssuer,
          idpDistPoint);

      for (int i = 0; i < crlDistPoint.size(); i++) {
        GeneralName cdpName = new GeneralName(crlDistPoint.getElement(i));

        if (cdpName.getType() == 4) { // directoryName
          if (cdpName.toX500Principal().equals(idpName)) {
            return true;
          }
        }
      }

    } else if ((idpType == 0) && (distPointType == 1)) {
      // DP is relative, IDP is full.
      X500Principal crlName = CrlEntryEncoder.resolveRelativeName(
          crlIssuer,
          crlDistPoint);

      for (int i = 0; i < idpDistPoint.size(); i++) {
        GeneralName idpName = new GeneralName(idpDistPoint.getElement(i));

        if (idpName.getType() == 4) { // directoryName
          if (idpName.toX500Principal().equals(crlName)) {
            return true;
          }
        }
      }

    } else if ((idpType == 1) && (distPointType == 1)) {
      // Both are relative.
      return idpDistPoint.equals(crlDistPoint);
    }

    return false;
  }

  /**
   * Used when the certificate gives no distribution point name. The CRL's distribution point must
   * then name the certificate's issuer in one of three ways: a directoryName equal to the issuer
   * DN, one of the issuer alternative names, or a relative name that resolves to the issuer DN.
   */
  private boolean issuerMatchesDistributionPoint(X500Principal crlIssuer,
      Asn1Node crlDistributionPoint,
      X509Certificate cert) {

    int type = Asn1Builder.getChoiceIndex(
        crlDistributionPoint.getType()
                 .getChoiceTag());

    if (type == 0) {
      for (int i = 0; i < crlDistributionPoint.size(); i++) {
        GeneralName dn = new GeneralName(crlDistributionPoint.getElement(i));

        // Compare with the issuer DN.
        if (dn.getType() == 4) { // directoryName
          X500Principal principalDN =
              cert.getIssuerX500Principal();
          X500Principal crlDN = dn.toX500Principal();
          if (principalDN.equals(crlDN)) {
            return true;
          }
        }

        // Compare with the alternative issuer names.

        Set<GeneralName> altNames = CrlEntryEncoder.getIssuerAlternativeNames(
            cert,
            false);
        if (altNames.contains(dn)) {
          return true;
        }
      }

    } else {
      X500Principal derivedName = CrlEntryEncoder.resolveRelativeName(
          crlIssuer,
          crlDistributionPoint);

      if (derivedName.equals(cert.getIssuerX500Principal())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Returns false when the CRL's issuing distribution point excludes this certificate. Without an
   * issuing distribution point, a direct CRL is always in scope and an indirect CRL never is.
   */
  private boolean isCrlInScope(X500Principal crlIssuer,
                               Asn1Node idpExt,
                               boolean isIndirect,
                               X509Certificate cert,
                               Asn1Node cdpExt) {
    // An indirect CRL must be marked as such in its issuing distribution
    // point extension.
    if (isIndirect) {
      if (idpExt == null) {
        return false;
      }
      AsnBoolean indirect =
          (AsnBoolean)idpExt.getField("indirectCRL");
      if ((indirect == null) || !indirect.booleanValue()) {
        return false;
      }
    }

    if (idpExt != null) {
      Asn1Node idpDistPoint = idpExt.getField("distributionPoint");

      if (idpDistPoint != null) {
        // The certificate has no distribution point, so the CRL's distribution point name must
        // identify the certificate's issuer.
        if (cdpExt == null) {
          if (!issuerMatchesDistributionPoint(
              crlIssuer,
              idpDistPoint,
              cert)) {
            return false;
          }

        } else {
          Asn1Node cdpDistPoint =
              cdpExt.getField("distributionPoint");

          if (cdpDistPoint != null) {
            if (!distributionPointNamesMatch(crlIssuer, idpDistPoint,
                cdpDistPoint)) {
              return false;
            }

          } else {
            if (!issuerMatchesDistributionPoint(
                crlIssuer,
                idpDistPoint,
                cert)) {
              return false;
            }
          }
        }
      }

      AsnBoolean onlyUserCerts = (AsnBoolean)
          idpExt.getField("onlyContainsUserCerts");
      if (onlyUserCerts != null) {
        // getBasicConstraints returns -1 only for non-CA certificates. A user-only CRL therefore
        // skips CA certificates, and a CA-only CRL skips end-entity ones.
        if (onlyUserCerts.booleanValue() &&
            (cert.getBasicConstraints() != -1)) {
          return false;
        }
      }

      AsnBoolean onlyCaCerts = (AsnBoolean)
          idpExt.getField("onlyContainsCACerts");
      if (onlyCaCerts != null) {
        if (onlyCaCerts.booleanValue() &&
            (cert.getBasicConstraints() == -1)) {
          return false;
        }
      }

      // onlyContainsAttributeCerts field must be absent or FALSE.
      AsnBoolean onlyAttCerts = (AsnBoolean)
          idpExt.getField("onlyContainsAttributeCerts");
      if (onlyAttCerts != null) {
        if (onlyAttCerts.booleanValue()) {
          return false;
        }
      }
    }

    return true;
  }

  // Returns the certificate following cert in the list, or null if cert is
  // the last certificate in the chain.
  private X509Certificate getNextCertificate(X509Certificate cert) {
    // Assumes cert is in the path. Paths run subject first, issuer next, so the last entry has no
    // issuer in the path.
    @SuppressWarnings("unchecked") // just returns a list of certs in this path
        List<X509Certificate> certs =
        (List<X509Certificate>)certPath.getCertificates();

    int index = certs.indexOf(cert);

    if (index == certs.size() - 1) {
      return null;
    }

    // Return the CA certificate that verified this cert's signature.
    return certs.get(index + 1);
  }
  /**
   * Checks the revocation status given a revocation checker for a specific
   * certificate.
   *
   * @param cert        The certificate being checked.
   * @param reasonMask  The mask of CRL reasons covered by the CRLs we found.
   * @param cdpExt      The certificate's CRL distribution point,
   *                    or null if it is absent.
   * @param prevPubKey  The public key of the CA that issued this certificate.
   * @param anchor      The trust anchor who is the root of the CA chain.
   * @param date        The date to use for checking CRL expiry.
   * @return            The number corresponding to the reason the certificate
   *                    was revoked, or NOT_REVOKED if the certificate is not
   *                    known to be revoked.
   * @throws InvalidAlgorithmParameterException if the CRLs cannot be retrieved
   */
  int checkCertificateRevocation(X509Certificate cert,
                                 ReasonMask reasonMask,
                                 Asn1Node cdpExt,
                                 PublicKey prevPubKey,
                                 TrustAnchor anchor,
                                 Date date)
      throws InvalidAlgorithmParameterException {

    // A cRLIssuer field in the distribution point makes the CRL indirect and names its issuer.
    // Otherwise the certificate's own issuer is the CRL issuer.
    boolean isIndirect = false;
    X500Principal crlIssuer;
    Asn1Node cdpIssuer;

    if ((cdpExt != null) &&
        ((cdpIssuer = cdpExt.getField("cRLIssuer")) != null)) {
      isIndirect = true;
      crlIssuer = CrlEntryEncoder.getDirectoryName(cdpIssuer);
      // Returning NOT_REVOKED adds no reasons to the mask, so unless other CRLs fill it the
      // outcome is unknown and carries this message.
      if (crlIssuer == null) {
        statusMessage = "CRLDistributionPoints extension does not contain a" +
            " CRLIssuer";
        return NOT_REVOKED;
      }
    } else {
      crlIssuer = cert.getIssuerX500Principal();
    }

    // Select CRLs by issuer only.
    X509CRLSelector temp = new X509CRLSelector();
    try {
      temp.addIssuerName(crlIssuer.getEncoded());
    } catch (IOException e) {
      // Encoding a principal that already exists is not expected to fail.
      throw new Error();
    }

    // Date, scope and reason coverage are checked per CRL in checkCrlsForCertificate.
    Set<X509CRL> crls = getCrls(temp);

    return checkCrlsForCertificate(cert,
                                   reasonMask,
                                   cdpExt,
                                   prevPubKey,
                                   anchor,
                                   isIndirect,
                                   crlIssuer,
                                   crls,
                                   date);
  }

  /**
   * Checks the given CRLs for the revocation status of a certificate.
   *
   * @param cert        The certificate being checked.
   * @param reasonMask  The mask of CRL reasons covered by the CRLs we found.
   * @param cdpExt      The certificate's CRL distribution point,
   *                    or null if it is absent.
   * @param prevPubKey  The public key of the CA that issued this certificate.
   * @param anchor      The trust anchor who is the root of the CA chain.
   * @param isIndirect  true if the CRL issuer comes from the cRLIssuer field
   *                    of the distribution point
   * @param crlIssuer   The issuer of the CRL
   * @param crls        Set of CRLs that may be useful for determining the
   *                    revocation status
   * @param date        The date to use for checking CRL expiry.
   * @return            The number corresponding to the reason the certificate
   *                    was revoked, or NOT_REVOKED if the certificate is not
   *                    known to be revoked.
   */
  int checkCrlsForCertificate(X509Certificate cert,
                              ReasonMask reasonMask,
                              Asn1Node cdpExt,
                              PublicKey prevPubKey,
                              TrustAnchor anchor,
                              boolean isIndirect,
                              X500Principal crlIssuer,
                              Set<X509CRL> crls,
                              Date date) {

    // reasonMask is owned by the caller and widened in place by each accepted CRL, so coverage
    // accumulates across calls. An empty CRL set leaves it unchanged.
    if (crls.isEmpty()) {
      return NOT_REVOKED;
    }

    int reason = NOT_REVOKED;

    // Stops as soon as all reasons are covered or an entry for the certificate is found. CRLs are
    // taken in the set's iteration order.
    for (Iterator<X509CRL> i= crls.iterator();
        i.hasNext() && !reasonMask.isFull() && (reason == NOT_REVOKED); ) {
      X509CRL crl = i.next();

      Date nextUpdate = crl.getNextUpdate();
      // A CRL without nextUpdate is never treated as outdated. Example: a nextUpdate one day
      // before date skips the CRL.
      if ((nextUpdate != null) && nextUpdate.before(date)) {
        statusMessage = CRL_OUTDATED_MESSAGE;
        continue;
      }

      // Check that this CRL is within this certificate's scope.
      Asn1Node crlDpExt =
          CrlEntryEncoder.getCrlExtension(crl,
              AlgorithmOid.issuingDistributionPoint);

      if (!isCrlInScope(crlIssuer, crlDpExt, isIndirect, cert, cdpExt)) {
        clearStatus();
        continue;
      }

      // Check that this CRL covers reasons not covered by previous CRLs.
      ReasonMask coveredReasons = getCoveredReasons(crlDpExt, cdpExt);
      // Example: mask {1, 2} and covered {1} add nothing, so this CRL is skipped without looking
      // up the certificate.
      if (!reasonMask.addsNewReasons(coveredReasons)) {
        clearStatus();
        continue;
      }

      // Validate the CRL.
      if (!verifyCrlSignature(crl,
                              isIndirect,
                              prevPubKey,
                              getNextCertificate(cert),
                              anchor)) {
        // getNextCertificate supplies the certificate that issued cert, or null when cert is last
        // in the path.
        statusMessage = PATH_VALIDATION_FAILED_MESSAGE;
        continue;
      }

      if (!isSuiteBCompliant(crl)) {
        statusMessage = NOT_SUITE_B_MESSAGE;
        continue;
      }

      reason = revocationReason(crl, cert, isIndirect);
      // A CRL without an entry for the certificate that has unrecognized
      // critical extensions does not add to the covered reasons.
      if (reason == NOT_REVOKED && crl.hasUnsupportedCriticalExtension()) {
        continue;
      }

      // A CRL that revokes the certificate still adds its reasons before the loop ends.
      reasonMask.union(coveredReasons);
    }

    return reason;
  }

  /**
  * @inheritDoc
  */
  @Override
  public OcspStatusResult checkResponse(X509Certificate issuerCert,
                                        AnchorAndKey anchorAndKey,
                                        Date date)
      throws InvalidAlgorithmParameterException {

    // Checks issuerCert against the CRLs of each of its distribution points in turn, then once
    // more without a distribution point so that CRLs from its issuer are used. One reasonMask
    // collects coverage across all passes, and status 0 needs all nine reasons covered.
    Asn1Node issuerCdpExt =
        CrlEntryEncoder.getCertificateExtension(
            issuerCert,
            AlgorithmOid.crlDistributionPoints);

    // Without a distribution point extension only the final pass runs.
    int numIssuerCdp = (issuerCdpExt != null ? issuerCdpExt.size() : 0);

    ReasonMask reasonMask = new ReasonMask(new BitSet());
    int reason = NOT_REVOKED;

    for (int i = 0; i < numIssuerCdp; i++) {
      Asn1Node cdpElement = issuerCdpExt.getElement(i);

      reason = checkCertificateRevocation(issuerCert,
                                          reasonMask,
                                          cdpElement,
                                          anchorAndKey.getPublicKey(),
                                          anchorAndKey.getTrustAnchor(),
                                          date);
      if (reason != NOT_REVOKED) {
        // 1: revoked
        return new OcspStatusResult(1,
            (REVOKED_REASON_PREFIX +
                ReasonCodes.reasonNames.get(reason) + "." +
                describeSubject(issuerCert)),
            AlgorithmOid.crlDistributionPoints);
      }

      if (reasonMask.isFull()) {
        // 0: good
        return new OcspStatusResult(0,
            null,
            AlgorithmOid.crlDistributionPoints);
      }
    }

    // Runs even when distribution points were present, as long as their CRLs left some reasons
    // uncovered.
    reason = checkCertificateRevocation(issuerCert,
                                        reasonMask,
                                        null,
                                        anchorAndKey.getPublicKey(),
                                        anchorAndKey.getTrustAnchor(),
                                        date);

    if (reason != NOT_REVOKED) {
      return new OcspStatusResult(1,
          (REVOKED_REASON_PREFIX +
              ReasonCodes.reasonNames.get(reason) + "." +
              describeSubject(issuerCert)),
          AlgorithmOid.crlDistributionPoints);
    }

    if (reasonMask.isFull()) {
      return new OcspStatusResult(0,
          null,
          AlgorithmOid.crlDistributionPoints);
    }

    // Couldn't find CRL or couldn't accumulate complete set of revocation
    // reasons; 2: unknown.
    return new OcspStatusResult(2,
        "Certificate revocation status unknown: " +
            statusMessage +
            describeSubject(issuerCert),
        AlgorithmOid.crlDistributionPoints);
  }

  /**
   * Starts with a space so it can follow the preceding sentence directly.
   */
  String describeSubject(X509Certificate cert) {
    return " Subject of Certificate: " +
        cert.getSubjectX500Principal().getName();
  }

  /**
   * Accepts every CRL. Subclasses can override this to reject CRLs that fail SuiteB rules.
   */
  boolean isSuiteBCompliant(X509CRL crl) {
    return true;
  }

  /**
   * This class identifies CRL reasons covered by the Distribution Points and
   * CRLs that we look at in an individual revocation check.
   */
  class ReasonMask {
    /**
     * ReasonFlags bits 0 to 8.
     */
    private static final int REASON_COUNT = 9;

    private final BitSet bits;

    /* Constructs a ReasonMask covering all reasons */
    ReasonMask() {
      bits = new BitSet(REASON_COUNT);
      bits.set(0, REASON_COUNT);
    }

    /**
     * Constructs with a copy of the passed-in BitSet.
     *
     * @param bits the BitSet to copy
     */
    ReasonMask(BitSet bits) {
      // Copied so intersect and union never change the caller's BitSet.
      this.bits = (BitSet)bits.clone();
    }

    /* Intersects this ReasonMask with mask. */
    void intersect(ReasonMask mask) {
      bits.and(mask.bits);
    }

    /* Returns true if this reason mask contains all reason codes. */
    boolean isFull() {
      // A length() of 9 means bit 8 is the highest set bit, and a cardinality of 9 then means bits
      // 0 to 8 are all set. Example: bits 1 to 8 give cardinality 8, so the mask is not full.
      return ((bits.length() == REASON_COUNT) &&
          (bits.cardinality() == REASON_COUNT));
    }

    /**
     * Unions this ReasonMask with mask.
     *
     * @param mask the ReasonMask to include in the union
     */
    void union(ReasonMask mask) {
      bits.or(mask.bits);
    }

    /* Returns true if this mask adds new reasons to this set(bits) */
    boolean addsNewReasons(ReasonMask mask) {
      // Works on a copy so the check does not change this mask. Example: this {1, 2} and mask {2,
      // 3} give {1, 2, 3}, which differs, so the result is true.
      BitSet bitCopy = (BitSet)bits.clone();
      bitCopy.or(mask.bits);
      return (!bitCopy.equals(bits));
    }
  }
}
