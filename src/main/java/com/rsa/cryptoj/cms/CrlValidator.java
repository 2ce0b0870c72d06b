/*
 * Checks CRL creation parameters before a CRL is built, and throws CRLCreationException with a
 * message naming the first rule that fails. checkIssuerProfile is the main profile check. It
 * covers the issuer name, next update, required extensions, version, the criticality of each
 * extension, the contents of the issuing distribution point, freshest CRL and authority
 * information access, and the extensions on each revoked entry. It then passes any extensions the
 * caller supplied already encoded to checkOtherExtensions, along with a level code and the OIDs
 * the API itself can build at that level. checkCriticalExtensions separately checks that an OID
 * flagged critical has a matching extension value. Subclasses provide a description and a validate
 * method.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.crl.CRLCreationException;
import com.rsa.jsafe.crl.CRLCreationParameterSpec;
import com.rsa.jsafe.crl.IssuingDistributionPoint;
import com.rsa.jsafe.crl.RevokedCertificate;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Interface to implement for validating CRL creation parameters
 */
public abstract class CrlValidator {

    // the configurable API interface types at extension level
    private final static List<AlgorithmOid> topLevelApiTypes = Collections.unmodifiableList(
            Arrays.asList(AlgorithmOid.AUTH_KEY_ID, AlgorithmOid.ISSUER_ALT_NAME, AlgorithmOid.CRL_NUMBER,
                AlgorithmOid.DELTA_CRL_INDICATOR, AlgorithmOid.ISSUING_DIST_POINT, AlgorithmOid.FRESHEST_CRL,
                AlgorithmOid.AUTH_INFO_ACCESS));

    // the configurable API interface types at CRL entry level
    private static final List<AlgorithmOid> entryApiTypes = Collections.unmodifiableList(
                Arrays.asList(AlgorithmOid.REASON_CODE, AlgorithmOid.INVALIDITY_DATE,
                    AlgorithmOid.CERTIFICATE_ISSUER));

    /**
     * Check if any of the critical extension OIDs correspond to set API
     * extensions
     * 
     * @param x509crlCreationParameterSpec
     *            the spec
     * @throws CRLCreationException
     *             in case the check fails
     */
    static void checkCriticalExtensions(
            CRLCreationParameterSpec x509crlCreationParameterSpec)
            throws CRLCreationException {

        X509CRLExtensionSpec extensions = x509crlCreationParameterSpec
                .getExtensions();
        // The critical OID set is kept apart from the extension values, so an OID can be flagged
        // critical when no value has been set for it; the checks below look for exactly that
        // mismatch.
        Set<ObjectID> criticalExtOIDS = extensions.getCriticalExtOIDS();

        // Because this is an else-if chain, only the first mismatch found is reported: if both the
        // authority key identifier and the issuing distribution point are flagged critical but
        // neither is set, the error names the authority key identifier. The CRL number and delta
        // CRL indicator OIDs are not checked here.
        if (criticalExtOIDS.contains(ObjectID.AUTH_KEY_ID_EXTN)
                && extensions.getAuthKeyId() == null) {
            throw new CRLCreationException(
                    "Authority key identifier extension OID was set as critical, but the extension was not set.");
        } else if (criticalExtOIDS.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)
                && extensions.getAuthorityAccessInformation() == null) {
            throw new CRLCreationException(
                    "Authority information access extension OID was set as critical, but the extension was not set.");
        } else if (criticalExtOIDS.contains(ObjectID.FRESHEST_CRL_EXTN)
                && extensions.getFreshestCRL() == null) {
            throw new CRLCreationException(
                    "Freshest CRL extension OID was set as critical, but the extension was not set.");
        } else if (criticalExtOIDS.contains(ObjectID.ISSUER_ALT_NAME_EXTN)
                && extensions.getIssuerAlternativeNames() == null) {
            throw new CRLCreationException(
                    "Issuer alternative name extension OID was set as critical, but the extension was not set.");
        } else if (criticalExtOIDS.contains(ObjectID.ISSUING_DIST_POINT_EXTN)
                && extensions.getIssuingDistributionPoint() == null) {
            throw new CRLCreationException(
                    "Issuing distribution point extension OID was set as critical, but the extension was not set.");
        }

    }

    /**
     * Check encoded extensions that were supplied directly: they must not be
     * ones that the API can create, and unknown ones must not be critical.
     */
    static void checkOtherExtensions(List<byte[]> otherExtensions, int type,
            List<AlgorithmOid> apiExtOids) throws CRLCreationException {
        // Each element is expected to hold one DER-encoded Extension, and it is decoded from
        // offset 0.
        for (byte[] bi : otherExtensions) {
            Asn1Node2 extensionNode = Asn1Builder.decode("Extension", bi, 0);
            // The level code tells the parser whether this is a CRL-level extension (1) or a
            // CRL-entry extension (2), as passed in by checkIssuerProfile.
            ParsedExtension parsedExtension = new ParsedExtension(extensionNode, type);
            AlgorithmOid oid = parsedExtension.getOid();
            // Extensions that the API can build must be supplied through their typed setters,
            // because the profile checks only see the typed values; an encoded copy would bypass
            // them.
            if (apiExtOids.contains(oid)) {
                throw new CRLCreationException(
                        "An extension that can be created via the API has been encoded, hence validation is not possible: "
                                + parsedExtension);
            }
            // The x509crlCreationParameterSpec must not contain unknown
            // extension oid that is marked as critical.
            if (oid.isUnknown()) {
                // An unknown OID is accepted only when it is not critical; a known OID that is not
                // in apiExtOids passes without further checks.
                if (parsedExtension.isCritical()) {
                    throw new CRLCreationException(
                            "Unknown extension is marked as critical: "
                                    + parsedExtension);
                }
            }

        }

    }

    /**
     * Check the CRL creation parameters against the CRL profile.
     *
     * @param crlIssuer
     *            issuer
     * @param x509crlCreationParameterSpec
     *            the CRL creation parameters
     * @param crlFields
     *            the crl fields
     * @throws CRLCreationException
     *             in case the check fails
     */
    static void checkIssuerProfile(IssuerInformation crlIssuer,
            CRLCreationParameterSpec x509crlCreationParameterSpec,
            Asn1Node2 crlFields) throws CRLCreationException {

        // An issuer name whose string form is empty is rejected the same way as a missing name.
        if (crlIssuer.getIssuerName() == null
                || crlIssuer.getIssuerName().getName().length() == 0) {
            throw new CRLCreationException("Issuer name MUST be present");
        }

        // check that next update is present
        if (x509crlCreationParameterSpec.getNextUpdate() == null) {
            throw new CRLCreationException("Next update date MUST be specified");
        }

        // If the extensions are null, that is rejected here; every later step reads extensions and
        // getAuthKeyId() without checking them again.
        X509CRLExtensionSpec extensions = x509crlCreationParameterSpec
                .getExtensions();
        if (extensions == null || extensions.getAuthKeyId() == null
                || extensions.getCRLNumber() == null) {
            throw new CRLCreationException(
                    "Authority Key Identifier and CRL number extensions MUST be specified");
        }

        // At this point the authority key identifier and CRL number are always present, so every
        // CRL that passes this check must be V2.
        if (x509crlCreationParameterSpec.getVersion() != Version.V2) {
            throw new CRLCreationException(
                    "Version MUST be V2 if extensions are present");
        }

        Set<ObjectID> criticalExtOIDS = extensions.getCriticalExtOIDS();
        // The authority key identifier object may be set while its key identifier field is null;
        // that case fails here.
        if (extensions.getAuthKeyId().getKeyIdentifier() == null) {
            throw new CRLCreationException("Key identifier MUST be specified");
        }

        if (criticalExtOIDS.contains(ObjectID.CRL_NUMBER_EXTN)) {
            throw new CRLCreationException("CRL number MUST not be critical");
        }

        if (criticalExtOIDS.contains(ObjectID.ISSUER_ALT_NAME_EXTN)) {
            throw new CRLCreationException(
                    "Issuer Alt Name extension SHOULD not be critical");
        }

        // Only a delta CRL needs the indicator flagged critical; for a complete CRL, nothing here
        // checks the indicator's OID.
        if (extensions.isDeltaCRL()) {
            if (!criticalExtOIDS.contains(ObjectID.DELTA_CRL_INDICATOR_EXTN)) {
                throw new CRLCreationException(
                        "Delta CRL indicator MUST be critical");
            }
        }

        // an issuing dp extension may be present, check the restrictions
        IssuingDistributionPoint idp = extensions.getIssuingDistributionPoint();
        if (idp != null) {
            if (!criticalExtOIDS.contains(ObjectID.ISSUING_DIST_POINT_EXTN)) {
                throw new CRLCreationException(
                        "The issuing distribution point extension MUST be critical");
            }
            // This check runs before the emptiness test, so an IDP whose only field set is
            // onlyContainsAttributeCerts is reported as an attribute-certificate error.
            if (idp.isOnlyContainsAttributeCerts()) {
                throw new CRLCreationException(
                        "CRL issuers MUST set the onlyContainAttributeCerts to FALSE");
            }
            // The IDP is treated as non-empty when any of its flags is true or it has a name or
            // reasons. For example, if all three flags are false and the name and reasons are
            // null, it would encode as an empty SEQUENCE, so it is rejected.
            boolean canBeOmitted = idp.isIndirectCRL()
                    || idp.isOnlyContainsCACerts()
                    || idp.isOnlyContainsUserCerts()
                    || idp.getDistributionPointName() != null
                    || idp.getOnlySomeReasons() != null;
            if (!canBeOmitted) {
                throw new CRLCreationException(
                        "CRL issuers MUST not issue CRLs where the DER encoding of the issuing distribution point extension is an empty sequence");
            }
        }

        List<DistributionPoint> freshestCrlDps = extensions.getFreshestCRL();
        if (freshestCrlDps != null) {
            // A freshest CRL list on a delta CRL is rejected before criticality is checked, so a
            // delta CRL that also flags the OID critical gets this message.
            if (extensions.isDeltaCRL()) {
                throw new CRLCreationException(
                        "Freshest CRL extension MUST NOT appear in delta CRLs");
            }

            if (criticalExtOIDS.contains(ObjectID.FRESHEST_CRL_EXTN)) {
                throw new CRLCreationException(
                        "Freshest CRL extension MUST NOT be critical");
            }

            // Every distribution point in the list must have neither cRLIssuer nor reasons; an
            // empty list passes.
            for (DistributionPoint dp : freshestCrlDps) {
                if (dp.getCrLIssuer() != null || dp.getReasonFlags() != null) {
                    throw new CRLCreationException(
                            "Reasons and cRLIssuer MUST be omitted from this CRL extension");
                }
            }
        }

        List<AccessDescription> authorityAccessInformation = extensions
                .getAuthorityAccessInformation();
        
        if (authorityAccessInformation != null) {
            if (criticalExtOIDS.contains(ObjectID.AUTH_INFO_ACCESS_EXTN)) {
                throw new CRLCreationException(
                        "Authority access info extension MUST NOT be set as critical");
            }
            // Each access description must use the caIssuers method; the first one that does not
            // fails the whole check, and an empty list passes.
            for (AccessDescription ad : authorityAccessInformation) {
                if (!ObjectID.CA_ISSUERS_ACCESS_METHOD.equals(ad
                        .getAccessMethod())) {
                    throw new CRLCreationException(
                            "Access method types other than id-ad-caIssuers MUST NOT be included");
                }
            }
        }

        // A null list of revoked certificates, or an entry with no extension spec, is skipped
        // without any checks.
        List<RevokedCertificate> revokedCertificates = x509crlCreationParameterSpec.getRevokedCertificates();
        if(revokedCertificates != null) {
            for(RevokedCertificate certificate : revokedCertificates) {
                X509CRLEntryExtensionSpec extensionSpec = certificate.getExtensions();
                if(extensionSpec != null) {
                    Set<ObjectID> entryCriticalExtOIDS = extensionSpec.getCriticalExtOIDS();

                    // The entry checks run in a fixed order: criticality first, then reason
                    // values, then the certificate issuer, then encoded extensions. The first
                    // failure in the first failing entry is the one reported.
                    if (entryCriticalExtOIDS.contains(ObjectID.REASON_EXTN)) {
                        throw new CRLCreationException(
                                "Reason code MUST NOT be critical");
                    }

                    if (entryCriticalExtOIDS.contains(ObjectID.INVALIDITY_DATE_EXTN)) {
                        throw new CRLCreationException(
                                "Invalidity date MUST NOT be critical");
                    }

                    // 0 is the unspecified reason code
                    if(extensionSpec.getCRLReason() == 0) {
                        throw new CRLCreationException(
                                "Reason code SHOULD be absent instead of "+
                                        "using the unspecified(0) reasonCode value");
                    }

                    // Whether removeFromCRL is allowed depends on the CRL-level delta flag, not on
                    // anything in the entry.
                    if(!extensions.isDeltaCRL()) {
                        // 8 is the removeFromCRL reason code
                        if(extensionSpec.getCRLReason() == 8) {
                            throw new CRLCreationException(
                                    "removeFromCRL may only appear in delta CRLs");
                        }
                    }

                    // Entry criticality is only checked when a certificate issuer is present; if
                    // no issuer is set, the OID's critical flag is not checked.
                    if(extensionSpec.getCertificateIssuers() != null) {
                        if(!entryCriticalExtOIDS.contains(ObjectID.CERT_ISSUER_EXTN)) {
                            throw new CRLCreationException(
                                    "Certificate issuer extension MUST be critical");
                        }
                    }
                    
                    // Entry-level encoded extensions are checked with level code 2 against the
                    // reason code, invalidity date and certificate issuer OIDs, which the API can
                    // build for entries.
                    if(extensionSpec.getOtherExtensions() != null)
                    	checkOtherExtensions(extensionSpec.getOtherExtensions(), 2/* crl entry*/, entryApiTypes);
                }
            }
        }
        
        // CRL-level encoded extensions are checked only after all entries, with level code 1 and
        // the seven OIDs the API can build for the CRL itself.
        if(extensions.getOtherExtensions() != null) {
        	checkOtherExtensions(extensions.getOtherExtensions(), 1/* crl extension */,
        			topLevelApiTypes);
        }
    }

    /**
     * The method returning specific description of the validation performed by
     * instances of this class.
     * 
     * @return description of the validation performed
     */
    public abstract String getDescription();


    /**
     * Implementations choose which checks to run. Because the static helpers throw
     * CRLCreationException, which this signature also declares, a validate method can call them
     * and let their errors propagate unchanged.
     */
    public abstract void validate(IssuerInformation crlIssuer,
            CRLCreationParameterSpec x509crlCreationParameterSpec,
            Asn1Node2 issuerTbs) throws CRLCreationException;
}
