/*
 * Validates an X.509 certification path under PKIX rules, optionally with revocation checking.
 * validate picks the PKIX parameters and revocation sources and builds the revocation checkers.
 * validateChain then walks the certificates from the anchor side toward the target, once for each
 * candidate trust anchor. For every certificate, checkCertificate runs the common checks.
 * processPolicyMappings prepares the state for the next certificate, and finishPath wraps up the
 * target. Instance fields hold the per-anchor state, which initializeState resets, and two
 * extension sets that each step trims; checkOtherExtensions fails on critical extensions left
 * unhandled.
 */
package com.rsa.cryptoj.o;

import com.rsa.jcp.CertPathWithOCSPParameters;
import com.rsa.jcp.OCSPParameters;
import com.rsa.jcp.OCSPWithRespondersParameters;
import com.rsa.jcp.OCSPWithResponseParameters;
import com.rsa.jsafe.provider.CRLDPParameters;
import com.rsa.jsafe.provider.CRLParameters;
import com.rsa.jsafe.provider.PKIXWithRevocationParameters;
import com.rsa.jsafe.provider.RevocationParameters;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.PolicyQualifierInfo;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Keeps every piece of validation state in instance fields that validate and initializeState
 * overwrite, so concurrent calls on one instance would mix their state. Subclasses can change the
 * Suite B check and how CRL checkers are built through the package-private hooks near the end.
 */
class PkixPathValidator extends CertPathValidatorBase {

    static final String ERROR_ACCESSING_CERT_STORE = "Error accessing CertStore.";
    public static final String REVOCATION_UNKNOWN_PREFIX = "Certificate revocation status unknown: ";

    private static final String PARAMS_TYPE_MSG = "Parameters must be PKIXParameters or be CertPathWithOCSPParameters containing PKIXParameters";
    private static final String CRITICAL_EXTENSIONS_MSG = "Certificate contains critical extensions that could not be processed.";
    private static final String PATH_LENGTH_MSG = "Path length constraint was violated.";
    private static final String EXPECTED_CA_MSG = "Expected a CA certificate.";
    private static final String ANY_POLICY_MAPPING_MSG = "Policy Mappings Certificate extension cannot contain anyPolicy.";
    private static final String POLICY_PROCESSING_MSG = "Policy processing failed.";

    /**
     * Name that the next certificate's issuer must equal. It starts as the anchor's subject or CA
     * name and becomes each processed certificate's subject in processPolicyMappings.
     */
    private X500Principal workingIssuerName;
    /**
     * Non-self-issued intermediates still allowed below the current certificate. It starts at the
     * path length and is lowered by decrements and by basicConstraints path length values.
     */
    private int maxPathLength;
    /**
     * Revocation sources chosen by validate, in the order their checkers are consulted.
     */
    private List<RevocationParameters> revocationParams;
    /**
     * Checkers from the parameters, reinitialised for each trust anchor and given the unhandled
     * critical extensions of every certificate.
     */
    private List<PKIXCertPathChecker> pathCheckers;
    /**
     * The parameters' initial policy set as object identifiers, rebuilt per anchor and intersected
     * with the policy tree in finishPath.
     */
    private Set<ObjectIdentifier> initialPolicies;
    /**
     * Certificate processed just before currentCert, passed to revocation checkers as the issuing
     * certificate.
     */
    private X509Certificate prevCert;
    /**
     * OIDs of currentCert's extensions not yet handled; steps remove what they process, and any
     * OID left in the critical set at the end fails the certificate.
     */
    private Set<String> criticalExtensions;
    private Set<String> nonCriticalExtensions;
    /**
     * Turns true once the anchor or any certificate marks name constraints critical, and stays
     * true for the rest of the path; while true, a constraint with an unsupported name form
     * rejects the path instead of being skipped.
     */
    private boolean nameConstraintsCritical;
    /**
     * Key that verifies the next certificate's signature; after the target it is the key placed in
     * the result.
     */
    PublicKey workingPublicKey;
    PKIXParameters params;
    X509Certificate currentCert;
    /**
     * Valid policy tree; level i holds the nodes added for the i-th certificate, level 0 being the
     * root side.
     */
    private PolicyTree policyTree;
    /**
     * Permitted entries by name type index; a missing key means that type is unconstrained, while
     * an empty set permits no name of that type.
     */
    private Map<Integer, Set<NameConstraintEntry>> permittedSubtrees;
    /**
     * Excluded entries by name type index; initializeState creates an empty set for every listed
     * type so later additions have a set to join.
     */
    private Map<Integer, Set<NameConstraintEntry>> excludedSubtrees;
    /**
     * The three policy counters below start at 0 when the parameters request that restriction,
     * otherwise at path length plus one. They drop by one per non-self-issued certificate and can
     * only be lowered by extensions; at 0 the restriction is in force.
     */
    private int explicitPolicy;
    private int inhibitAnyPolicy;
    private int policyMappingLevel;
    /**
     * CRL given at construction and handed to every CRL and CRL distribution point checker this
     * validator creates.
     */
    final X509CRL crl;

    private final DebugLogger logger;
    
    PkixPathValidator(ProviderConfig config, List<ProviderMode> modes, X509CRL crl) {
        super(config, modes);
        this.crl = crl;
        this.logger = new DebugLogger();
    }

    /**
     * Returns the first entry whose matches accepts search, or null, including for an empty set;
     * when several entries match, which one is returned depends on HashSet iteration order.
     */
    private NameConstraintEntry findMatch(NameConstraintEntry search,
            Set<NameConstraintEntry> checkedConstraints) {
        for (NameConstraintEntry checked : checkedConstraints) {
            if (checked.matches(search)) {
                return checked;
            }
        }
        return null;
    }
    
    /**
     * Tries each candidate trust anchor in turn and returns the result for the first one under
     * which every certificate passes; otherwise it throws with the last stored error message.
     */
    private CertPathValidatorResult validateChain(CertPath path, List<RevocationChecker> revCheckers)
            throws InvalidAlgorithmParameterException, CertPathValidatorException {
        List<? extends Certificate> cerList  = path.getCertificates();
        // CertPath lists the target first, so the copy is reversed to put the certificate issued
        // by the anchor at index 0 and the target last, the order the per-certificate steps
        // assume.
        List<Certificate> orderedList = new ArrayList<Certificate>(cerList);
        if (DebugLogger.isEnabled()) {
            logger.log("reversing entries in the cert path");
        }
        Collections.reverse(orderedList);
        
        pathLength = cerList.size();
        nameConstraintsCritical = false;
    
        Set<TrustAnchor> anchors;
        // An empty path has no certificate to select anchors by, so every configured anchor is
        // tried; otherwise selectTrustAnchors is given the anchor-side certificate.
        if (pathLength == 0) {
            anchors = params.getTrustAnchors();
        } else {
            anchors = CertificateUtils.selectTrustAnchors(
                    (X509Certificate) orderedList.get(0), params.getTrustAnchors()
                    );
        }
        
        if (DebugLogger.isEnabled()) {
                logger.log("getting the set of trust anchors and attempting to validate the path");
                logger.log("Number of trust anchors: " + anchors.size());
        }
        
        pathCheckers = params.getCertPathCheckers();
        // Each anchor gets a full fresh run: checkers are reinitialised and initializeState resets
        // counters, the tree and the name constraint maps, so failure under one anchor does not
        // carry policy or name state into the next.
        for (TrustAnchor anchor : anchors) {
            boolean valid = true;
            for (PKIXCertPathChecker c : pathCheckers) {
                // if forward is true, return a forward PKIXCertPathChecker
                // if forward is false, return a reverse PKIXCertPathChecker
                c.init(false);
            }
            // An anchor whose own name constraints cannot be applied is skipped, and its error
            // message stays for the final exception if no later anchor succeeds.
            if (!initializeState(anchor)) {
                continue;
            }

            if (DebugLogger.isEnabled()) {
                logger.log("basic certificate processing");
            }
            // i is 1-based and doubles as the policy tree level; for 3 certificates, i=1 and i=2
            // go through processPolicyMappings and i=3 through finishPath.
            for (int i = 1; i <= pathLength; i++) {
                if (i != 1) {
                    prevCert = currentCert;
                }
                currentCert = (X509Certificate) orderedList.get(i - 1);
                
                if (DebugLogger.isEnabled()) {
                    logger.log("-----------------------------------------------");
                    logger.log("verifying current certificate, SubjectX500Principal: " + currentCert.getSubjectX500Principal());
                }

                // MD2 signatures are only accepted on a trust anchor
                if ("1.2.840.113549.1.1.2".equalsIgnoreCase(currentCert.getSigAlgOID())) {
                    // Throwing here ends the whole validation at once instead of moving on to the
                    // next trust anchor.
                    throw new CertPathValidatorException("MD2 signature only allowed for a Trust Anchor");
                }
                // The extension sets must be rebuilt before checkCertificate, because its steps
                // and the later preparation steps remove OIDs as they handle them.
                initCriticalExtensions();

                if (checkCertificate(i, anchor, revCheckers)) {
                    // Every certificate goes through checkCertificate; only the target then gets
                    // finishPath, while earlier ones update the working state for their successor.
                    if (i == pathLength) {
                        if (DebugLogger.isEnabled()) {
                            logger.log("Wrapping up..");
                        }
                        valid = finishPath();
                    } else {
                        if (DebugLogger.isEnabled()) {
                            logger.log("Preparing for next certificate..");
                        }
                        if (!processPolicyMappings(i)) {
                            valid = false;
                            break;
                        }
                    }
                } else {
                    valid = false;
                    break;
                }
            }
            // For an empty path the loop never runs, so the first anchor that passes
            // initializeState yields a result with its key and the initial tree's policies.
            if (valid) {

                if (DebugLogger.isEnabled()) {
                    logger.log("Validation passed for trust anchor");
                    logger.log("_______________________________________________");
                }
                return new PKIXCertPathValidatorResult(anchor, policyTree.getPolicies(true),
                                                       workingPublicKey);
            }
        }
        // The message is whatever the last failing step stored, or a generic one when nothing did,
        // for example when no anchor was selected.
        if (errorMessage == null) {
            errorMessage = "Could not validate path.";
        }
        throw new CertPathValidatorException(errorMessage);
    }

    /**
     * Builds default revocation sources, returning an empty list when revocation is disabled; the
     * order OCSP, CRL, CRLDP is the order checkers are tried. For example, with no cert stores and
     * the factory returning OCSP parameters and no CRLDP parameters, the list holds only the OCSP
     * entry.
     */
    private static List<RevocationParameters> buildRevocationParams(PKIXParameters params, OCSPParameters ocspParams) throws InvalidAlgorithmParameterException {
        List<RevocationParameters> ret = new ArrayList<RevocationParameters>();
        if (!params.isRevocationEnabled()) {
            return ret;
        }
        OCSPParameters ocspParameters = RevocationParameterFactory.createOcspParameters(params, ocspParams);
        List<CertStore> crlCertStores = params.getCertStores();
        CRLDPParameters crldpParameters = RevocationParameterFactory.createCrldpParameters();
        if (ocspParameters != null) {
            ret.add(ocspParameters);
        }
        // A CRL source is added when cert stores are configured, or as the fallback when neither
        // OCSP nor CRLDP parameters were produced, so an enabled check has at least one source.
        if (!crlCertStores.isEmpty() || (ocspParameters == null && crldpParameters == null)) {
            ret.add(new CRLParameters(crlCertStores));
        }
        if (crldpParameters != null) {
            ret.add(crldpParameters);
        }
        return ret;
    }

    /**
     * Turns each revocation parameter object into a checker, keeping list order; parameter types
     * not handled here produce no checker at all.
     */
    private List<RevocationChecker> createCheckers(List<RevocationParameters> revParams, CertPath path) {
        List<RevocationChecker> checkers = new ArrayList<RevocationChecker>();
        for (RevocationParameters params : revParams) {
            RevocationChecker checker = null;
            if (params instanceof OCSPWithRespondersParameters) {
                checker = new OcspRevocationChecker(context, this.certificates, this.params,
                    (OCSPWithRespondersParameters)params);
            }
            else if (params instanceof OCSPWithResponseParameters) {
                checker = new OcspResponseChecker(context, this.certificates, (OCSPWithResponseParameters)params);
            }
            else if (params instanceof CRLParameters) {
                checker = createCrlChecker(path, (CRLParameters)params);
            }
            else if (params instanceof CRLDPParameters) {
                checker = createCrldpChecker(path, (CRLDPParameters)params);
            } else {
            	continue;
            }
            checkers.add(checker);
        }
        return checkers;
    }
    
    /**
     * Groups the mapping pairs by issuer domain policy, so (A,B), (A,C) and (D,B) become A to
     * {B,C} and D to {B}; a repeated pair collapses in the HashSet.
     */
    private Map<ObjectIdentifier, Set<ObjectIdentifier>> mapPolicyMappings(
            Asn1Node2 policyMappingExtension) {
        Map<ObjectIdentifier, Set<ObjectIdentifier>> mapping = new HashMap<ObjectIdentifier, Set<ObjectIdentifier>>();
        for (int i = 0; i < policyMappingExtension.size(); i++) {
            Asn1Node2 entry = policyMappingExtension.getChild(i);
            ObjectIdentifier issuerPolicy = (ObjectIdentifier) entry
                    .getField("issuerDomainPolicy");
            ObjectIdentifier subjectPolicy = (ObjectIdentifier) entry
                    .getField("subjectDomainPolicy");
            if (mapping.containsKey(issuerPolicy)) {
                mapping.get(issuerPolicy).add(subjectPolicy);
            } else {
                Set<ObjectIdentifier> subjectDomains = new HashSet<ObjectIdentifier>();
                subjectDomains.add(subjectPolicy);
                mapping.put(issuerPolicy, subjectDomains);
            }
        }
        return mapping;
    }

    /**
     * Following the X509Extension contract, a null critical set means the certificate has no
     * extensions, so both sets start empty; otherwise both getters return sets, which are copied
     * so later removals leave the certificate untouched.
     */
    private void initCriticalExtensions() {
        Set<String> criticalOids = currentCert.getCriticalExtensionOIDs();
        if (criticalOids != null) {
            criticalExtensions = new HashSet<String>(criticalOids);
            nonCriticalExtensions = new HashSet<String>(currentCert
                    .getNonCriticalExtensionOIDs());
            if (DebugLogger.isEnabled()) {
                logger.log("critical extns: " + criticalOids);
            }
        } else {
            criticalExtensions = new HashSet<String>();
            nonCriticalExtensions = new HashSet<String>();
        }
    }

    /**
     * Marks an extension as handled by dropping its OID string from both sets; an absent OID is
     * simply not removed.
     */
    private void removeExtension(AlgorithmOid oid) {
        criticalExtensions.remove(oid.toString());
        nonCriticalExtensions.remove(oid.toString());
    }

    /**
     * Runs the checks shared by every certificate in a fixed order: Suite B, signature, validity,
     * name chaining, revocation, name constraints, certificate policies and policy state. On
     * failure it stores the reason in errorMessage and returns false; for the target it also
     * applies the target selector from the parameters.
     */
    private boolean checkCertificate(int index, TrustAnchor anchor, List<RevocationChecker> revCheckers) throws InvalidAlgorithmParameterException, CertPathValidatorException {

        // Counts certificates after this one; with 3 certificates, index 1 gives 2 and the target
        // gives 0.
        int remainingCerts = pathLength - index;

        if (!suiteBCompliant(remainingCerts)) {
            errorMessage = "SuiteB compliance checks failed.";
            return false;
        }

        try {
            // signature
            if (DebugLogger.isEnabled()) {
                logger.log("verifying signature");
            }
            // For index 1 workingPublicKey is the anchor's key; afterwards it is the key that
            // processPolicyMappings derived from the previous certificate.
            if (params.getSigProvider() != null) {
                currentCert.verify(workingPublicKey, params.getSigProvider());
            } else {
                currentCert.verify(workingPublicKey);
            }
            if (DebugLogger.isEnabled()) {
                logger.log("signature verified");
            }

            // time validity checks
            if (DebugLogger.isEnabled()) {
                logger.log("checking validity, current time " + validationDate);
            }
            // Uses the parameters' date or, when none was given, the time fixed when this anchor's
            // state was initialised, so every certificate is judged at the same instant.
            currentCert.checkValidity(validationDate);
            if (DebugLogger.isEnabled()) {
                logger.log("time verified");
            }

        } catch (GeneralSecurityException ge) {
            // Signature and validity failures both land here, and the exception's message becomes
            // the reported reason.
            errorMessage = ge.getMessage();
            return false;
        }

        // name chaining
        if (DebugLogger.isEnabled()) {
            logger.log("checking name chaining");
        }
        X500Principal currIss = currentCert.getIssuerX500Principal();
        // X500Principal.equals compares canonical forms, so harmless differences in spacing or
        // letter case do not break chaining.
        if (!currIss.equals(workingIssuerName)) {
            errorMessage = "Name chaining failed";
            return false;
        } else if (DebugLogger.isEnabled()) {
            logger.log("name chaining verified");
        }

        
        if (params.isRevocationEnabled()) {
            if (DebugLogger.isEnabled()) {
                logger.log("checking revocation status");
            }

            // status codes: 0 = not revoked, 1 = revoked, 2 = undetermined
            int result = 2;
            // result starts as 2 (undetermined), so with revocation enabled but no checkers, or
            // only undetermined answers, the certificate fails below.
            for (RevocationChecker checker : revCheckers) {

                // Each checker gets its own context holding the anchor, the issuing certificate
                // and the issuer's key.
                RevocationContext revContext = new RevocationContext(anchor, prevCert, workingPublicKey);

                RevocationResult rv = checker.check(currentCert, revContext, validationDate);
                // The message is overwritten per checker, so after the loop it holds the message
                // of the last checker consulted.
                errorMessage = rv.message;
                AlgorithmOid oid = rv.oid;

                // A checker that processed an extension reports its OID, so that extension no
                // longer counts as unhandled.
                if (oid != null) {
                    removeExtension(oid);
                }
                result = rv.status;
                
                // Stop at the first checker that reports the certificate as not revoked;
                // a revoked result fails immediately, otherwise the next checker is tried.
                if (result == 0) {
                    break;
                }
                else if (result == 1) {
                    if (DebugLogger.isEnabled()) {
                        logger.log("revocation check failed, certificate revoked");
                    }
                    return false;
                }
            }

            // If any of the checkers determines that the certificate has not been revoked the result of this check
            // is that the certificate has not been revoked.
            if(result != 0){
                    return false;
            }
            if (DebugLogger.isEnabled()) {
                    logger.log("revocation status verified");
            }
        }
        // check name constraints
        boolean isLastCert = index == pathLength;
        // Self-issued intermediates skip the subject name checks, while the target is checked even
        // when self-issued.
        if (!isSelfIssued(currentCert) || isLastCert) {
            if (DebugLogger.isEnabled()) {
                logger.log("checking subject name is within permitted subtrees and not within excluded subtrees.");
            }
            if (!checkSubjectAltNames()) {
                errorMessage = "Certificate subject alternative name did not satisfy name constraints.";
                return false;
            }
            if (DebugLogger.isEnabled()) {
                logger.log("subject name verified");
            }
        }

        // processing certificate policies
        Asn1Node2 certPolicyExt = getExtension(AlgorithmOid.CERTIFICATE_POLICIES);

        // Without a certificate policies extension the tree is told there are no policies; with
        // one, the tree is only updated while it still has nodes.
        if (certPolicyExt == null) {
            policyTree.setNoPolicies();
        } else if (!(policyTree.isEmpty())) {
            if (DebugLogger.isEnabled()) {
                logger.log("checking certificate policies extension");
            }
            if (!processPolicies(certPolicyExt, index, currentCert
                    .getCriticalExtensionOIDs().contains(
                            AlgorithmOid.CERTIFICATE_POLICIES
                                    .toString()))) {
                return false;
            }
            if (DebugLogger.isEnabled()) {
                    logger.log("certificate policies extension verified");
            }
        }
        if (DebugLogger.isEnabled()) {
            // check policy state
            logger.log("checking policy state");
        }
        // Only explicitPolicy at 0 together with an empty tree fails here; with explicitPolicy 2
        // an empty tree still lets the certificate pass.
        if (!(explicitPolicy == 0 && policyTree.isEmpty())) {

            if (DebugLogger.isEnabled()) {
                logger.log("policy state verified");
            }
            if (isLastCert) {
                // With no target selector configured, the target passes on the preceding checks
                // alone.
                CertSelector selector = params.getTargetCertConstraints();
                if (selector != null) {
                    return selector.match(currentCert);
                }
            }
            return true;
        }

        // if you get here, then error
        errorMessage = POLICY_PROCESSING_MSG;

        return false;
    }

    /**
     * Adds level index nodes for the policies this certificate asserts, hanging each on the
     * previous level's nodes. For example, if the previous level holds only an anyPolicy node and
     * the certificate asserts P1, P1 becomes a child of that anyPolicy node. Returns false only
     * when qualifiers must be rejected.
     */
    private boolean processPolicies(Asn1Node2 certPolicyExt, int index,
            boolean criticalExtension) {

        PolicyTree tree = policyTree;

        // Parents are the nodes made for the previous certificate, or the root level for the first
        // certificate.
        List<PolicyTreeNode> parentNodes = tree.getLevel(index - 1);

        if (DebugLogger.isEnabled()) {
            logger.log("adjusting validPolicyTree ");
        }
        boolean foundAnyPolicy = false;
        Set<PolicyQualifierInfo> anyPolicyQualifiers = null;

        for (int i = 0; i < certPolicyExt.size(); i++) {
            Asn1Node2 node = certPolicyExt.getChild(i);
            ObjectIdentifier policyOid = (ObjectIdentifier) node
                    .getField("policyIdentifier");
            if (DebugLogger.isEnabled()) {
                logger.log("processing policy OID " + policyOid
                        + " adjusting validPolicyTree");
            }
            Set<PolicyQualifierInfo> policyQualifiers =
                    toPolicyQualifiers(node.getField("policyQualifiers"));
            // Rejection needs all three conditions: the policy carries qualifiers, the parameters
            // reject qualifiers and the extension is critical.
            if (!policyQualifiers.isEmpty() && params.getPolicyQualifiersRejected()
                    && criticalExtension) {
                errorMessage = "Certificate policies extensions was critical and contained policy qualifiers.";
                return false;
            }

            if (policyOid.equals(AlgorithmOid.ANY_POLICY.getObjectIdentifier())) {
                foundAnyPolicy = true;
                anyPolicyQualifiers = policyQualifiers;
            } else {
                boolean isExpectedPolicyMatch = false;

                PolicyTreeNode matchingAnyExpectedPolicy = null;

                // A parent that expects the policy gets a child; anyPolicy parents are only
                // remembered as a fallback, and if several exist the last one seen is used.
                for (PolicyTreeNode parent : parentNodes) {

                    if (parent.expects(policyOid)) {
                        isExpectedPolicyMatch = true;
                        tree.addPolicyNode(parent, policyOid, policyQualifiers,
                                criticalExtension, policyOid);
                    } else if (parent.getValidPolicy().equals(
                            AlgorithmOid.ANY_POLICY.getObjectIdentifier())) {
                        matchingAnyExpectedPolicy = parent;
                    }

                }

                // The anyPolicy fallback is used only when no parent expected the policy, so a
                // policy never gets both kinds of parent.
                if (!isExpectedPolicyMatch && matchingAnyExpectedPolicy != null) {

                    tree.addPolicyNode(matchingAnyExpectedPolicy, policyOid,
                            policyQualifiers, criticalExtension, policyOid);
                }
            }
        }

        if (foundAnyPolicy) {
            // anyPolicy is honoured while inhibitAnyPolicy is above 0, or for a self-issued
            // certificate that is not the target.
            if (inhibitAnyPolicy > 0 ||
                    (index < pathLength && isSelfIssued(currentCert))) {
                if (DebugLogger.isEnabled()) {
                    logger.log("hasAnyPolicy is true, adjusting validPolicyTree");
                }
                // Each expected policy of a parent that has no child with that valid policy yet,
                // counting children added above, gets a new child carrying the anyPolicy
                // qualifiers.
                for (PolicyTreeNode parent : parentNodes) {

                    for (ObjectIdentifier expectPolicy : parent
                            .getExpectedPolicySet()) {
                        Iterator<PolicyTreeNode> it = parent.getChildren();
                        boolean found = false;
                        while (it.hasNext()) {
                            PolicyTreeNode child = it.next();
                            if (child.getValidPolicy().equals(expectPolicy)) {
                                found = true;
                            }
                        }
                        if (!found) {
                            tree.addPolicyNode(parent, expectPolicy,
                                    anyPolicyQualifiers, criticalExtension,
                                    expectPolicy);
                        }
                    }
                }
            }
        }
        // Pruning runs only after all of this certificate's children exist, so parents that gained
        // children are kept.
        tree.prune(index - 1);

        return true;
    }

    /**
     * Resets all per-anchor state and loads the anchor's key, name and name constraints; returns
     * false only when those constraints hold an unsupported form while marked critical.
     */
    private boolean initializeState(TrustAnchor anchor) {
        if (DebugLogger.isEnabled()) {
            logger.log("Validating path for trust anchor: " + anchor);
            logger.log("initializing trust anchor");
        }
        // Starting at the certificate count leaves room for every intermediate, since only the
        // pathLength minus 1 non-target certificates ever decrement it.
        maxPathLength = pathLength;
        validationDate = params.getDate();
        
        if (validationDate==null) {
            validationDate = new Date();
        }

        initialPolicies = new HashSet<ObjectIdentifier>();

        // Policy strings are turned into object identifiers so they compare equal to those in the
        // tree.
        for (String policy : params.getInitialPolicies()) {
            initialPolicies.add(new ObjectIdentifier(policy));
        }

        policyTree = new PolicyTree(pathLength);

        permittedSubtrees = new HashMap<Integer, Set<NameConstraintEntry>>();
        excludedSubtrees = new HashMap<Integer, Set<NameConstraintEntry>>();

        for (int i = 0; i < NameConstraintEntry.TYPES.size(); i++) {
            excludedSubtrees.put(NameConstraintEntry.TYPES.get(i),
                    new HashSet<NameConstraintEntry>());
        }

        // With 3 certificates and explicit policy required, explicitPolicy starts at 0; otherwise
        // it starts at 4, high enough that the decrements alone cannot bring it to 0.
        explicitPolicy = params.isExplicitPolicyRequired() ? 0 : pathLength + 1;
        inhibitAnyPolicy = params.isAnyPolicyInhibited() ? 0 : pathLength + 1;
        policyMappingLevel = params.isPolicyMappingInhibited() ? 0
                : pathLength + 1;

        if (DebugLogger.isEnabled()) {
            logger.log("initializing policy variables");
            logger.log("explicitPolicy " + explicitPolicy);
            logger.log("inhibitAnyPolicy " + inhibitAnyPolicy);
            logger.log("policyMapping " + policyMappingLevel);
        }

        // Setting initial working values.
        X509Certificate trustAnchorCert = anchor.getTrustedCert();
        Asn1Node2 nameConstraintsExt = null;

        // An anchor with a certificate supplies key, name, name constraints and their criticality
        // from that certificate; a name-and-key anchor supplies encoded name constraints and does
        // not touch the criticality flag.
        if (trustAnchorCert != null) {
            if (DebugLogger.isEnabled()) {
                logger.log("trustedCert is not null");
            }
            workingPublicKey = trustAnchorCert.getPublicKey();
            workingIssuerName = trustAnchorCert.getSubjectX500Principal();
            if (DebugLogger.isEnabled()) {
                logger.log("trustedCert SubjectX500Principal "
                        + workingIssuerName);
            }
            nameConstraintsExt = CertificateUtils.getExtensionNode(
                    trustAnchorCert, AlgorithmOid.NAME_CONSTRAINTS);
            if (trustAnchorCert.getCriticalExtensionOIDs() != null) {
                nameConstraintsCritical = trustAnchorCert
                        .getCriticalExtensionOIDs().contains(
                                AlgorithmOid.NAME_CONSTRAINTS.toString());
            }
        } else {
            if (DebugLogger.isEnabled()) {
                logger.log("trustedCert is null");
            }
            workingPublicKey = anchor.getCAPublicKey();
            workingIssuerName = anchor.getCA();

            if (anchor.getNameConstraints() != null) {
                // The anchor's raw name constraint bytes are decoded into the same tree form that
                // certificate extensions use, so applyNameConstraints handles both alike.
                nameConstraintsExt = Asn1Builder.decodeNamed(
                        "NameConstraints", anchor.getNameConstraints(),
                        0);
            }
        }
        
        try {
            // Name Constraints
            if (nameConstraintsExt != null
                    && applyNameConstraints(nameConstraintsExt)) {
                if (DebugLogger.isEnabled()) {
                    logger.log("name constraints verified");
                }
            }  
        } catch (UnsupportedConstraintException uce) {
            errorMessage = "TrustAnchor contained unsupported name constraints";
            return false;
        }
         
        return true;
    }

    /**
     * Compares issuer and subject names only; the signature is not looked at, so a self-issued
     * certificate need not be self-signed.
     */
    private static boolean isSelfIssued(X509Certificate cert) {
        X500Principal issName = cert.getIssuerX500Principal();
        X500Principal subName = cert.getSubjectX500Principal();

        return issName.equals(subName);
    }

    /**
     * The subject name must pass the directory name permits, and with no alternative names also
     * the email permits, and every alternative name must match a permit of its own type.
     */
    private boolean permittedAllowed(Set<NameConstraintEntry> subjectAltNames) {
        return permittedNameAllowed(currentCert.getSubjectX500Principal(), subjectAltNames.isEmpty()) &&
                noPermittedMismatch(subjectAltNames);
    }

    /**
     * Returns false on the first matching exclusion; an empty set excludes nothing.
     */
    private boolean notExcludedBy(X500Principal x500Principal, Set<NameConstraintEntry> excludeConstraints) {
        for (NameConstraintEntry nEntry : excludeConstraints) {
            if (nEntry.matches(x500Principal)) {
                return false;
            }
        }
        return true;
    }

    // This method will check the email addres and the x500 name.
    private boolean excludedNameAllowed(X500Principal x500Principal,
            boolean emptySan) {
        // check for x500 Name (directory name type)
        Set<NameConstraintEntry> x500ExcludedConstraints = excludedSubtrees
                .get(4);

        // check only if subject is non empty
        if ((x500Principal.toString().length() != 0)
                && !notExcludedBy(x500Principal, x500ExcludedConstraints)) {
            return false;
        }

        // Without subject alt names, check an email address in the subject name
        if (emptySan) {
            // The email found in the subject name is checked only when there are no alternative
            // names, since alternative names go through noExcludedMatch.
            Set<NameConstraintEntry> excludedEmails = excludedSubtrees.get(1);

            if (CertificateUtils.principalHasOid(x500Principal, AlgorithmOid.EMAIL_ADDRESS) && !notExcludedBy(x500Principal, excludedEmails)) {
                return false;
            }
        }
        return true;
    }

    // This method is to see that there are no unknown critical extensions left.
    private boolean checkOtherExtensions(boolean finishing) {

        if (DebugLogger.isEnabled()) {
            logger.log("processing otherExtensions that are not recognized ");
        }
        
        String returnVal = null;

        // extensions handled by this validator
        if (finishing) {
            // For the target these OIDs are counted as handled without the intermediate
            // processing, so their criticality alone does not fail the path.
            removeExtension(AlgorithmOid.BASIC_CONSTRAINTS);
            removeExtension(AlgorithmOid.NAME_CONSTRAINTS);
            removeExtension(AlgorithmOid.KEY_USAGE);
            removeExtension(AlgorithmOid.INHIBIT_ANY_POLICY);
            removeExtension(AlgorithmOid.POLICY_CONSTRAINTS);
            removeExtension(AlgorithmOid.POLICY_MAPPINGS);
        }
        // Subject directory attributes are dropped for every certificate, so they never fail a
        // path through criticality.
        removeExtension(AlgorithmOid.SUBJECT_DIRECTORY_ATTRIBUTES);
      
        // Checkers see only the unhandled critical OIDs and may remove those they process; the
        // first exception stops the loop and its message becomes the reason.
        for (PKIXCertPathChecker pChecker : pathCheckers) {
            try {
                pChecker.check(currentCert, criticalExtensions);
            }
            catch (CertPathValidatorException cpve) {
            	errorMessage = cpve.getMessage();
                return false;
            }
        }
        
        // Any critical OID still left was understood by no step and no checker, which fails the
        // certificate.
        if (!criticalExtensions.isEmpty()) {
            returnVal = CRITICAL_EXTENSIONS_MSG;
        }
        if (returnVal != null) {
            errorMessage = returnVal;
            return false;
        }

        if (DebugLogger.isEnabled()) {
            logger.log("verified other extensions");
        }
        return true;
    }

    /**
     * Fetching an extension also marks it handled, so call this before checkOtherExtensions or the
     * extension would count as unprocessed.
     */
    private Asn1Node2 getExtension(AlgorithmOid extensionOid) {
        Asn1Node2 extension = CertificateUtils.getExtensionNode(currentCert,
                extensionOid);
        removeExtension(extensionOid);
        return extension;
    }

    /**
     * Final steps for the target: explicit policy decrement and override, working key update,
     * leftover extension check and intersection with the initial policies. Succeeds when explicit
     * policy is not yet required or the intersected tree still has nodes.
     */
    private boolean finishPath() {

        // decrement explicit policy
        if (!isSelfIssued(currentCert)) {
            if (explicitPolicy != 0) {
                explicitPolicy--;
            }
            if (DebugLogger.isEnabled()) {
                logger.log("decrementing explicitPolicy to " + explicitPolicy);
            }
        }

        // policy constraints
        Asn1Node2 policyConstraints = getExtension(AlgorithmOid.POLICY_CONSTRAINTS);

        if (policyConstraints != null) {
            // The first child is read as requireExplicitPolicy; only a value of 0 changes anything
            // here, forcing explicitPolicy to 0.
            Asn1Node2 require = policyConstraints.getChild(0);

            if ((require != null)
                    && (((Asn1Integer) require).intValue() == 0)) {

                explicitPolicy = 0;
                if (DebugLogger.isEnabled()) {
                    logger.log("setting explicitPolicy to 0");
                }
            }
        }

        // working public key
        String updateMessage = "Error constructing public key with inherited parameters";
        try {
            if (DebugLogger.isEnabled()) {
                logger.log("updating working public key");
            }
            // The target's key is combined with the previous working key, and the outcome is the
            // key returned in the result.
            updateWorkingPublicKey();
        } catch (GeneralSecurityException gse) {
            errorMessage = updateMessage;
            return false;
        }

        // The message stored by checkOtherExtensions, including one from a path checker, is
        // replaced with the generic critical extensions message.
        if (!checkOtherExtensions(true)) {
            errorMessage = CRITICAL_EXTENSIONS_MSG;
            return false;
        }

        // intersect with the user-initial-policy set
        if (DebugLogger.isEnabled()) {
            logger.log("Calculating the intersection of the validPolicyTree with the specified set of user-initial-policy");
        }
        // Intersection happens before the final test, so a tree holding only policies outside the
        // initial set ends up empty.
        policyTree.intersect(initialPolicies);

        // For example, a single certificate with explicit policy required has explicitPolicy 0
        // after its decrement, so success then depends on a non-empty intersected tree.
        if (explicitPolicy > 0 || !(policyTree.isEmpty())) {
            return true;
        }
        errorMessage = POLICY_PROCESSING_MSG;
        return false;
    }

    /**
     * Prepares the state for the certificate after index: handles policy mappings, moves the
     * working name and key, merges name constraints, updates the policy counters and
     * maxPathLength, and checks basicConstraints, key usage and leftover extensions.
     */
    private boolean processPolicyMappings(int index) {

        Asn1Node2 policyMappingsExt = getExtension(AlgorithmOid.POLICY_MAPPINGS);

        if (policyMappingsExt != null) {
            if (DebugLogger.isEnabled()) {
                logger.log("checking policy mapping..");
                logger.log("ensuring that anyPolicy does not appear on issuerDomainPolicy or subjectDomainPolicy");
            }

            // Repeated issuer domain policies are merged, so each issuer domain is processed once
            // with all its subject domains.
            Map<ObjectIdentifier, Set<ObjectIdentifier>> mappings = mapPolicyMappings(policyMappingsExt);

            Set<ObjectIdentifier> mappedPolicies = mappings.keySet();

            // ascertain that anyPolicy is not within the issuerDomainPolicy nor
            // subjectDomainPolicy

            if (mappedPolicies.contains(AlgorithmOid.ANY_POLICY
                    .getObjectIdentifier())) {

                errorMessage = ANY_POLICY_MAPPING_MSG;
                return false;
            }

            // Subject domain sets are checked too, so anyPolicy on either side of any pair fails
            // the path.
            for (ObjectIdentifier policy : mappedPolicies) {

                if (mappings.get(policy).contains(
                        AlgorithmOid.ANY_POLICY.getObjectIdentifier())) {

                    errorMessage = ANY_POLICY_MAPPING_MSG;
                    return false;
                }
            }

            if (DebugLogger.isEnabled()) {
                logger.log("adjusting validPolicyTree for each issuerDomainPolicy.");
            }

            for (ObjectIdentifier issuerDomain : mappedPolicies) {

                Set<ObjectIdentifier> subjectDomainPolicies = mappings
                        .get(issuerDomain);
                // Level index holds the nodes created for the current certificate, which are the
                // parents of the next certificate's nodes.
                List<PolicyTreeNode> matchingParents = policyTree
                        .getLevel(index);

                if (policyMappingLevel > 0) {

                    boolean validPolicyExists = false;
                    PolicyTreeNode anyPolicyNode = null;

                    // A node whose valid policy is the issuer domain has its expected set replaced
                    // by the subject domains, so the next certificate matches it through the
                    // mapped policies.
                    for (PolicyTreeNode parent : matchingParents) {

                        if (parent.getValidPolicy().equals(issuerDomain)) {
                            parent.setExpectedPolicies(subjectDomainPolicies);
                            validPolicyExists = true;
                        } else if (parent.getValidPolicy().equals(
                                AlgorithmOid.ANY_POLICY.getObjectIdentifier())) {
                            anyPolicyNode = parent;
                        }
                    }

                    // When no node has the issuer domain but an anyPolicy node exists, a sibling
                    // is added under the anyPolicy node's parent with the issuer domain as valid
                    // policy and the subject domains as expectations.
                    if (!validPolicyExists && anyPolicyNode != null) {
                        boolean critical = anyPolicyNode.isCritical();
                        policyTree
                                .addPolicyNode((PolicyTreeNode) anyPolicyNode
                                        .getParent(), issuerDomain,
                                        anyPolicyNode.getPolicyQualifiers(),
                                        critical, subjectDomainPolicies);
                    }

                } else {

                    // Removals go through removeNode while the loop walks a separate copy, so the
                    // list being iterated is never the one being changed.
                    List<PolicyTreeNode> levelNodes = new ArrayList<PolicyTreeNode>(
                            matchingParents);
                    for (PolicyTreeNode parentNode : levelNodes) {
                        if (parentNode.getValidPolicy().equals(issuerDomain)) {
                            policyTree.removeNode(parentNode);
                        }
                    }

                    // Removing mapped nodes can leave earlier nodes without children, which
                    // pruning then clears.
                    policyTree.prune(index - 1);

                }
            }
        }

        if (DebugLogger.isEnabled()) {
            logger.log("setting working issuer name and public key");
        }
        // The next certificate must name this certificate's subject as its issuer.
        workingIssuerName = currentCert.getSubjectX500Principal();

        String updateError = "Error constructing public key with inherited parameters";

        try {
            // The previous working key is passed along so a key lacking parameters can take them
            // from its issuer.
            updateWorkingPublicKey();
        } catch (GeneralSecurityException gse) {
            errorMessage = updateError;
            return false;
        }
        
      
        Asn1Node2 nameConstraintsExt = getExtension(AlgorithmOid.NAME_CONSTRAINTS);
        
        // Once set, the flag is never cleared here, so a critical name constraint higher in the
        // path keeps later unsupported forms fatal.
        if (!nameConstraintsCritical && currentCert.getCriticalExtensionOIDs() != null) {
            nameConstraintsCritical = currentCert.getCriticalExtensionOIDs()
                    .contains(AlgorithmOid.NAME_CONSTRAINTS.toString());
        }

        // Constraints from self-issued certificates are not merged into the permitted and excluded
        // sets.
        if (nameConstraintsExt != null && !isSelfIssued(currentCert)) {
            updateError = "Unsupported name constraints encountered";
            
            try {
                if (applyNameConstraints(nameConstraintsExt)) {
                    if (DebugLogger.isEnabled()) {
                        logger.log("Cert name constraints verified");
                    }
                }
            }
            catch (UnsupportedConstraintException uce) {
                errorMessage = updateError;
                return false;
            }
            
        }

        // decrement the policy counters for certificates that are not self-issued

        if (!isSelfIssued(currentCert)) {
            if (explicitPolicy != 0) {
                explicitPolicy--;
                if (DebugLogger.isEnabled()) {
                    logger.log("decrementing explicitPolicy to " + explicitPolicy);
                }
            }
            if (policyMappingLevel != 0) {
                policyMappingLevel--;
                if (DebugLogger.isEnabled()) {
                    logger.log("decrementing policyMapping to " + policyMappingLevel);
                }
            }
            if (inhibitAnyPolicy != 0) {
                inhibitAnyPolicy--;
                if (DebugLogger.isEnabled()) {
                    logger.log("decrementing inhibitAnyPolicy to " + inhibitAnyPolicy);
                }
            }
        }

        // policy constraints
        Asn1Node2 policyConstraints = getExtension(AlgorithmOid.POLICY_CONSTRAINTS);

        if (policyConstraints != null) {
            // requireExplicitPolicy
            Asn1Node2 requireExplicitPolicy = policyConstraints.getChild(0);
            if (requireExplicitPolicy != null) {
                int value = ((Asn1Integer) requireExplicitPolicy).intValue();
                if (value < explicitPolicy) {
                    explicitPolicy = value;
                    if (DebugLogger.isEnabled()) {
                        logger.log("setting explicitPolicy to " + explicitPolicy);
                    }
                }
            }
            // inhibitPolicyMapping
            Asn1Node2 inhibitPolicyMapping = policyConstraints.getChild(1);
            if (inhibitPolicyMapping != null) {
                int value = ((Asn1Integer) inhibitPolicyMapping).intValue();

                if (value < policyMappingLevel) {
                    policyMappingLevel = value;
                    if (DebugLogger.isEnabled()) {
                        logger.log("setting policy_mapping to " + policyMappingLevel);
                    }
                }
            }
        }

        // inhibit anyPolicy
        Asn1Node2 inhibitAnyPolicyExt = getExtension(AlgorithmOid.INHIBIT_ANY_POLICY);
        if (inhibitAnyPolicyExt != null) {
            // Like the policy constraints, the extension can only lower the counter, never raise
            // it.
            int value = ((Asn1Integer) inhibitAnyPolicyExt).intValue();
            if (value < inhibitAnyPolicy) {
                inhibitAnyPolicy = value;
                if (DebugLogger.isEnabled()) {
                    logger.log("setting inhibitAnyPolicy to " + inhibitAnyPolicy);
                }
            }
        }
        // basic constraints

        String errorBasic = null;

        // X509Certificate.getBasicConstraints returns -1 for a non-CA certificate and
        // Integer.MAX_VALUE for a CA without a path length limit.
        int constraint = currentCert.getBasicConstraints();
        
        if (DebugLogger.isEnabled()) {
            logger.log("checking basic constraints");
        }
        removeExtension(AlgorithmOid.BASIC_CONSTRAINTS);

        if (constraint == -1) {
            errorBasic = EXPECTED_CA_MSG;
        } else {
            
            if (DebugLogger.isEnabled()) {
                logger.log(".maxPathLen before processing " + maxPathLength);
                logger.log(".path len constraint " + constraint);
            }
            
            // With 4 certificates maxPathLength starts at 4; if the first intermediate has pathLen
            // 0 it becomes 3 and then 0, so the next non-self-issued intermediate fails here.
            if (!isSelfIssued(currentCert)) {
                if (maxPathLength > 0) {
                    maxPathLength--;
                } else {
                    errorMessage = PATH_LENGTH_MSG;
                    return false;
                }
            }
            // A CA with no limit returns Integer.MAX_VALUE and leaves maxPathLength unchanged.
            if (constraint < maxPathLength) {
                maxPathLength = constraint;
            }
            if (DebugLogger.isEnabled()) {
                logger.log(".maxPathLen after processing " + maxPathLength);
                logger.log("basic constraints verified");
            }

        }

        if (errorBasic != null) {

            errorMessage = errorBasic;
            return false;
        }

        // key usage
        boolean[] keyUsageExt = currentCert.getKeyUsage();
        if (DebugLogger.isEnabled()) {
            logger.log("verifying key usage");
        }
        // need to check for key_cert_sign here
        if (keyUsageExt != null && !keyUsageExt[5]) {
            errorMessage = "Key Usage is not set for keyCertSign";
            return false;
        }
        
        if (DebugLogger.isEnabled()) {
            logger.log("key usage verified");
        }
        
        removeExtension(AlgorithmOid.KEY_USAGE);
        
        // Intermediates are not given the blanket removals used for the target, so only extensions
        // handled above or by checkers are excused.
        return checkOtherExtensions(false);
    }

    /**
     * Merges one NameConstraints structure into the working permitted and excluded sets. It
     * returns false without changing anything when name constraint processing is disabled, and
     * throws when an unsupported name form appears while constraints are critical.
     */
    private boolean applyNameConstraints(Asn1Node2 nameConsts) throws UnsupportedConstraintException {
        
        if (FipsConfig.isNameConstraintEnabled()) {
            
            if (DebugLogger.isEnabled()) {
                logger.log("checking name constraints");
                logger.log("modifying permitted_subtrees and excluded_subtrees");
            }

            Asn1Node2 permittedNode = nameConsts.getField("permittedSubtrees");
            int permittedLength = permittedNode == null ? 0
                    : permittedNode.size();
            Asn1Node2 excludedNode = nameConsts.getField("excludedSubtrees");
            int excludedLength = excludedNode == null ? 0
                    : excludedNode.size();

            Map<Integer, Set<NameConstraintEntry>> newPermitted = new HashMap<Integer, Set<NameConstraintEntry>>();

            // New permitted entries are first grouped by name type, so each type is merged as a
            // whole.
            for (int i = 0; i < permittedLength; i++) {
                Asn1Node2 generalSubtree = permittedNode.getChild(i);
                Asn1Node2 generalName = generalSubtree.getField("base");
                NameConstraintEntry nEntry = new NameConstraintEntry(
                        generalName);

                if (!nEntry.isSupportedType() && nameConstraintsCritical) {
                    throw new UnsupportedConstraintException();
                }
                
                Integer nType = nEntry.getTypeIndex();

                
                Set<NameConstraintEntry> typeConstraints = newPermitted
                        .get(nType);
                if (typeConstraints == null) {
                    typeConstraints = new HashSet<NameConstraintEntry>();
                    newPermitted.put(nType, typeConstraints);
                }
                typeConstraints.add(nEntry);
            }
            // A type not yet constrained adopts the new set. Otherwise the new set is kept only if
            // each new entry matches an existing one, and a single miss leaves the type with an
            // empty set: existing {X} with new {Y, Z}, where only Y matches, permits nothing of
            // that type.
            for (Integer type : newPermitted.keySet()) {
                Set<NameConstraintEntry> constraints = newPermitted.get(type);
                Set<NameConstraintEntry> permittedNames = permittedSubtrees.get(type);
                if (permittedNames == null) {
                    permittedSubtrees.put(type, constraints);
                } else {
                    Set<NameConstraintEntry> intersectionConstraints = new HashSet<NameConstraintEntry>();
                    for (NameConstraintEntry nConstraint : constraints) {
                        NameConstraintEntry match = findMatch(nConstraint,
                                permittedNames);
                        if (match == null) {
                            intersectionConstraints.clear();
                            break;
                        }
                        intersectionConstraints.add(nConstraint);
                    }

                    permittedSubtrees.put(type, intersectionConstraints);

                }
            }

            // Excluded entries accumulate across certificates instead of being intersected.
            for (int i = 0; i < excludedLength; i++) {
                Asn1Node2 generalSubtree = excludedNode.getChild(i);
                Asn1Node2 generalName = generalSubtree.getField("base");
                NameConstraintEntry nEntry = new NameConstraintEntry(
                        generalName);

                if (!nEntry.isSupportedType() && nameConstraintsCritical) {
                    throw new UnsupportedConstraintException();
                }
                
                Set<NameConstraintEntry> nConstraints = excludedSubtrees
                        .get(nEntry.getTypeIndex());
                // An entry already matched by an existing exclusion is not added, and a type with
                // no set in the map is ignored.
                if (nConstraints != null && findMatch(nEntry, nConstraints) == null) {
                    nConstraints.add(nEntry);
                }
            }
        }
        else {
            if (DebugLogger.isEnabled()) {
                logger.log("ignoring name constraints");
            }
            return false;
        }
        
        return true;
    }

    private boolean matchesAny(NameConstraintEntry nEntry,
            Set<NameConstraintEntry> checkedConstraints) {
        return findMatch(nEntry, checkedConstraints) != null;
    }

    private boolean excludedAllowed(Set<NameConstraintEntry> subjectAltNames) {
        return excludedNameAllowed(currentCert.getSubjectX500Principal(), subjectAltNames.isEmpty())
                && noExcludedMatch(subjectAltNames);
    }

    /**
     * A null set means the type is unconstrained and passes, while an empty non-null set matches
     * nothing and fails.
     */
    private boolean permittedBy(X500Principal x500Name, Set<NameConstraintEntry> permitted) {

        if (permitted == null) {
            return true;
        }

        // found a match if any matches

        for (NameConstraintEntry nEntry : permitted) {
            if (nEntry.matches(x500Name)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Subject name check against the permitted sets; an empty subject skips the directory name
     * test, and the email test runs only when there are no alternative names.
     */
    private boolean permittedNameAllowed(X500Principal x500Principal, boolean emptySan) {

        // directory name type
        Set<NameConstraintEntry> directoryPermits = permittedSubtrees
                .get(4);

        // only check a non-empty subject
        if ((x500Principal.toString().length() != 0)
                && !permittedBy(x500Principal, directoryPermits)) {
            return false;
        }
        if (emptySan) {

            Set<NameConstraintEntry> emailPermits = permittedSubtrees
                    .get(1);

            if (CertificateUtils.principalHasOid(x500Principal, AlgorithmOid.EMAIL_ADDRESS) && !permittedBy(x500Principal, emailPermits)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each qualifier node is re-encoded to bytes so the standard PolicyQualifierInfo can parse it;
     * null input gives an empty set, which processPolicies reads as no qualifiers.
     */
    private Set<PolicyQualifierInfo> toPolicyQualifiers(
            Asn1Node2 policyQualifiers) {
        if (policyQualifiers == null) {
            return new HashSet<PolicyQualifierInfo>();
        }

        Set<PolicyQualifierInfo> policyQualifiersSet = new HashSet<PolicyQualifierInfo>();

        for (int i = 0; i < policyQualifiers.size(); i++) {

            Asn1Node2 entry = policyQualifiers.getChild(i);

            try {
                policyQualifiersSet.add(new PolicyQualifierInfo(Asn1Builder
                        .encodeNode(entry)));
            } catch (IOException e) {
                // qualifiers that cannot be parsed are skipped
            }

        }

        return policyQualifiersSet;
    }

    /**
     * Reading the alternative names counts as handling that extension, so it will not fail as
     * unprocessed.
     */
    private boolean checkSubjectAltNames() {
        Set<NameConstraintEntry> subjectAltNames = CertificateUtils
                .getSubjectAltNames(currentCert, true);

        removeExtension(AlgorithmOid.SUBJECT_ALT_NAME);
        return permittedAllowed(subjectAltNames) && excludedAllowed(subjectAltNames);
    }

    /**
     * An alternative name fails if any exclusion of its own type matches it; types without a set
     * pass.
     */
    private boolean noExcludedMatch(Set<NameConstraintEntry> names) {

        for (NameConstraintEntry nEntry : names) {

            Set<NameConstraintEntry> excluded = excludedSubtrees.get(nEntry.getTypeIndex());

            if (excluded != null && matchesAny(nEntry, excluded)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Combines the current certificate's key with the previous working key. If reading the key
     * throws SecurityException, a DecodedCertificate gets its key through the helper instead, and
     * any other certificate type fails with InvalidKeyException.
     */
    private void updateWorkingPublicKey() throws InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException {
        try {
            workingPublicKey = createInputKey(currentCert.getPublicKey(), workingPublicKey);
        } catch (SecurityException e) {
            if (!(currentCert instanceof DecodedCertificate)) {
                throw new InvalidKeyException(e.getMessage());
            }
            DecodedCertificate dcc = (DecodedCertificate) currentCert;
            PublicKey pk = DecodedCertificate.PublicKeyHelper.extract(dcc);
            workingPublicKey = createInputKey(pk, workingPublicKey);
        }
    }

    /**
     * Each alternative name must match an entry of its type when that type is constrained; with
     * DNS names permitted as {X}, a DNS name matching no entry fails, while an email name passes
     * if emails are unconstrained.
     */
    private boolean noPermittedMismatch(Set<NameConstraintEntry> subjectAltNames) {
        for (NameConstraintEntry nEntry : subjectAltNames) {
            Set<NameConstraintEntry> permittedSet = permittedSubtrees.get(nEntry.getTypeIndex());
            if (permittedSet != null && !matchesAny(nEntry, permittedSet)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Package-private hooks let subclasses supply other CRL checkers; both hand over the CRL given
     * at construction.
     */
    CrlRevocationChecker createCrlChecker(CertPath path, CRLParameters params) {
        return new CrlRevocationChecker(context, certificates, this.params, params, path, crl);
    }

    RevocationChecker createCrldpChecker(CertPath path, CRLDPParameters params) {
        return new CrlDpRevocationChecker(context, certificates, this.params, params, path, crl);
    }
    
    /**
     * Accepts PKIXWithRevocationParameters, plain PKIXParameters or CertPathWithOCSPParameters
     * wrapping PKIXParameters, and throws for anything else or a non-X.509 path. Revocation
     * checkers are built once and shared by every trust anchor tried.
     */
    @Override
    public CertPathValidatorResult validate(CertPath path, CertPathParameters p)
        throws InvalidAlgorithmParameterException, CertPathValidatorException {

        
        if (DebugLogger.isEnabled()) {
            logger.log("_______________________________________________");
        }

        if (!"X.509".equals(path.getType())) {
            throw new CertPathValidatorException(
                    "Cert path must be a X.509 cert path");
        }

        List<RevocationParameters> revocationParams;
        // This test must come before the PKIXParameters one because the type is a PKIXParameters,
        // and its own revocation list would otherwise be replaced by the defaults.
        if (p instanceof PKIXWithRevocationParameters) {
            PKIXWithRevocationParameters params = (PKIXWithRevocationParameters)p;
            this.params = params;
            revocationParams = params.getRevocationParams();
        } else if (p instanceof PKIXParameters) {
            this.params = (PKIXParameters) p;
            revocationParams = buildRevocationParams(this.params, null);
        } else if (p instanceof CertPathWithOCSPParameters) {
            CertPathWithOCSPParameters params = (CertPathWithOCSPParameters) p;
            CertPathParameters pkParams = params.getCertPathParameters();                    
            if (pkParams instanceof PKIXParameters) {
                this.params = (PKIXParameters) pkParams;
            } else {
                throw new InvalidAlgorithmParameterException(PARAMS_TYPE_MSG);
            }
            // OCSP settings from the wrapper feed into the default revocation sources.
            revocationParams = buildRevocationParams(this.params, params.getOCSPParameters());
        } else {
            throw new InvalidAlgorithmParameterException(PARAMS_TYPE_MSG);
        }
        this.revocationParams = revocationParams;

        return validateChain(path, createCheckers(this.revocationParams, path));
    }

    /**
     * Called before each certificate's other checks with the count of certificates after it;
     * returning false fails that certificate with the Suite B message.
     */
    boolean suiteBCompliant(int remainingCerts) throws CertPathValidatorException {
        // no Suite B checks here; subclasses may override
        return true;
    }


    
    /**
     * Signals a name constraint form that cannot be processed while constraints are critical;
     * initializeState and processPolicyMappings turn it into a failed result.
     */
    private class UnsupportedConstraintException extends Exception {

    }
}
