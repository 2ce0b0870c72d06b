/*
 * Checks the parameters for a new certificate against certificate-profile rules before it is
 * built, and reports the first rule broken by throwing CertCreationException with a message naming
 * it. Subclasses supply validate and describe. The static helpers fall into two groups: hard rules
 * (validateCriticalExtensions, validateSubjectAndIssuer, validateExtensions) and SHOULD-level
 * rules in validateComplianceExtensions, each of which a ChangeItem in the caller's set can waive.
 * Int-valued extension fields use -1 for "not set", so a basic-constraints value above -1 marks a
 * CA. Smaller helpers check distribution points, name constraints, policy mappings and raw
 * pre-encoded extensions for the main methods.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertComplianceAdjustment.ChangeItem;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.GeneralSubtree;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class to validate certificate components.
 */
public abstract class CertificateValidator
{
    /**
     * Number of entries a reason-flag array must have to count as listing every revocation reason;
     * coversAllReasons rejects any other length, even an array whose entries are all true.
     */
    public static final int REASON_FLAG_COUNT = 9;
    
    /**
     * Extension OIDs that callers set through X509ExtensionSpec's own typed fields;
     * checkOtherExtensions rejects a raw pre-encoded extension with any of these OIDs because the
     * typed-field rules below would never see its content. The list is unmodifiable, so every call
     * shares it.
     */
    private static final List<AlgorithmOid> API_CREATED_EXTENSIONS =
        Collections.unmodifiableList(Arrays.asList(
            AlgorithmOid.EXTENDED_KEY_USAGE, AlgorithmOid.POLICY_CONSTRAINTS, AlgorithmOid.INHIBIT_ANY_POLICY,
            AlgorithmOid.FRESHEST_CRL, AlgorithmOid.NAME_CONSTRAINTS,
            AlgorithmOid.KEY_USAGE, AlgorithmOid.POLICY_MAPPINGS, AlgorithmOid.AUTHORITY_KEY_IDENTIFIER,
            AlgorithmOid.ISSUER_ALT_NAME, AlgorithmOid.BASIC_CONSTRAINTS,
            AlgorithmOid.CRL_DISTRIBUTION_POINTS, AlgorithmOid.SUBJECT_INFO_ACCESS,
            AlgorithmOid.SUBJECT_KEY_IDENTIFIER, AlgorithmOid.AUTHORITY_INFO_ACCESS,
            AlgorithmOid.SUBJECT_DIRECTORY_ATTRIBUTES,
            AlgorithmOid.CERTIFICATE_POLICIES, AlgorithmOid.ADDITIONAL_EXTENSION, AlgorithmOid.SUBJECT_ALT_NAME));

    /**
     * Concrete validators report a failed rule by throwing CertCreationException; extSequence has
     * the same form as the sequence validateExtensions scans for duplicate OIDs.
     */
    public abstract void validate(IssuerInformation issuerInfo, CertCreationParameterSpec specs, CertComplianceAdjustment adjustments, Asn1Node2 extSequence) throws CertCreationException;

    /**
     * Returns a text description of the validator; each subclass supplies its own.
     */
    public abstract String describe();

    /*
     * Ensure that extensions in critical extension list were actually defined
     */
    static void validateCriticalExtensions(CertCreationParameterSpec specs) throws CertCreationException
    {
        // A spec with no extension object has nothing that could be marked critical, so no check
        // applies.
        X509ExtensionSpec extSpecs = specs.getExtensions();
        if (extSpecs == null)
            return;
        Set<ObjectID> criticalExtSet = extSpecs.getCriticalExtOIDS();

        // Each check below pairs one critical OID with the getter for that extension's value;
        // null, or -1 for int-valued fields, means the OID was marked critical without the
        // extension being supplied. An OID in the set that none of these checks names passes.
        if (criticalExtSet.contains(ObjectID.AUTH_KEY_ID_EXTN) &&
            extSpecs.getAuthorityKeyIdentifier() == null)
        {
            throw new CertCreationException("Authority key identifier extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.AUTH_INFO_ACCESS_EXTN) &&
            extSpecs.getAuthorityAccessInformation() == null)
        {
            throw new CertCreationException("Authority information access extension OID was set as critical, but the extension was not set.");
        }

        // Basic constraints is int-valued with -1 meaning unset, so 0 (a CA with path length 0)
        // counts as set.
        if (criticalExtSet.contains(ObjectID.BASIC_CONSTRAINTS_EXTN) &&
            extSpecs.getBasicConstraints() == -1)
        {
            throw new CertCreationException("Basic constraints extension OID was set as critical, but the extension was not set.");
        }
        
        if (criticalExtSet.contains(ObjectID.CRL_DIST_POINTS_EXTN) &&
            extSpecs.getCrlDistributionPoint() == null)
        {
            throw new CertCreationException("CRL distribution point extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.EXTENDED_KEY_USAGE_EXTN) &&
            extSpecs.getExtendedKeyUsage() == null)
        {
            throw new CertCreationException("Extended key usage extension OID was set as critical, but the extension was not set.");
        }
        
        if (criticalExtSet.contains(ObjectID.FRESHEST_CRL_EXTN) &&
            extSpecs.getFreshestCRL() == null)
        {
            throw new CertCreationException("Freshest CRL extension OID was set as critical, but the extension was not set.");
        }
        
        if (criticalExtSet.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN) &&
            extSpecs.getInhibitAnyPolicy() == -1)
        {
            throw new CertCreationException("Inhibit any policy extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.ISSUER_ALT_NAME_EXTN) &&
            extSpecs.getIssuerAlternativeNames() == null)
        {
            throw new CertCreationException("Issuer alternative names extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN) &&
            extSpecs.getSubjectAccessInformation() == null)
        {
            throw new CertCreationException("Subject access information extension OID was set as critical, but the extension was not set.");
        }
        
        if (criticalExtSet.contains(ObjectID.SUBJECT_KEY_ID_EXTN) &&
            extSpecs.getSubjectKeyIdentifier() == null)
        {
            throw new CertCreationException("Subject key identifier extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.CERT_POLICIES_EXTN) &&
            extSpecs.getCertificatePolicies() == null)
        {
            throw new CertCreationException("Certificate policies extension OID was set as critical, but the extension was not set.");
        }


        if (criticalExtSet.contains(ObjectID.KEY_USAGE_EXTN) &&
            extSpecs.getKeyUsage() == null)
        {
            throw new CertCreationException("Key usage extension OID was set as critical, but the extension was not set.");
        }

        // Name constraints counts as set when either the excluded or the permitted subtree list is
        // non-null, so one list on its own is enough.
        if (criticalExtSet.contains(ObjectID.NAME_CONSTRAINTS_EXTN) &&
            (extSpecs.getNameConstraintsExcluded() == null && extSpecs.getNameConstraintsPermitted() == null))
        {
            throw new CertCreationException("Name constraints extension OID was set as critical, but the extension was not set.");
        }
        
        // Policy constraints has two int fields and fails only when both are -1; for example,
        // inhibitPolicyMapping 2 with requireExplicitPolicy -1 passes.
        if (criticalExtSet.contains(ObjectID.POLICY_CONSTRAINTS_EXTN) &&
            extSpecs.getInhibitPolicyMapping() == -1 && extSpecs.getRequireExplicitPolicy() == -1)
        {
            throw new CertCreationException("Policy constraints extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.POLICY_MAPPINGS_EXTN) &&
            extSpecs.getPolicyMappings() == null)
        {
            throw new CertCreationException("Policy mappings extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.SUBJECT_ALT_NAME_EXTN) &&
            extSpecs.getSubjectAlternativeNames() == null)
        {
            throw new CertCreationException("Subject alternative names extension OID was set as critical, but the extension was not set.");
        }

        if (criticalExtSet.contains(ObjectID.SUBJECT_DIR_ATTR_EXTN) &&
            extSpecs.getSubjectDirectoryAttributes() == null)
        {
            throw new CertCreationException("Subject directory attributes extension OID was set as critical, but the extension was not set.");
        }

    }

    /*
     * All certificates must have a subject public key, an issuer name and a notAfter date later than notBefore
     */
    static void validateSubjectAndIssuer(CertCreationParameterSpec specs, IssuerInformation issuerInfo) throws CertCreationException
    {
        if (specs.getSubjectPublicKey() == null)
        {
            throw new CertCreationException("Subject public key MUST be present");
        }

        // An issuer name whose string form is empty is treated the same as a missing one.
        if (issuerInfo.getIssuerName() == null ||
            issuerInfo.getIssuerName().getName().length() == 0)
        {
            throw new CertCreationException("Issuer name MUST be present");
        }

        if (specs.getNotAfter() != null)
        {
            // With no notBefore given, the current time is used instead, so a notAfter that is
            // already past fails.
            Date notBefore = specs.getNotBefore() == null ? new Date() : specs.getNotBefore();
            // Date.after is strict, so a notAfter equal to notBefore is also rejected; when
            // notAfter is null, no ordering check runs.
            if (!specs.getNotAfter().after(notBefore))
            {
                throw new CertCreationException("notAfter date is before notBefore date");
            }
        }
    }

    /*
     * Checks consistency between specified X509 extensions and the serial number, subject, and issuer.
     */
    static void validateExtensions(CertCreationParameterSpec specs, IssuerInformation issuerInfo, Asn1Node2 extSequence) throws CertCreationException
    {
        // The serial number is checked first, whether or not any extensions are present.
        validateSerialNumber(specs.getSerialNum());

        // Each child of the encoded extension sequence is parsed with length 0; a null sequence
        // counts as having no duplicates.
        if (hasDuplicateExtension(extSequence, 0))
        {
            throw new CertCreationException("There can only be one extension of the same type");
        }

        // If there are no extensions, do some sanity checking. Otherwise, make the 
        // extensions verification dependent on the values set.
        X509ExtensionSpec extSpecs = specs.getExtensions();
        // A spec that exists but is empty takes the same path as no spec at all: only a
        // self-signed certificate with a non-empty subject is accepted, and the V3 and
        // per-extension rules below are skipped.
        if (extSpecs == null || extSpecs.isEmpty())
        {
            if (specs.getSubject() == null ||
                specs.getSubject().getName().length() == 0)
            {
                throw new CertCreationException("Subject name MUST not be empty when extensions are not specified");
            }

            // Self-signed is decided only by the subject equalling the issuer name; no keys or
            // signatures are compared here.
            if (!specs.getSubject().equals(issuerInfo.getIssuerName()))
            {
                throw new CertCreationException("Extensions MUST be present except for self-signed certificates");
            }
            return;
        }

        // From here on extensions are present, so any version other than V3 is rejected.
        if (specs.getVersion() != Version.V3)
        {
            throw new CertCreationException("Version number MUST be V3 if extensions are present");
        }

        // Raw pre-encoded extensions are checked before the typed fields, so a forbidden OID or an
        // unknown critical extension is reported ahead of any other extension error.
        if (extSpecs.getOtherExtensions() != null)
            checkOtherExtensions(extSpecs.getOtherExtensions());

        // Key usage flags are indexed by bit position; the messages below treat index 5 as
        // keyCertSign and index 6 as the CRL-signing bit.
        boolean[] keyUsageFlags = extSpecs.getKeyUsage();
        Set<ObjectID> criticalExtSet = extSpecs.getCriticalExtOIDS();

        // If subject is null or empty, subject alt name must be present as a non-null list
        // and marked critical
        if (specs.getSubject() == null ||
            specs.getSubject().getName().length() == 0)
        {
            // An empty subject is allowed only for a certificate that is neither a CA nor a CRL
            // issuer. Identity must then come from a subjectAltName that is non-empty and
            // critical.
            if (extSpecs.getBasicConstraints() > -1)
            {
                throw new CertCreationException("Subject name MUST be present for CA certificates");
            }
            // The length guard keeps index 6 in range; an array of length 6 or less has no
            // CRL-signing bit and skips this check.
            if (keyUsageFlags != null && keyUsageFlags.length >= 7)
            {
                if (keyUsageFlags[6])
                {
                    throw new CertCreationException("Subject name MUST be present for CRL Issuers");
                }
            }
            if (extSpecs.getSubjectAlternativeNames() == null ||
                extSpecs.getSubjectAlternativeNames().isEmpty())
            {
                throw new CertCreationException("Subject alternate name MUST be present if subject name field is empty");
            }
            if (!criticalExtSet.contains(ObjectID.SUBJECT_ALT_NAME_EXTN))
            {
                throw new CertCreationException("Subject alternate name MUST be marked as critical if subject name is not specified");
            }
        }

        // Authority Key ID must be present for all certs except self-signed certs
        if (extSpecs.getAuthorityKeyIdentifier() == null)
        {
            // A missing AKI is accepted when the subject equals the issuer name or is null. A
            // non-null empty subject that differs from the issuer name still throws.
            if (specs.getSubject() != null
                && !specs.getSubject().equals(issuerInfo.getIssuerName()))
            {
                throw new CertCreationException("Authority key identifier extension MUST be present");
            }
        }
        else
        {
            // The AKI is present, so it must be non-critical.
            if (criticalExtSet.contains(ObjectID.AUTH_KEY_ID_EXTN))
            {
                throw new CertCreationException("Auth key ID MUST not be set as critical");
            }
            // A CA is required when specified issuer name and subject name are not equal.
            if (!issuerInfo.getIssuerName().equals(specs.getSubject()))
            {
                // Subject and issuer name differ (a null subject also lands here, because equals
                // is called on the issuer name), so the issuer certificate is needed to
                // cross-check the AKI.
                X509Certificate p_caCert = issuerInfo.getIssuerCertificate();
                if (p_caCert == null)
                {
                    throw new CertCreationException("Issuer certificate is required to create all certificates except for self-signed certificate");
                }

                // p_caCertSubjKeyIdBytes is an encoded octet stream within the subject key ID
                // extension
                byte[] p_caCertSubjKeyIdBytes = p_caCert.getExtensionValue(ObjectID.SUBJECT_KEY_ID_EXTN.toString());
                // getExtensionValue returns the DER OCTET STRING that wraps the extension value,
                // and a subject key identifier value is itself an OCTET STRING, so two decodes are
                // needed to reach the key ID bytes. If the issuer certificate has no SKI
                // extension, the key ID comparison is skipped.
                if (p_caCertSubjKeyIdBytes != null)
                {
                    // Now get the key identifier out of that octet stream within the extension

                    // First get the encoded stream
                    byte[] p_subjKeyIDEncodedOctetStream =
                    		((Asn1OctetString) Asn1Builder.decode(Asn1Tag.OCTET_STRING,p_caCertSubjKeyIdBytes,0)).getValue();
                    // Now get the key ID...
                    byte[] p_subjKeyID =
                    		((Asn1OctetString) Asn1Builder.decode(Asn1Tag.OCTET_STRING,p_subjKeyIDEncodedOctetStream,0)).getValue();
                    // The AKI keyIdentifier must match the issuer's SKI byte for byte;
                    // Arrays.equals treats two nulls as equal and null against bytes as unequal.
                    if (!Arrays.equals(
                            extSpecs.getAuthorityKeyIdentifier().getKeyIdentifier(),
                            p_subjKeyID))
                    {
                        throw new CertCreationException(
                                "Issuer key identifier for the subject and the Subject key identifier for the issuer must be the same");
                    }
                }
                // The AKI serial number is optional; when it is given, it must equal the issuer
                // certificate's serial number.
                BigInteger issuerSerial = extSpecs.getAuthorityKeyIdentifier().getIssuerSerialNum();
                if (issuerSerial != null)
                {
                    if (!p_caCert.getSerialNumber().equals(issuerSerial))
                    {
                        throw new CertCreationException(
                                "Mismatch in issuer certificate serial number and authority key identifier serial number");
                    }
                }
            }
        }

        // Subject key ID must be non-null and non-empty for CA certs and criticality must be false
        if (extSpecs.getSubjectKeyIdentifier() == null ||
            extSpecs.getSubjectKeyIdentifier().length == 0)
        {
            // A CA certificate (basic constraints above -1) must carry a non-empty subject key
            // identifier; an end entity may leave it out.
            if (extSpecs.getBasicConstraints() > -1)
            {
                throw new CertCreationException("Subject key identifier extension MUST be present for CA certificates");
            }
        }
        else
        {
            // A subject key identifier that is present must be non-critical.
            if (criticalExtSet.contains(ObjectID.SUBJECT_KEY_ID_EXTN))
            {
                throw new CertCreationException("Subject key ID MUST not be set as critical");
            }
        }

        // An array of key usage flags that are all false is rejected, so a present extension must
        // assert at least one usage.
        if (keyUsageFlags != null)
        {
            // Some flag must be set
            if (!anyFlagSet(keyUsageFlags))
            {
                throw new CertCreationException("At least one bit in the key usage extension MUST be set");
            }

            // Basic constraints must be set and flag marked as critical if the key cert bit is set
            if (keyUsageFlags.length >= 6 && keyUsageFlags[5])
            {
                // When keyCertSign is set, basic constraints must be both set and critical; for
                // example, flags with index 5 true and basic constraints -1 fail the first check,
                // while basic constraints 0 left non-critical fails the second.
                if (extSpecs.getBasicConstraints() == -1)
                {
                    throw new CertCreationException("Basic constraints MUST be set if keyCertSign bit is set");
                }
                if (!criticalExtSet.contains(ObjectID.BASIC_CONSTRAINTS_EXTN))
                {
                    throw new CertCreationException("Basic constraint extension MUST be marked as critical if the keyCertSign bit is set");
                }
            }
        }

        // Inhibit anyPolicy uses -1 for unset; any value from 0 up must be marked critical.
        if (extSpecs.getInhibitAnyPolicy() > -1 && !criticalExtSet.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN))
        {
            throw new CertCreationException("Inhibit anyPolicy extension MUST be marked as critical");
        }

        // CRL distribution points may be critical or not; only their content is checked, whereas
        // freshest CRL must also be non-critical.
        List<DistributionPoint> crlDistPoint = extSpecs.getCrlDistributionPoint();
        if (crlDistPoint != null)
        {
            validateDistributionPoints(crlDistPoint);
        }

        List<DistributionPoint> freshestCRL = extSpecs.getFreshestCRL();
        if (freshestCRL != null)
        {
            if (criticalExtSet.contains(ObjectID.FRESHEST_CRL_EXTN))
            {
                throw new CertCreationException("Freshest CRL extension MUST not be set as critical");
            }
            validateDistributionPoints(freshestCRL);
        }

        // Subject and authority information access are constrained only when set, and then they
        // must be non-critical.
        if (extSpecs.getSubjectAccessInformation() != null && criticalExtSet.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN))
        {
            throw new CertCreationException("Subject access info extension MUST not be set as critical");
        }

        if (extSpecs.getAuthorityAccessInformation() != null && criticalExtSet.contains(ObjectID.AUTH_INFO_ACCESS_EXTN))
        {
            throw new CertCreationException("Authority access info extension MUST not be set as critical");
        }

        // Name constraints can only be applied to CA certs and must be marked as critical
        List<GeneralSubtree> excludedSubtrees = extSpecs.getNameConstraintsExcluded();
        // Both lists go through the same rules, each checked separately.
        List<GeneralSubtree> permittedSubtrees = extSpecs.getNameConstraintsPermitted();
        // Both lists are passed in unchecked; validateNameConstraints skips a null or empty
        // list.
        validateNameConstraints(extSpecs, excludedSubtrees);
        validateNameConstraints(extSpecs, permittedSubtrees);

        // Policy constraints counts as present when either of its int fields differs from -1.
        if (extSpecs.getInhibitPolicyMapping() != -1 || extSpecs.getRequireExplicitPolicy() != -1)
        {
            if (!criticalExtSet.contains(ObjectID.POLICY_CONSTRAINTS_EXTN))
            {
                throw new CertCreationException("Policy constraints extension MUST be set as critical");
            }
        }

        // A non-null but empty subjectAltName list is rejected; null means the extension is
        // absent.
        if (extSpecs.getSubjectAlternativeNames() != null  && extSpecs.getSubjectAlternativeNames().isEmpty())
        {
            throw new CertCreationException("SubjectAltName MUST contain at least one entry");
        }

        List<List<ObjectID>> policyMappings = extSpecs.getPolicyMappings();
        if (policyMappings != null)
        {
            // Each mapping is a list of policy OIDs, and anyPolicy may not appear anywhere in it,
            // on either side.
            for (int i = 0; i < policyMappings.size(); i++)
            {
                if (policyMappings.get(i).contains(ObjectID.ANY_POLICY))
                {
                    throw new CertCreationException("Policies MUST NOT be mapped to or from the special value anyPolicy");
                }
            }
        }
    }

    /**
     * SHOULD-level checks in which changes works as a set of waivers: each rule throws unless its
     * ChangeItem is present. extSpecs is passed separately and is not read from specs.
     */
    static void validateComplianceExtensions(CertCreationParameterSpec specs,
                                             X509ExtensionSpec extSpecs,
                                             Set<ChangeItem> changes)
        throws CertCreationException
    {
    
        // With no extensions, a subject key identifier cannot be present, so this path always
        // throws unless NO_SUBJECT_KEY_ID is waived, even when the version is V1.
        if (extSpecs == null || extSpecs.isEmpty())
        {
            // The version rule is tested before the SKI rule, so a non-V1 version without the
            // VERSION_NUMBER waiver is reported first.
            if (!changes.contains(ChangeItem.VERSION_NUMBER) &&
                specs.getVersion() != Version.V1)
            {
                throw new CertCreationException("Version number should be V1 if no extensions are present");
            }
            if (!changes.contains(ChangeItem.NO_SUBJECT_KEY_ID))
            {
                throw new CertCreationException("The subject key identifier extension SHOULD be present for all certificates");
            }
            return;
        }

        // An SKI that is null or has length zero counts as missing.
        if ((extSpecs.getSubjectKeyIdentifier() == null ||
             extSpecs.getSubjectKeyIdentifier().length == 0) &&
             !changes.contains(ChangeItem.NO_SUBJECT_KEY_ID))
        {
            throw new CertCreationException("The subject key identifier extension SHOULD be present for all certificates");
        }

        // Key usage SHOULD be critical, while issuer alt name, subject directory attributes and
        // CRL distribution points below SHOULD be non-critical; each rule applies only when that
        // extension's value is set.
        if (extSpecs.getKeyUsage() != null &&
            !extSpecs.getCriticalExtOIDS().contains(ObjectID.KEY_USAGE_EXTN) &&
            !changes.contains(ChangeItem.NON_CRITICAL_KEY_USAGE))
        {
            throw new CertCreationException("The key usage extension SHOULD be marked as critical");
        }

        if (extSpecs.getIssuerAlternativeNames() != null &&
            extSpecs.getCriticalExtOIDS().contains(ObjectID.ISSUER_ALT_NAME_EXTN) &&
            !changes.contains(ChangeItem.CRITICAL_ISSUER_ALT_NAME))
        {
            throw new CertCreationException("The issuer alternative name extension SHOULD be marked as non-critical");
        }

        if (extSpecs.getSubjectDirectoryAttributes() != null &&
            extSpecs.getCriticalExtOIDS().contains(ObjectID.SUBJECT_DIR_ATTR_EXTN) &&
            !changes.contains(ChangeItem.CRITICAL_SUBJECT_DIR_ATTRIBUTE))
        {
            throw new CertCreationException("The subject directory attribute extension SHOULD be marked as non-critical");
        }

        if (extSpecs.getCrlDistributionPoint() != null &&
            extSpecs.getCriticalExtOIDS().contains(ObjectID.CRL_DIST_POINTS_EXTN) &&
            !changes.contains(ChangeItem.CRITICAL_CRL_DISTRIBUTION_POINT))
        {
            throw new CertCreationException("The cRLDistributionPoint extension SHOULD be marked as non-critical");
        }

        List<GeneralSubtree> excludedSubtrees = extSpecs.getNameConstraintsExcluded();
        List<GeneralSubtree> permittedSubtrees = extSpecs.getNameConstraintsPermitted();

        // A registeredID, x400Address or ediPartyName base in either subtree list breaks this
        // rule; a null list adds nothing.
        if ((hasRestrictedNameForm(excludedSubtrees) || hasRestrictedNameForm(permittedSubtrees))
            && !changes.contains(ChangeItem.ALL_NAME_FORM_CONSTRAINTS))
        {
            throw new CertCreationException("Named constraint extension SHOULD not impose restrictions on x400Address, ediPartyName or registeredID name forms");
        }

        // A critical subjectAltName is flagged only when a non-empty subject is also present; with
        // an empty subject, validateExtensions instead requires it to be critical.
        if (specs.getSubject() != null && specs.getSubject().getName().length() > 0)
        {
            if (extSpecs.getSubjectAlternativeNames() != null &&
                extSpecs.getCriticalExtOIDS().contains(ObjectID.SUBJECT_ALT_NAME_EXTN) &&
                !changes.contains(ChangeItem.CRITICAL_SUBJECT_ALT_NAME))
            {
                throw new CertCreationException("SubjectAltName extension SHOULD not "+
                        "be marked as critical when subject name is present");
            }
        }

        List<List<ObjectID>> policyMappings = extSpecs.getPolicyMappings();
        if (policyMappings != null)
        {
            // When policy mappings are present, they SHOULD be critical, and every mapping's
            // issuer-side OID SHOULD appear among the certificate policies.
            if (!extSpecs.getCriticalExtOIDS().contains(ObjectID.POLICY_MAPPINGS_EXTN) &&
                !changes.contains(ChangeItem.NON_CRITICAL_POLICY_MAPPING))
            {
                throw new CertCreationException("Policy mapping extension SHOULD be marked as critical");
            }
            if (!policyMappingsCovered(extSpecs, policyMappings) &&
                !changes.contains(ChangeItem.MISSING_CERT_POLICY_EXTN))
            {
                throw new CertCreationException("Each issuerDomainPolicy named in the policy mappings "+
                        "extension SHOULD also be asserted in a certificate policies extension");
            }
        }
    }

    /**
     * Called once for each subtree list; a null or empty list imposes no rule, so only a list that
     * has entries requires the critical flag and a CA (basic constraints not -1).
     */
    private static void validateNameConstraints(X509ExtensionSpec extSpecs, List<GeneralSubtree> subtreeList)
        throws CertCreationException
    {
        if (subtreeList != null && !subtreeList.isEmpty())
        {
            if (!extSpecs.getCriticalExtOIDS().contains(ObjectID.NAME_CONSTRAINTS_EXTN))
            {
                throw new CertCreationException("Named constraint extension MUST be set as critical");
            }
            if (extSpecs.getBasicConstraints() == -1)
            {
                throw new CertCreationException("Named constraints MUST only be applied to CA certificates");
            }

            // Every subtree must have minimum 0 and maximum -1, which stands for an absent
            // maximum; for example, minimum 0 with maximum 3 is rejected.
            for (int i = 0; i < subtreeList.size(); i++)
            {
                if (subtreeList.get(i).getMaximum() != -1 ||
                    subtreeList.get(i).getMinimum() != 0)
                {
                    throw new CertCreationException("Named constraints minimum field MUST be 0 and the maximum field MUST be absent");
                }
            }
        }
    }

    static void validateSerialNumber(BigInteger serialNumber) throws CertCreationException
    {
        // A null serial number is passed over here.
        if (serialNumber != null)
        {
            // Zero passes; only negative values are rejected.
            if (serialNumber.signum() == -1)
                throw new CertCreationException("Serial number cannot be negative");
            
            // bitLength excludes the sign bit, so 160 bits means at most 20 unsigned bytes:
            // 2^160-1 has bitLength 160 and passes, while 2^160 has bitLength 161 and fails.
            if (serialNumber.bitLength() > 160)
                throw new CertCreationException("Serial number cannot be have more than 20 bytes");
        }
    }

    /**
     * Walks the children in order, parses each as a ParsedExtension with the given length, and
     * returns true at the first OID already seen, so the HashSet depends on AlgorithmOid's equals
     * and hashCode.
     */
    static boolean hasDuplicateExtension(Asn1Node2 extSequence, int length)
    {
        if (extSequence == null)
        {
            return false;
        }

        // Use a set to track all the extensions that have been encountered
        Set<AlgorithmOid> encounteredOids = new HashSet<AlgorithmOid>();
        for (int i = 0; i < extSequence.getChildCount(); i++)
        {
        	ParsedExtension childExt = new ParsedExtension(extSequence.getChild(i),length);

            if (encounteredOids.contains(childExt.getOid()))
            {
                // This object ID has been encountered before which implies that this is a duplicate extension
                return true;
            }
            encounteredOids.add(childExt.getOid());
        }

        return false;
    }

    /**
     * A null flag array means the point is not limited by reason, so it covers all of them;
     * otherwise there must be exactly REASON_FLAG_COUNT entries, all true.
     */
    static boolean coversAllReasons(DistributionPoint distPoint)
    {
        boolean[] flags = distPoint.getReasonFlags();

        if (flags == null)
            return true;

        // For example, an array of 8 entries that are all true returns false here.
        if (flags.length != REASON_FLAG_COUNT)
            return false;

        for (int i = 0; i < flags.length; i++)
        {
            if (!flags[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A null or empty list returns false, so at least one point has to exist for a pass.
     */
    static boolean anyCoversAllReasons(List<DistributionPoint> list)
    {
        if (list == null)
        {
            return false;
        }

        for (DistributionPoint d : list)
        {
            if (coversAllReasons(d))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A null or zero-length array counts as having no flag set.
     */
    private static boolean anyFlagSet(boolean[] flags)
    {
        if (flags == null || flags.length == 0)
        {
            return false;
        }

        for (int i = 0; i < flags.length; i++)
        {
            if (flags[i])
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Both call sites check the list for null first. At least one point must cover every reason,
     * and any point naming a cRLIssuer is held to the single-directory-name rule below.
     */
    private static void validateDistributionPoints(List<DistributionPoint> list) throws CertCreationException
    {
        if (!anyCoversAllReasons(list))
        {
            throw new CertCreationException("At least one Distribution Point must cover all reasons");
        }

        // A non-null cRLIssuer list must have exactly one entry of type DIRECTORY_NAME; an empty
        // list fails the size check.
        for (int i = 0; i < list.size(); i++)
        {
            List<GeneralName> crlIssuerNames = list.get(i).getCrLIssuer();
            if (crlIssuerNames != null)
            {
                if (crlIssuerNames.size() != 1 ||
                    crlIssuerNames.get(0).getType() != GeneralName.Type.DIRECTORY_NAME)
                {
                    throw new CertCreationException("The cRLIssuer MUST only contain the distinguished name "
                                                  + "from the issuer field of the CRL");
                }
            }
        }
    }

    /**
     * Only the first OID of each mapping is looked up, as the issuerDomainPolicy named in the
     * caller's message.
     */
    private static boolean policyMappingsCovered(X509ExtensionSpec specs, List<List<ObjectID>> policyMappingList)
    {
        Map<ObjectID, List<PolicyQualifierInfo>> certPolicies = specs.getCertificatePolicies();

        // With no certificate policies, every mapping counts as uncovered; an empty mapping list
        // with policies present returns true.
        if (certPolicies == null || certPolicies.isEmpty())
            return false;

        Set<ObjectID> certPolicySet = certPolicies.keySet();
        for (int i = 0; i < policyMappingList.size(); i++)
        {
            if (!certPolicySet.contains(policyMappingList.get(i).get(0)))
                return false;
        }
        return true;
    }

    /**
     * Only the type of each subtree's base name matters; minimum and maximum play no part.
     */
    private static boolean hasRestrictedNameForm(List<GeneralSubtree> subtrees)
    {
        if (subtrees != null)
        {
            for (int i = 0; i < subtrees.size(); i++)
            {
                if (subtrees.get(i).getBase().getType() == GeneralName.Type.REGISTERED_ID ||
                    subtrees.get(i).getBase().getType() == GeneralName.Type.X400_ADDRESS ||
                    subtrees.get(i).getBase().getType() == GeneralName.Type.EDI_PARTY_NAME)
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static void checkOtherExtensions(List<byte[]> otherExts) throws CertCreationException
    {
        for (byte[] ext : otherExts)
        {
        	// Each raw extension is decoded as an "Extension" structure so that its OID and
        	// critical flag can be read.
        	Asn1Node2 extSequence = Asn1Builder.decodeByName("Extension",ext, 0);
            ParsedExtension pe = new ParsedExtension(extSequence, 0);
            AlgorithmOid extId = pe.getOid();

            // Cannot add an other extension that can be created via the API
            if (API_CREATED_EXTENSIONS.contains(extId))
                throw new CertCreationException("An extension that can be created via the API has been encoded,"
                                              + " hence validation is not possible: " + pe);

            // An unknown OID passes only when it is non-critical, since a relying party would
            // reject a critical extension it cannot process; a known OID outside the API list
            // passes either way.
            if (extId.isUnknown() && pe.isCritical())
               throw new CertCreationException("Unknown extension is marked as critical: " + pe);
        }
    }
}
