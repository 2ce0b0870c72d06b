/*
 * Builds ASN.1 Extensions values from certificate, certificate-request, CRL and CRL-entry
 * extension specs, and turns the extensions of an encoded request back into a request spec. Each
 * encode method checks the spec's fields one by one, encodes each field that is set with a private
 * helper, and wraps the result with its extension OID. For certificates and CRLs the critical flag
 * comes from the spec's critical OID set; for requests the flag is left out. Caller-supplied raw
 * extensions are added at the end, and the list becomes one Extensions value. Decoding runs a
 * fixed chain of per-extension decoders over one EncodedExtensions; each decoder that finds its
 * extension fills the spec and removes that OID from a shared remaining set, so
 * decodeOtherExtensions must run last to keep whatever was left as raw encodings.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.AccessDescription;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.DistributionPoint;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.GeneralSubtree;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cert.X509ExtensionRequestSpec;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.crl.X509CRLEntryExtensionSpec;
import com.rsa.jsafe.crl.X509CRLExtensionSpec;

import java.io.IOException;
import java.lang.reflect.Array;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no instance state and every member is static, so calls need no setup and do not share data
 * apart from the sets and specs passed in.
 */
public class CertExtensionCodec {

    /**
     * Length that decoded key usage arrays are padded to in decodeKeyUsage. Shorter arrays gain
     * trailing false entries and longer arrays are kept as they are.
     */
    private static final int keyUsageBitCount = 9;

    /**
     * Maps the spec's int form onto the two optional BasicConstraints fields. -1 gives {null,
     * null}, so both are omitted. Integer.MAX_VALUE gives {true, null}: cA is set and no path
     * length is written. Any other value n gives {true, n}; for example 0 gives {true, 0}.
     * decodeBasicConstraints applies the reverse mapping.
     */
    private static Asn1EncoderValue encodeBasicConstraints(int pathLength) {
        return Asn1Builder.build("BasicConstraints", new Object[]{(pathLength == -1) ? null : true,
            (pathLength == -1 || pathLength == Integer.MAX_VALUE) ? null : pathLength});
    }

    /**
     * Takes inhibitPolicyMapping first but writes requireExplicitPolicy as the first component,
     * because that is the order the structure lists them in; the argument order and the field
     * order differ. -1 omits a field, so inhibit=2, require=-1 gives {null, 2}.
     */
    private static Asn1EncoderValue encodePolicyConstraints(int inhibitPolicyMapping, int requireExplicitPolicy) {
        return Asn1Builder.build("PolicyConstraints", new Object[]{(requireExplicitPolicy == -1 ? null : requireExplicitPolicy),
            (inhibitPolicyMapping == -1 ? null : inhibitPolicyMapping)});
    }

    /**
     * Leaves the critical component null, so every extension built here carries no critical flag.
     * The inner value is encoded to bytes first, so the Extension holds the encoded value as its
     * extnValue rather than the structured value.
     */
    private static Asn1EncoderValue buildExtension(AlgorithmOid algOid, Asn1EncoderValue value) {
        return Asn1Builder.build("Extension", new Object[]{algOid.oid(), null, Asn1Builder.encode(value)});
    }

    /**
     * Writes true for critical and null, not false, for non-critical. Non-critical extensions
     * therefore leave the field out instead of encoding the default value. The inner value is
     * encoded to bytes the same way as in buildExtension.
     */
    private static Asn1EncoderValue buildCriticalExtension(AlgorithmOid algOid, boolean critical,
            Asn1EncoderValue value) {
        if (critical) {
            return Asn1Builder.build("Extension", new Object[]{algOid.oid(), true, Asn1Builder.encode(value)});
        } else {
            return Asn1Builder.build("Extension", new Object[]{algOid.oid(), null, Asn1Builder.encode(value)});
        }
    }

    /**
     * Builds the extensions block for a certificate request. Output order follows the order of the
     * checks below, and raw extensions always come last. Every known extension goes through
     * buildExtension, so the request form never marks anything critical. A spec with nothing set
     * gives an Extensions value with no entries.
     */
    public static Asn1EncoderValue encodeExtensionRequest(X509ExtensionRequestSpec extensionSpec) {

        List<Object> extensions = new ArrayList<Object>();

        //need to look at extensionspec and determine which if any extensions need to be included with request

        if (extensionSpec.isBasicConstraintsSpecified()) {
            // The basic constraints getter returns -1 for a non-CA. That still emits an extension
            // whose sequence has neither field, because only the specified flag decides whether
            // the extension is present.
            Asn1EncoderValue basicConstraintsVal = encodeBasicConstraints(extensionSpec.getBasicConstraints());
            extensions.add(buildExtension(AlgorithmOid.BASIC_CONSTRAINTS, basicConstraintsVal));
        }

        // -1 is the spec's "not set" value, and any other number is written as the skip count.
        if (extensionSpec.getInhibitAnyPolicy() != -1) {
            Asn1EncoderValue inhibitAnyPolicyVal = Asn1Builder.build("InhibitAnyPolicy",
                    extensionSpec.getInhibitAnyPolicy());
            extensions.add(buildExtension(AlgorithmOid.INHIBIT_ANY_POLICY, inhibitAnyPolicyVal));
        }

        // Either value alone is enough to emit the extension; the other stays -1 and
        // encodePolicyConstraints omits it.
        if (extensionSpec.getInhibitPolicyMapping() != -1 || extensionSpec.getRequireExplicitPolicy() != -1) {
            Asn1EncoderValue policyConstraintsVal = encodePolicyConstraints(extensionSpec.getInhibitPolicyMapping(),
                    extensionSpec.getRequireExplicitPolicy());
            extensions.add(buildExtension(AlgorithmOid.POLICY_CONSTRAINTS, policyConstraintsVal));
        }

        // Presence here is tested by null, not by emptiness, so an empty list still gives an
        // extension with an empty sequence.
        if (extensionSpec.getPolicyMappings() != null) {
            Asn1EncoderValue policyMappingsVal = encodePolicyMappings(extensionSpec.getPolicyMappings());
            extensions.add(buildExtension(AlgorithmOid.POLICY_MAPPINGS, policyMappingsVal));
        }

        //certificate policies
        if (extensionSpec.getCertificatePolicies() != null) {
            Asn1EncoderValue certPolicyVal = encodeCertificatePolicies(extensionSpec.getCertificatePolicies());
            extensions.add(buildExtension(AlgorithmOid.CERT_POLICIES, certPolicyVal));
        }

        //extended key usage
        if (extensionSpec.getExtendedKeyUsage() != null) {
            Asn1EncoderValue extKeyUsageVal = encodeExtKeyUsage(extensionSpec.getExtendedKeyUsage());
            extensions.add(buildExtension(AlgorithmOid.EXTENDED_KEY_USAGE, extKeyUsageVal));
        }

        //key usage
        boolean[] keyUsage = extensionSpec.getKeyUsage();
        // The boolean array is passed on unchanged; no padding or trimming is done on the encode
        // side.
        if (keyUsage != null) {
            Asn1EncoderValue keyUsageVal = Asn1Builder.build("KeyUsage", keyUsage);
            extensions.add(buildExtension(AlgorithmOid.KEY_USAGE, keyUsageVal));
        }

        //name constraints
        if (!extensionSpec.getNameConstraintsExcluded().isEmpty()
                || !extensionSpec.getNameConstraintsPermitted().isEmpty()) {
            // Both getters are dereferenced, so they must return non-null lists. The extension is
            // emitted when either list has entries, and encodeNameConstraints leaves out the empty
            // side.
            Asn1EncoderValue nameConstrainsValue = encodeNameConstraints(extensionSpec.getNameConstraintsPermitted(),
                    extensionSpec.getNameConstraintsExcluded());
            extensions.add(buildExtension(AlgorithmOid.NAME_CONSTRAINTS, nameConstrainsValue));
        }

        //subject alt names
        if (extensionSpec.getSubjectAlternativeNames() != null) {
            Asn1EncoderValue subjectAltNamesValue = encodeSubjectAltNames(extensionSpec.getSubjectAlternativeNames());
            extensions.add(buildExtension(AlgorithmOid.SUBJECT_ALT_NAME, subjectAltNamesValue));
        }

        //subject directory attributes
        List<Attribute> subDirAttributes = extensionSpec.getSubjectDirectoryAttributes();
        // A null list means no extension. An empty list gives an empty SubjectDirectoryAttributes
        // sequence.
        if (subDirAttributes != null) {
            Asn1EncoderValue subjectDirAttributesVal = encodeSubjectDirectoryAttributes(subDirAttributes);
            extensions.add(buildExtension(AlgorithmOid.SUBJECT_DIR_ATTRS, subjectDirAttributesVal));
        }

        // Each entry is an already encoded Extension, including its own OID and critical flag,
        // which are kept as they were.
        List<byte[]> otherExtns = extensionSpec.getOtherExtensions();
        if (otherExtns != null) {
            for (byte[] otherExtn : otherExtns) {
                // Parsing the bytes back into an Extension value lets them sit in the same list as
                // the built extensions, so the final Extensions is encoded in one pass.
                extensions.add(Asn1Builder.build("Extension", otherExtn, 0));
            }
        }

        // The list is wrapped as is, so duplicate OIDs between known and raw extensions are not
        // merged or removed.
        Asn1EncoderValue encodedExts = Asn1Builder.build("Extensions", extensions);

        return encodedExts;
    }

    /**
     * Certificate counterpart of encodeExtensionRequest, covering more extension types and setting
     * criticality per extension. Each check pairs the AlgorithmOid written out with the ObjectID
     * constant looked up in the critical set. A critical OID whose extension is not set has no
     * effect. Key usage comes first here, unlike the request form.
     */
    public static Asn1EncoderValue encodeExtensions(X509ExtensionSpec extensions) {
        List<Object> extVals = new ArrayList<Object>();

        // Used only through contains, so it must be non-null. An empty set makes every known
        // extension non-critical.
        Set<ObjectID> criticalExtOIDs = extensions.getCriticalExtOIDS();

        //key usage
        boolean[] keyUsage = extensions.getKeyUsage();
        if (keyUsage != null) {
            Asn1EncoderValue keyUsageVal = Asn1Builder.build("KeyUsage", keyUsage);
            // The critical lookup is done per extension at build time, so adding an OID to the
            // spec's set after this call does not change the result.
            extVals.add(buildCriticalExtension(AlgorithmOid.KEY_USAGE, criticalExtOIDs.contains(ObjectID.KEY_USAGE_EXTN),
                    keyUsageVal));
        }

        //basic constraints
        if (extensions.isBasicConstraintsSpecified()) {
            // Shares encodeBasicConstraints with the request form, so -1 and Integer.MAX_VALUE
            // have the same meaning here.
            Asn1EncoderValue basicConstraintsVal = encodeBasicConstraints(extensions.getBasicConstraints());
            extVals.add(buildCriticalExtension(AlgorithmOid.BASIC_CONSTRAINTS,
                    criticalExtOIDs.contains(ObjectID.BASIC_CONSTRAINTS_EXTN), basicConstraintsVal));
        }

        //inhibit any policy
        if (extensions.getInhibitAnyPolicy() != -1) {
            // The raw int goes straight into the InhibitAnyPolicy type; only -1 is treated as
            // unset.
            Asn1EncoderValue inhibitAnyPolicyVal = Asn1Builder.build("InhibitAnyPolicy",
                    extensions.getInhibitAnyPolicy());
            extVals.add(buildCriticalExtension(AlgorithmOid.INHIBIT_ANY_POLICY,
                    criticalExtOIDs.contains(ObjectID.INHIBIT_ANY_POLICY_EXTN), inhibitAnyPolicyVal));
        }

        //policy constraints
        if (extensions.getInhibitPolicyMapping() != -1 || extensions.getRequireExplicitPolicy() != -1) {
            // Same rule as the request form: either value alone emits the extension, and a -1
            // field is omitted.
            Asn1EncoderValue policyConstraintsVal = encodePolicyConstraints(extensions.getInhibitPolicyMapping(),
                    extensions.getRequireExplicitPolicy());
            extVals.add(buildCriticalExtension(AlgorithmOid.POLICY_CONSTRAINTS,
                    criticalExtOIDs.contains(ObjectID.POLICY_CONSTRAINTS_EXTN), policyConstraintsVal));
        }

        //policy mapping
        if (extensions.getPolicyMappings() != null) {
            Asn1EncoderValue policyMappingsVal = encodePolicyMappings(extensions.getPolicyMappings());
            extVals.add(buildCriticalExtension(AlgorithmOid.POLICY_MAPPINGS,
                    criticalExtOIDs.contains(ObjectID.POLICY_MAPPINGS_EXTN), policyMappingsVal));
        }

        //certificate policies
        if (extensions.getCertificatePolicies() != null) {
            Asn1EncoderValue certPolicyVal = encodeCertificatePolicies(extensions.getCertificatePolicies());
            extVals.add(buildCriticalExtension(AlgorithmOid.CERT_POLICIES,
                    criticalExtOIDs.contains(ObjectID.CERT_POLICIES_EXTN), certPolicyVal));
        }

        //extended key usage
        if (extensions.getExtendedKeyUsage() != null) {
            Asn1EncoderValue extKeyUsageVal = encodeExtKeyUsage(extensions.getExtendedKeyUsage());
            extVals.add(buildCriticalExtension(AlgorithmOid.EXTENDED_KEY_USAGE,
                    criticalExtOIDs.contains(ObjectID.EXTENDED_KEY_USAGE_EXTN), extKeyUsageVal));
        }

        //name constraints
        if (!extensions.getNameConstraintsExcluded().isEmpty()
                || !extensions.getNameConstraintsPermitted().isEmpty()) {
            // As in the request form, both lists must be non-null and an empty side is left out of
            // the sequence.
            Asn1EncoderValue nameConstrainsValue = encodeNameConstraints(extensions.getNameConstraintsPermitted(),
                    extensions.getNameConstraintsExcluded());
            extVals.add(buildCriticalExtension(AlgorithmOid.NAME_CONSTRAINTS,
                    criticalExtOIDs.contains(ObjectID.NAME_CONSTRAINTS_EXTN), nameConstrainsValue));
        }

        //subject alt names
        if (extensions.getSubjectAlternativeNames() != null) {
            Asn1EncoderValue subjectAltNamesValue = encodeSubjectAltNames(extensions.getSubjectAlternativeNames());
            extVals.add(buildCriticalExtension(AlgorithmOid.SUBJECT_ALT_NAME,
                    criticalExtOIDs.contains(ObjectID.SUBJECT_ALT_NAME_EXTN), subjectAltNamesValue));
        }

        //subject directory attributes
        List<Attribute> subDirAttributes = extensions.getSubjectDirectoryAttributes();
        if (subDirAttributes != null) {
            Asn1EncoderValue subjectDirAttributesVal = encodeSubjectDirectoryAttributes(subDirAttributes);
            extVals.add(buildCriticalExtension(AlgorithmOid.SUBJECT_DIR_ATTRS,
                    criticalExtOIDs.contains(ObjectID.SUBJECT_DIR_ATTR_EXTN), subjectDirAttributesVal));
        }

        //authority key identifier
        if (extensions.getAuthorityKeyIdentifier() != null) {
            // The authority key identifier object supplies its own ASN.1 value, so no helper here
            // builds its fields.
            Asn1EncoderValue autKeyVal = extensions.getAuthorityKeyIdentifier().getASN1Value();
            extVals.add(buildCriticalExtension(AlgorithmOid.AUTH_KEY_ID,
                    criticalExtOIDs.contains(ObjectID.AUTH_KEY_ID_EXTN), autKeyVal));
        }

        //subject key identifier
        if (extensions.getSubjectKeyIdentifier() != null) {
            // The key identifier value from the spec is wrapped as the SubjectKeyIdentifier type.
            Asn1EncoderValue skiVal = Asn1Builder.build("SubjectKeyIdentifier", extensions.getSubjectKeyIdentifier());
            extVals
                    .add(buildCriticalExtension(AlgorithmOid.SUBJECT_KEY_ID,
                            criticalExtOIDs.contains(ObjectID.SUBJECT_KEY_ID_EXTN), skiVal));
        }

        //issuer alternate names
        if (extensions.getIssuerAlternativeNames() != null) {
            Asn1EncoderValue issuerAltNamesVal = encodeIssuerAltNames(extensions.getIssuerAlternativeNames());
            extVals.add(buildCriticalExtension(AlgorithmOid.ISSUER_ALT_NAME,
                    criticalExtOIDs.contains(ObjectID.ISSUER_ALT_NAME_EXTN), issuerAltNamesVal));
        }

        //crl distribution points
        if (extensions.getCrlDistributionPoint() != null) {
            // Each distribution point is already encoded by its own object, and
            // encodeCRLDistributionPoints only parses and gathers the encodings.
            Asn1EncoderValue crlDistPointVal = encodeCRLDistributionPoints(extensions.getCrlDistributionPoint());
            extVals.add(buildCriticalExtension(AlgorithmOid.CRL_DIST_POINTS,
                    criticalExtOIDs.contains(ObjectID.CRL_DIST_POINTS_EXTN), crlDistPointVal));
        }

        //freshest crl
        if (extensions.getFreshestCRL() != null) {
            // Uses the same per-point parsing as CRL distribution points; only the outer type name
            // differs.
            Asn1EncoderValue freshestCRLVal = encodeFreshestCRL(extensions.getFreshestCRL());
            extVals.add(buildCriticalExtension(AlgorithmOid.FRESHEST_CRL,
                    criticalExtOIDs.contains(ObjectID.FRESHEST_CRL_EXTN), freshestCRLVal));
        }

        //authority access info
        if (extensions.getAuthorityAccessInformation() != null) {
            // Authority and subject access info share the AccessDescription element encoding and
            // differ only in the outer type and OID.
            Asn1EncoderValue authInfoVal = encodeAuthorityInfoAccess(extensions.getAuthorityAccessInformation());
            extVals.add(buildCriticalExtension(AlgorithmOid.AUTH_INFO_ACCESS,
                    criticalExtOIDs.contains(ObjectID.AUTH_INFO_ACCESS_EXTN), authInfoVal));
        }

        //subject access info
        if (extensions.getSubjectAccessInformation() != null) {
            Asn1EncoderValue subInfoVal = encodeSubjectInfoAccess(extensions.getSubjectAccessInformation());
            extVals.add(buildCriticalExtension(AlgorithmOid.SUBJECT_INFO_ACCESS,
                    criticalExtOIDs.contains(ObjectID.SUBJECT_INFO_ACCESS_EXTN), subInfoVal));
        }

        // Raw extensions skip the critical set entirely; their criticality is whatever their own
        // encoding holds.
        List<byte[]> otherExtns = extensions.getOtherExtensions();
        if (otherExtns != null) {
            for (byte[] otherExtn : otherExtns) {
                extVals.add(Asn1Builder.build("Extension", otherExtn, 0));
            }
        }

        // Extensions are written in the order the checks appear, so reordering the blocks changes
        // the output bytes.
        return Asn1Builder.build("Extensions", extVals);
    }

    /**
     * Encodes the extensions attached to one revoked-certificate entry of a CRL: invalidity date,
     * reason code and certificate issuer, then raw extensions. Criticality comes from the entry
     * spec's critical OID set, as in encodeExtensions.
     */
    public static Asn1EncoderValue encodeCRLEntryExtensions(X509CRLEntryExtensionSpec crlSpec) {
        List<Object> extVals = new ArrayList<Object>();

        Set<ObjectID> criticalExtOIDs = crlSpec.getCriticalExtOIDS();

        //  Invalidity Date Extension
        if (crlSpec.getInvalidityDate() != null) {

            // AsnTime is itself an encoder value, so the date is passed straight to
            // buildCriticalExtension without a separate build step.
            AsnTime invalidateDateVal = new AsnTime(crlSpec.getInvalidityDate());
            extVals
                    .add(buildCriticalExtension(AlgorithmOid.INVALIDITY_DATE,
                            criticalExtOIDs.contains(ObjectID.INVALIDITY_DATE_EXTN), invalidateDateVal));
        }

        //Reason Code Extension
        if (crlSpec.getCRLReason() != -1) {
            // -1 marks an unset reason. Any other int is written as the CRLReason value without a
            // range check here.
            Asn1EncoderValue reasonCodeVal = Asn1Builder.build("CRLReason", crlSpec.getCRLReason());
            extVals.add(buildCriticalExtension(AlgorithmOid.REASON, criticalExtOIDs.contains(ObjectID.REASON_EXTN),
                    reasonCodeVal));
        }

        //Certificate Issuer
        if (crlSpec.getCertificateIssuers() != null) {
            // The issuer names are gathered into one CertificateIssuer sequence by
            // encodeCertificateIssuer, keeping list order.
            Asn1EncoderValue certIssuerVal = encodeCertificateIssuer(crlSpec.getCertificateIssuers());
            extVals.add(buildCriticalExtension(AlgorithmOid.CERT_ISSUER, criticalExtOIDs
                    .contains(ObjectID.CERT_ISSUER_EXTN), certIssuerVal));
        }

        List<byte[]> otherExtns = crlSpec.getOtherExtensions();
        if (otherExtns != null) {
            for (byte[] otherExtn : otherExtns) {
                extVals.add(Asn1Builder.build("Extension", otherExtn, 0));
            }
        }

        return Asn1Builder.build("Extensions", extVals);
    }

    /**
     * Encodes the CRL-level extensions in a fixed order: authority key id, delta indicator, CRL
     * number, freshest CRL, authority info access, issuer alt names and issuing distribution
     * point, followed by raw extensions. Criticality is taken from the CRL spec's critical OID
     * set.
     */
    public static Asn1EncoderValue encodeCRLExtensions(X509CRLExtensionSpec crlSpec) {
        List<Object> extVals = new ArrayList<Object>();

        Set<ObjectID> criticalExtOIDs = crlSpec.getCriticalExtOIDS();

        //Authority Key Id Extension
        if (crlSpec.getAuthKeyId() != null) {
            extVals.add(buildCriticalExtension(AlgorithmOid.AUTH_KEY_ID,
                    criticalExtOIDs.contains(ObjectID.AUTH_KEY_ID_EXTN), crlSpec.getAuthKeyId().getASN1Value()));
        }

        //Base CRL Number
        if (crlSpec.getBaseCRLNumber() != null) {
            // A base CRL number marks this CRL as a delta CRL, so it is written under the delta
            // CRL indicator OID rather than an OID of its own.
            Asn1EncoderValue baseCrlNumberVal = Asn1Builder.build("BaseCRLNumber", crlSpec.getBaseCRLNumber());
            extVals.add(buildCriticalExtension(AlgorithmOid.DELTA_CRL_INDICATOR,
                    criticalExtOIDs.contains(ObjectID.DELTA_CRL_INDICATOR_EXTN), baseCrlNumberVal));
        }

        //CRL Number
        if (crlSpec.getCRLNumber() != null) {
            Asn1EncoderValue crlNumberVal = Asn1Builder.build("CRLNumber", crlSpec.getCRLNumber());
            extVals.add(buildCriticalExtension(AlgorithmOid.CRL_NUMBER, criticalExtOIDs
                    .contains(ObjectID.CRL_NUMBER_EXTN), crlNumberVal));
        }

        //Freshest CRL
        if (crlSpec.getFreshestCRL() != null) {
            Asn1EncoderValue freshestCRLVal = encodeFreshestCRL(crlSpec.getFreshestCRL());
            extVals.add(buildCriticalExtension(AlgorithmOid.FRESHEST_CRL, criticalExtOIDs
                    .contains(ObjectID.FRESHEST_CRL_EXTN), freshestCRLVal));
        }

        //Authority Info Access
        if (crlSpec.getAuthorityAccessInformation() != null) {
            Asn1EncoderValue authInfoAccessVal = encodeAuthorityInfoAccess(crlSpec.getAuthorityAccessInformation());
            extVals.add(buildCriticalExtension(AlgorithmOid.AUTH_INFO_ACCESS, criticalExtOIDs
                    .contains(ObjectID.AUTH_INFO_ACCESS_EXTN), authInfoAccessVal));
        }

        //Issuer Alternative Name
        if (crlSpec.getIssuerAlternativeNames() != null) {
            Asn1EncoderValue issuerAltNamesVal = encodeIssuerAltNames(crlSpec.getIssuerAlternativeNames());
            extVals.add(buildCriticalExtension(AlgorithmOid.ISSUER_ALT_NAME, criticalExtOIDs
                    .contains(ObjectID.ISSUER_ALT_NAME_EXTN), issuerAltNamesVal));
        }

        //Issuing Distribution Point
        if (crlSpec.getIssuingDistributionPoint() != null) {
            // The issuing distribution point supplies its own ASN.1 value, just as the authority
            // key identifier does.
            Asn1EncoderValue issuingDistPtVal = crlSpec.getIssuingDistributionPoint().getASN1Value();
            extVals.add(buildCriticalExtension(AlgorithmOid.ISSUING_DIST_POINT, criticalExtOIDs
                    .contains(ObjectID.ISSUING_DIST_POINT_EXTN), issuingDistPtVal));
        }

        List<byte[]> otherExtns = crlSpec.getOtherExtensions();
        if (otherExtns != null) {
            for (byte[] otherExtn : otherExtns) {
                extVals.add(Asn1Builder.build("Extension", otherExtn, 0));
            }
        }

        return Asn1Builder.build("Extensions", extVals);
    }

    /**
     * Each name's own encoding is parsed back into a GeneralName value, so the sequence keeps list
     * order. An empty list gives an empty sequence.
     */
    private static Asn1EncoderValue encodeCertificateIssuer(List<GeneralName> certificateIssuers) {
        Object[] genNames = new Object[certificateIssuers.size()];

        for (int i = 0; i < certificateIssuers.size(); i++) {
            genNames[i] = Asn1Builder.build("GeneralName", certificateIssuers.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("CertificateIssuer", genNames);
    }

    /**
     * An empty list becomes null so that the tagged component is left out. The trailing comma in
     * the initializer is legal Java and still gives a two-element array of permitted then
     * excluded.
     */
    private static Asn1EncoderValue encodeNameConstraints(List<GeneralSubtree> nameConstraintsPermitted,
            List<GeneralSubtree> nameConstraintsExcluded) {
        return Asn1Builder.build("NameConstraints", new Object[]{
                nameConstraintsPermitted.isEmpty() ? null : encodeSubtrees(nameConstraintsPermitted),
                nameConstraintsExcluded.isEmpty() == true ? null : encodeSubtrees(nameConstraintsExcluded),});
    }

    /**
     * Each map entry becomes a {policy OID string, qualifier array} pair. Output order follows the
     * map's iteration order, so a hash-based map gives no fixed policy order. Policies with a null
     * qualifier list get a null second field, which leaves the qualifiers out.
     */
    private static Asn1EncoderValue encodeCertificatePolicies(Map<ObjectID, List<PolicyQualifierInfo>> certPolicies) {
        Object[] encodedPolicies = new Object[certPolicies.size()];
        int index = 0;

        for (ObjectID key : certPolicies.keySet()) {
            List<PolicyQualifierInfo> eachpolicyQualList = certPolicies.get(key);
            Object[] encQualInfos = null;
            // Only a null list leaves the qualifiers out. An empty list gives a zero-length array,
            // which is passed on as is rather than treated as absent.
            if (eachpolicyQualList != null) {
                encQualInfos = new Object[eachpolicyQualList.size()];

                for (int i = 0; i < eachpolicyQualList.size(); i++) {
                    encQualInfos[i] = (Asn1Builder.build("PolicyQualifierInfo", eachpolicyQualList.get(i).getEncoded(),
                            0));
                }
            }

            // The key's string form is used as the OID value, so ObjectID.toString must give the
            // dotted form the builder expects.
            encodedPolicies[index++] = new Object[]{key.toString(), encQualInfos};
        }

        return Asn1Builder.build("CertificatePolicies", encodedPolicies);
    }

    /**
     * Request decoders run in a fixed order. All of them depend only on their own OID except
     * decodeOtherExtensions, which relies on every earlier decoder having removed what it handled.
     * Request decoding does not record criticality. Only Asn1Exception is turned into
     * CertRequestException; other exceptions pass through unchanged.
     */
    public static X509ExtensionRequestSpec decodeExtensionRequest(EncodedExtensions codec) throws CertRequestException {
        X509ExtensionRequestSpec decoded = new X509ExtensionRequestSpec();
        // A LinkedHashSet copy keeps the codec's original extension order for the raw extensions
        // and leaves the codec's own OID collection untouched.
        Set<AlgorithmOid> remaining = new LinkedHashSet(codec.oids());
        try {
            decodeBasicConstraints(codec, decoded, remaining);
            decodeInhibitAnyPolicy(codec, decoded, remaining);
            decodePolicyConstraints(codec, decoded, remaining);
            decodeKeyUsage(codec, decoded, remaining);
            decodeExtendedKeyUsage(codec, decoded, remaining);
            decodeNameConstraints(codec, decoded, remaining);
            decodeSubjectAltNames(codec, decoded, remaining);
            decodeSubjectDirectoryAttributes(codec, decoded, remaining);
            decodeCertificatePolicies(codec, decoded, remaining);
            decodePolicyMappings(codec, decoded, remaining);
            decodeOtherExtensions(codec, decoded, remaining);

        } catch (Asn1Exception asne) {
            throw new CertRequestException("Invalid extension value encountered.");
        }
        return decoded;
    }

    /**
     * Must run last: it stores the full encoding of every OID still in remaining, so running it
     * earlier would also keep known extensions as raw bytes. Extensions then come back in the
     * order they appeared in the request.
     */
    private static void decodeOtherExtensions(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        for (AlgorithmOid algOid : remaining) {
            decoded.addOtherExtension(codec.extension(algOid).encoded());
        }
    }

    /**
     * Each access description is already encoded by its own object; this only parses and gathers
     * the encodings into the subject form.
     */
    private static Asn1EncoderValue encodeSubjectInfoAccess(List<AccessDescription> subjectAccessInformation) {
        Object[] encSubInfoVals = new Object[subjectAccessInformation.size()];

        for (int i = 0; i < subjectAccessInformation.size(); i++) {
            encSubInfoVals[i] = Asn1Builder.build("AccessDescription", subjectAccessInformation.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("SubjectInfoAccessSyntax", encSubInfoVals);
    }

    /**
     * Each mapping is a two-element sequence read by position. Element 0 becomes list index 0 and
     * element 1 becomes index 1, which is the layout encodePolicyMappings reads back. For example
     * {a, b} gives [ObjectID(a), ObjectID(b)].
     */
    private static void decodePolicyMappings(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue policyMappingsVal = codec.value(AlgorithmOid.POLICY_MAPPINGS);
        if (policyMappingsVal != null) {
            List<List<ObjectID>> policyMappingList = new ArrayList<List<ObjectID>>();

            Asn1EncoderValue currentPolicyMapping;
            for (int i = 0; i < policyMappingsVal.size(); i++) {
                currentPolicyMapping = policyMappingsVal.get(i);
                List<ObjectID> oids = new ArrayList<ObjectID>(2);
                // The OID is rebuilt from the value's string form, which relies on toString giving
                // dotted notation.
                oids.add(0, new ObjectID(currentPolicyMapping.get(0).toString()));
                oids.add(1, new ObjectID(currentPolicyMapping.get(1).toString()));
                policyMappingList.add(oids);
            }
            decoded.setPolicyMappings(policyMappingList);
            remaining.remove(AlgorithmOid.POLICY_MAPPINGS);
        }
  
    }

    /**
     * List order is kept, and an empty list gives an empty CRLDistributionPoints sequence.
     */
    private static Asn1EncoderValue encodeCRLDistributionPoints(List<DistributionPoint> crlDistPoints) {
        Object[] encDistrPoints = new Object[crlDistPoints.size()];

        for (int i = 0; i < crlDistPoints.size(); i++) {
            encDistrPoints[i] = Asn1Builder.build("DistributionPoint", crlDistPoints.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("CRLDistributionPoints", encDistrPoints);
    }

    /**
     * Rebuilds the policy map that encodeCertificatePolicies reads. A policy without qualifiers
     * maps to null, not an empty list, which keeps the round trip the same. A repeated policy OID
     * overwrites the earlier entry because the map's put replaces it.
     */
    private static void decodeCertificatePolicies(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue certPoliciesVal = codec.value(AlgorithmOid.CERT_POLICIES);
        if (certPoliciesVal != null) {
            Map<ObjectID, List<PolicyQualifierInfo>> policiesQualInfosMap = new HashMap<ObjectID, List<PolicyQualifierInfo>>();

            for (int i = 0; i < certPoliciesVal.size(); i++) {
                Asn1EncoderValue curPolicyQualInfo = certPoliciesVal.get(i);
                // The policy identifier is cast directly, so the first component must decode as an
                // ObjectIdentifier.
                ObjectIdentifier policyId = (ObjectIdentifier) curPolicyQualInfo.get(0);
                Asn1EncoderValue policyQualInfos = curPolicyQualInfo.get(1);
                if (policyQualInfos == null) {
                    policiesQualInfosMap.put(new ObjectID(policyId.toString()), null);
                } else {
                    List<PolicyQualifierInfo> qualInfoList = new ArrayList<PolicyQualifierInfo>();
                    for (int j = 0; j < policyQualInfos.size(); j++) {
                        try {
                            // The qualifier is re-encoded to bytes because the standard
                            // PolicyQualifierInfo class is built from an encoding, and its
                            // constructor can throw IOException.
                            qualInfoList.add(new PolicyQualifierInfo(Asn1Builder.encode(policyQualInfos.get(j))));
                        } catch (IOException ioe) {
                            // Rethrowing as Asn1Exception lets decodeExtensionRequest report a bad
                            // qualifier the same way as any other invalid extension value.
                            throw new Asn1Exception("Invalid encoding of PolicyQualifierInfo", ioe);
                        }
                    }
                    policiesQualInfosMap.put(new ObjectID(policyId.toString()), qualInfoList);
                }

            }

            decoded.setCertificatePolicies(policiesQualInfosMap);
            remaining.remove(AlgorithmOid.CERT_POLICIES);
        }
    }

    /**
     * Each attribute supplies its own encoding, parsed back as an Attribute value, and list order
     * is kept.
     */
    private static Asn1EncoderValue encodeSubjectDirectoryAttributes(List<Attribute> subDirAttributes) {
        Object[] encodedAttributes = new Object[subDirAttributes.size()];

        for (int i = 0; i < subDirAttributes.size(); i++) {
            encodedAttributes[i] = Asn1Builder.build("Attribute", subDirAttributes.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("SubjectDirectoryAttributes", encodedAttributes);
    }

    /**
     * Each element is read as a type and value pair. The type OID goes through its string form to
     * become an ObjectID, and the value object is passed to Attribute as it was read.
     */
    private static void decodeSubjectDirectoryAttributes(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue subDirAttrsVal = codec.value(AlgorithmOid.SUBJECT_DIR_ATTRS);
         if (subDirAttrsVal != null) {
            List<Attribute> attrs = new ArrayList<Attribute>();
            for (int i = 0; i < subDirAttrsVal.size(); i++) {
                AttributeTypeAndValue currentAttribute = new AttributeTypeAndValue(subDirAttrsVal.get(i), false);
                Attribute attr = new Attribute(new ObjectID(currentAttribute.getType().oid().toString()),
                        currentAttribute.getValue());
                attrs.add(attr);
            }
            decoded.setSubjectDirectoryAttributes(attrs);
            remaining.remove(AlgorithmOid.SUBJECT_DIR_ATTRS);
        }
    }

    /**
     * Each purpose OID becomes its dotted string in list order. An empty list gives an empty
     * sequence.
     */
    private static Asn1EncoderValue encodeExtKeyUsage(List<ObjectID> list) {
        Object[] extKeyUsageList = new Object[list.size()];
        for (int i = 0; i < list.size(); i++) {
            extKeyUsageList[i] = list.get(i).toString();
        }

        return Asn1Builder.build("ExtKeyUsageSyntax", extKeyUsageList);
    }

    /**
     * Each GeneralName element is re-encoded to bytes and parsed by GeneralName's byte
     * constructor, so the decoded names match what encodeSubjectAltNames writes.
     */
    private static void decodeSubjectAltNames(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue subAltNamesVal = codec.value(AlgorithmOid.SUBJECT_ALT_NAME);
        if (subAltNamesVal != null) {
            List<GeneralName> subAltNames = new ArrayList<GeneralName>();
            for (int i = 0; i < subAltNamesVal.size(); i++) {
                Asn1EncoderValue genNameValue = subAltNamesVal.get(i);
                subAltNames.add(new GeneralName(Asn1Builder.encode(genNameValue)));
            }
            decoded.setSubjectAlternativeNames(subAltNames);
            remaining.remove(AlgorithmOid.SUBJECT_ALT_NAME);
        }
    }

    /**
     * Same element handling as encodeCRLDistributionPoints; only the outer type name differs.
     */
    private static Asn1EncoderValue encodeFreshestCRL(List<DistributionPoint> list) {
        Object[] encDistrPoints = new Object[list.size()];

        for (int i = 0; i < list.size(); i++) {
            encDistrPoints[i] = Asn1Builder.build("DistributionPoint", list.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("FreshestCRL", encDistrPoints);
    }

    /**
     * Permitted and excluded subtrees are optional components 0 and 1. An absent side gives an
     * empty list, never null, which keeps the isEmpty checks on the encode side working. A subtree
     * with only a base gives minimum 0 and maximum -1, the values encodeSubtrees turns back into
     * omitted fields.
     */
    private static void decodeNameConstraints(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue nameConstraintsVal = codec.value(AlgorithmOid.NAME_CONSTRAINTS);
        if (nameConstraintsVal != null) {
            List<GeneralSubtree> permitted = new ArrayList<GeneralSubtree>();
            List<GeneralSubtree> excluded = new ArrayList<GeneralSubtree>();

            Asn1EncoderValue permittedChoice = nameConstraintsVal.get(0); //permittedSubtrees
            if (permittedChoice != null) {
                for (int i = 0; i < permittedChoice.size(); i++) {
                    Asn1EncoderValue currentGenSubtree = permittedChoice.get(i);
                    Asn1EncoderValue genName = currentGenSubtree.get(0); // base
                    Asn1Integer minVal = (Asn1Integer) currentGenSubtree.get(1); // minimum
                    Asn1Integer maxVal = (Asn1Integer) currentGenSubtree.get(2); // maximum

                    // set to default values if necessary
                    int minInt = (minVal == null) ? 0 : minVal.intValue();
                    // -1 stands for "no maximum", matching the value encodeSubtrees treats as
                    // absent.
                    int maxInt = (maxVal == null) ? -1 : maxVal.intValue();

                    permitted.add(new GeneralSubtree(new GeneralName(Asn1Builder.encode(genName)), minInt, maxInt));
                }
            }

            Asn1EncoderValue excludedChoice = nameConstraintsVal.get(1); //excludedSubtrees
            if (excludedChoice != null) {
                for (int i = 0; i < excludedChoice.size(); i++) {
                    Asn1EncoderValue currentGenSubtree = excludedChoice.get(i);
                    Asn1EncoderValue genName = currentGenSubtree.get(0); // base
                    Asn1Integer minVal = (Asn1Integer) currentGenSubtree.get(1); // minimum
                    Asn1Integer maxVal = (Asn1Integer) currentGenSubtree.get(2); // maximum

                    // set to default values if necessary
                    int minInt = (minVal == null) ? 0 : minVal.intValue();
                    // Same defaults as the permitted loop, so both sides of the constraint decode
                    // the same way.
                    int maxInt = (maxVal == null) ? -1 : maxVal.intValue();

                    excluded.add(new GeneralSubtree(new GeneralName(Asn1Builder.encode(genName)), minInt, maxInt));
                }
            }

            // Both lists are set together, even when one or both are empty.
            decoded.setNameConstraints(permitted, excluded);
            remaining.remove(AlgorithmOid.NAME_CONSTRAINTS);
        }
    }

    /**
     * Issuer alternative names use the same GeneralName element parsing as subject alternative
     * names, under the IssuerAltName type.
     */
    private static Asn1EncoderValue encodeIssuerAltNames(List<GeneralName> issuerAlternativeNames) {
        Object[] encIssuerAltNames = new Object[issuerAlternativeNames.size()];

        for (int i = 0; i < issuerAlternativeNames.size(); i++) {
            encIssuerAltNames[i] = Asn1Builder.build("GeneralName", issuerAlternativeNames.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("IssuerAltName", encIssuerAltNames);
    }

    /**
     * Each element's string form becomes an ObjectID, keeping the order in which the purposes were
     * encoded.
     */
    private static void decodeExtendedKeyUsage(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue extKeyUsageVal = codec.value(AlgorithmOid.EXTENDED_KEY_USAGE);
        if (extKeyUsageVal != null) {
            List<ObjectID> extKeyUsage = new ArrayList<ObjectID>();
            for (int i = 0; i < extKeyUsageVal.size(); i++) {
                Asn1EncoderValue oidValue = extKeyUsageVal.get(i);
                extKeyUsage.add(new ObjectID(oidValue.toString()));
            }
            decoded.setExtendedKeyUsage(extKeyUsage);
            remaining.remove(AlgorithmOid.EXTENDED_KEY_USAGE);
        }
    }

    /**
     * List order is kept. The elements share the AccessDescription encoding with
     * encodeSubjectInfoAccess.
     */
    private static Asn1EncoderValue encodeAuthorityInfoAccess(List<AccessDescription> authorityAccessInfo) {
        Object[] encAuthorityInfoAccess = new Object[authorityAccessInfo.size()];

        for (int i = 0; i < authorityAccessInfo.size(); i++) {
            encAuthorityInfoAccess[i] = Asn1Builder.build("AccessDescription", authorityAccessInfo.get(i).getEncoded(),
                    0);
        }

        return Asn1Builder.build("AuthorityInfoAccessSyntax", encAuthorityInfoAccess);
    }

    /**
     * The value is cast to a bit string and its bits read as booleans. An array shorter than
     * keyUsageBitCount is zero-padded: bits [true, false] become nine entries, the first true and
     * the other eight false.
     */
    private static void decodeKeyUsage(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue keyUsage = codec.value(AlgorithmOid.KEY_USAGE);
        if (keyUsage != null) {
            boolean[] bitVals = ((Asn1BitString) keyUsage).bits();
            // pad short bit strings up to the full set of key usage bits
            if (bitVals.length < keyUsageBitCount) {
                boolean[] kUsage = new boolean[keyUsageBitCount];
                // Copies only the decoded length; the new array's remaining entries are already
                // false.
                System.arraycopy(bitVals, 0, kUsage, 0, bitVals.length);
                bitVals = kUsage;
            }
            decoded.setKeyUsage(bitVals);
            remaining.remove(AlgorithmOid.KEY_USAGE);
        }
    }

    /**
     * Each name supplies its own encoding, which is parsed back as a GeneralName value, and list
     * order is kept.
     */
    private static Asn1EncoderValue encodeSubjectAltNames(List<GeneralName> subjectAltNames) {
        Object[] encSubAltNames = new Object[subjectAltNames.size()];

        for (int i = 0; i < subjectAltNames.size(); i++) {
            encSubAltNames[i] = Asn1Builder.build("GeneralName", subjectAltNames.get(i).getEncoded(), 0);
        }

        return Asn1Builder.build("SubjectAltName", encSubAltNames);
    }

    /**
     * Reads requireExplicitPolicy at index 0 and inhibitPolicyMapping at index 1, and passes them
     * to the setter in that order. An absent field becomes -1. If both are absent no setter is
     * called, but the OID is still removed, so the extension is not kept as a raw extension
     * either.
     */
    private static void decodePolicyConstraints(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue policyAndInhibitVal = codec.value(AlgorithmOid.POLICY_CONSTRAINTS);
        if (policyAndInhibitVal != null) {
            Asn1Integer requireExplicitPolicy = (Asn1Integer) policyAndInhibitVal.get(0);
            Asn1Integer inhibitPolicyMapping = (Asn1Integer) policyAndInhibitVal.get(1);
            if (requireExplicitPolicy != null && inhibitPolicyMapping != null) {
                decoded.setPolicyConstraints(requireExplicitPolicy.intValue(), inhibitPolicyMapping.intValue());
            } else if (inhibitPolicyMapping != null) {
                decoded.setPolicyConstraints(-1, inhibitPolicyMapping.intValue());
            } else if (requireExplicitPolicy != null) {
                decoded.setPolicyConstraints(requireExplicitPolicy.intValue(), -1);
            }
            remaining.remove(AlgorithmOid.POLICY_CONSTRAINTS);
        }
    }

    /**
     * Builds a rectangular n by 2 array: column 0 from each list's first OID and column 1 from its
     * second. Each inner list needs at least two entries, and any extra entries are ignored. One
     * mapping [a, b] gives {{"a", "b"}}, and an empty list gives a zero-length outer array.
     */
    private static Asn1EncoderValue encodePolicyMappings(List<List<ObjectID>> policyMappings) {
        int[] dimensions = new int[]{policyMappings.size(), 2};

        // Array.newInstance with a dimensions array allocates every inner row, so the assignments
        // below do not hit null rows.
        Object[][] encPolicyMappings = (Object[][]) Array.newInstance(Object.class, dimensions);

        for (int i = 0; i < policyMappings.size(); i++) {
            List<ObjectID> oids = policyMappings.get(i);
            encPolicyMappings[i][0] = oids.get(0).toString();
            encPolicyMappings[i][1] = oids.get(1).toString();
        }

        return Asn1Builder.build("PolicyMappings", encPolicyMappings);
    }

    /**
     * The value is cast to an integer, so the extension must decode as an INTEGER; its int value
     * is stored as the skip count.
     */
    private static void decodeInhibitAnyPolicy(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {
        Asn1EncoderValue inhibitVal = codec.value(AlgorithmOid.INHIBIT_ANY_POLICY);
        if (inhibitVal != null) {
            decoded.setInhibitAnyPolicy(((Asn1Integer) inhibitVal).intValue());
            remaining.remove(AlgorithmOid.INHIBIT_ANY_POLICY);
        }
    }

    /**
     * Reverses encodeBasicConstraints. If cA is absent or false the result is -1 and any path
     * length is ignored. If cA is true with no pathLenConstraint the result is Integer.MAX_VALUE;
     * otherwise it is the given length, so {true, 2} gives 2.
     */
    private static void decodeBasicConstraints(EncodedExtensions codec, X509ExtensionRequestSpec decoded,
            Set<AlgorithmOid> remaining) {

        Asn1EncoderValue basicConstraints = codec.value(AlgorithmOid.BASIC_CONSTRAINTS);
        if (basicConstraints != null) {

            // Fields are looked up by component name rather than position, since both fields are
            // optional and either may be left out.
            AsnBoolean serverFlag = (AsnBoolean) basicConstraints.get("cA");
            int maxChainLength;
            if (serverFlag != null && serverFlag.booleanValue()) {
                Asn1Integer pathLenConstraint = (Asn1Integer) basicConstraints.get("pathLenConstraint");
                maxChainLength = pathLenConstraint == null ? Integer.MAX_VALUE : pathLenConstraint.intValue();
            } else {
                maxChainLength = -1;
            }

            decoded.setBasicConstraints(maxChainLength);
            remaining.remove(AlgorithmOid.BASIC_CONSTRAINTS);

        }
    }

    /**
     * Returns plain arrays of {base GeneralName value, minimum, maximum} for the builder to nest.
     * Minimum 0 and maximum -1 become null, so those fields are left out, which is the reverse of
     * decodeNameConstraints. A subtree with min 0 and max 3 gives {name, null, 3}.
     */
    private static Object[] encodeSubtrees(List<GeneralSubtree> nameConstraintsSet) {
        Object[] encGenSubtrees = new Object[nameConstraintsSet.size()];

        for (int i = 0; i < nameConstraintsSet.size(); i++) {
            GeneralSubtree genSubtree = nameConstraintsSet.get(i);
            GeneralName base = genSubtree.getBase();
            Integer minimum = genSubtree.getMinimum() == 0 ? null : genSubtree.getMinimum();
            Integer maximum = genSubtree.getMaximum() == -1 ? null : genSubtree.getMaximum();
            Object[] subTreeVal = new Object[]{Asn1Builder.build("GeneralName", base.getEncoded(), 0), minimum, maximum
            };
            encGenSubtrees[i] = subTreeVal;
        }

        return encGenSubtrees;
    }
}
