/*
 * Holds the parsed fields of a certificate's TBSCertificate and answers the queries a certificate
 * object needs. The constructor reads each field in encoding order and checks version rules as it
 * goes. Version must be read first, because the unique ID and extension checks depend on it.
 * Extensions are parsed into CrlExtensions, and key usage and path length are derived from them
 * once. Date and key-usage getters return copies, and optional fields that are absent give null.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * This object contains the data in a X.509 v3 certificate's To Be Signed
 * Certificate field.
 * 
 */
public class TbsCertificate {

    /**
     * Kept zero-based as encoded: 0 means v1 and 2 means v3. It stays 0 when the field is absent,
     * and getVersionNumber adds one.
     */
    private int version = 0;
    private final BigInteger serialNumber;

    private final AlgorithmIdentifier signatureAlgorithm;

    private X500Principal issuer;
    private X500Principal subject;
    private EcParameterExtractor keyInfo;
    private Date notBefore;
    private Date notAfter;
    private Asn1BitString issuerUniqueId;
    private Asn1BitString subjectUniqueId;
    private CrlExtensions extensions;
    /**
     * Null without a key usage extension; otherwise it has at least nine entries.
     */
    private boolean[] keyUsage;
    /**
     * Stays -1 when there are no extensions; otherwise it takes the value CrlExtensions reports.
     */
    private  int pathLength = -1;
    /**
     * Set only when the signature algorithm is RSA-PSS.
     */
    private AlgorithmParameterSpec signatureParams;

    private final FipsContextState context;
    private final List<DeviceType> providers;

    /**
     * Key usage arrays shorter than this are padded with false up to this length.
     */
    private static final int REASON_FLAG_COUNT = 9;

    TbsCertificate(FipsContextState context, List<DeviceType> providers, Asn1Node2 tbsCertificate)
             throws CertificateException {
        this.context = context;
        this.providers = providers;
        
        // A primitive node cannot hold the sequence fields, so it is rejected before any field is
        // read.
        if (!tbsCertificate.isConstructed()) {
            throw new CertificateException("TBS certificate did not contain DER.");
        }

        // Parsed first because the unique ID and extension checks below read the version.
        parseVersion(tbsCertificate.getField("version"));
        serialNumber = ((Asn1Integer)tbsCertificate.getField("serialNumber"))
                                                   .toBigInteger();
        signatureAlgorithm = new AlgorithmIdentifier
                             (tbsCertificate.getField("signature"));

        parseIssuer(tbsCertificate.getField("issuer"));

        parseValidity(tbsCertificate.getField("validity"));

        parseSubject(tbsCertificate.getField("subject"));

        parseKeyInfo(tbsCertificate.getField("subjectPublicKeyInfo"));

        parseIssuerUniqueId(tbsCertificate.getField("issuerUniqueID"));

        parseSubjectUniqueId(tbsCertificate.getField("subjectUniqueID"));

        parseExtensions(tbsCertificate.getField("extensions"));

        // For RSA-PSS the encoded algorithm parameters become a parameter spec; other algorithms
        // leave signatureParams null.
        if (signatureAlgorithm.getOid().equals(AlgorithmOid.RSA_PSS)) {
            signatureParams = AlgorithmOids.toParameterSpec(
                    signatureAlgorithm.getParameterBytes());
        }
    }

    /**
     * Accepts encoded values 0 to 2; for example, an encoded 3 throws.
     */
    private void parseVersion(Asn1Node2 node)
                              throws CertificateException {
        if (node == null) {
            return; // default
        }

        version = ((Asn1Integer)node).toInt();
        if ((version < 0) || (version > 2)) {
            throw new CertificateException ("Invalid X.509 Certificate version.");
        }
    }

    /**
     * X500Principal signals a bad encoding with IllegalArgumentException; it is rethrown as
     * CertificateParsingException carrying that exception's cause.
     */
    private void parseIssuer(Asn1Node2 issuerNode)
                                 throws CertificateParsingException {
        try {
            issuer = new
                X500Principal(Asn1Builder.encode(issuerNode));
        }
        catch (IllegalArgumentException e) {
            throw new CertificateParsingException("Invalid issuer name.",
                    e.getCause());
        }
    }

    private void parseSubject(Asn1Node2 subjectNode) throws CertificateParsingException {
        try {
            subject = new X500Principal(Asn1Builder.encode(subjectNode));
        }
        catch (IllegalArgumentException e) {
            throw new CertificateParsingException("Invalid subject name.",
                    e.getCause());
        }
    }

    /**
     * A notBefore later than notAfter is rejected; equal dates are accepted.
     */
    private void parseValidity(Asn1Node2 data) throws CertificateException {
        TimeValue notBeforeNode = (TimeValue)data.getField("notBefore");
        TimeValue notAfterNode = (TimeValue)data.getField("notAfter");

        notBefore = notBeforeNode.getDate();
        notAfter = notAfterNode.getDate();

        if (notBefore.after(notAfter)) {
            throw new CertificateException("Cannot set the validity with the "+
                    "given dates.");
        }
    }

    /**
     * Unique IDs need encoded version 1 or higher (v2 or v3); a present ID with version 0 throws.
     * An absent ID leaves the field null.
     */
    private void parseIssuerUniqueId(Asn1Node2 uniqueIdNode)
            throws CertificateException {
        if ((uniqueIdNode != null) && (version < 1)) {
            throw new CertificateException("Unique Identifiers not permitted "+
                    "for X.509 v1");
        }

        issuerUniqueId = (Asn1BitString)uniqueIdNode;
    }

    private void parseSubjectUniqueId(Asn1Node2 uniqueIdNode)
            throws CertificateException {
        if ((uniqueIdNode != null) && (version < 1)) {
            throw new CertificateException("Unique Identifiers not permitted for"+
                    " X.509 v1");
        }

        subjectUniqueId = (Asn1BitString)uniqueIdNode;
    }

    /**
     * Any GeneralSecurityException from key parsing becomes a CertificateException that keeps the
     * message. An EC key without parameters parses without error but has no PublicKey.
     */
    private void parseKeyInfo(Asn1Node2 node) throws CertificateException {
        try {
            keyInfo = new EcParameterExtractor(node, context, providers);
        }
        catch (GeneralSecurityException e) {
            throw new CertificateException("Certificate contains invalid " +
                    "public key: " + e.getMessage());
        }
    }

    /**
     * Absent extensions leave extensions and keyUsage null and pathLength at -1. Present
     * extensions require encoded version 2, that is v3.
     */
    private void parseExtensions(Asn1Node2 extendedNode)
                                 throws CertificateException {

        if (extendedNode == null) {
            return;
        }

        if (version < 2) {
            throw new CertificateException("Extensions only available in X509 V3");
        }

        extensions = new CrlExtensions(extendedNode, 0);
        // Key usage and path length are read once here, so the getters need no further parsing.
        buildKeyUsage();
        pathLength = extensions.getPathLength();
    }

    /**
     * Pads a short bit array to nine entries with false. For example, three bits true,false,true
     * become nine entries with the last six false. Null arrays and arrays of nine or more are kept
     * as they are.
     */
    private void buildKeyUsage() {
        boolean[] keyBits = extensions.getKeyUsage();

        if ((keyBits != null) && (keyBits.length < REASON_FLAG_COUNT)) {
            keyUsage = new boolean[REASON_FLAG_COUNT];
            System.arraycopy(keyBits, 0, keyUsage, 0, keyBits.length);
        }
        else {
            keyUsage = keyBits;
        }
    }

    public CrlExtensions getExtensions() {
        return extensions;
    }

    /**
     * Both bounds are inclusive: a date equal to notBefore or notAfter passes. An earlier date
     * throws not-yet-valid, and a later one throws expired.
     */
    void checkValidity(Date date) throws CertificateExpiredException,
                                         CertificateNotYetValidException {
        if (notBefore.after(date)) {
            throw new CertificateNotYetValidException("Checked date: "+
                    date.toString()+" is before Certificate notBefore date: "+
                    notBefore.toString());
        }

        if (notAfter.before(date)) {
            throw new CertificateExpiredException("Checked date: "+date.toString()+
                    " is after Certificate notAfter date: "+
                    notAfter.toString());
        }
    }

    AlgorithmIdentifier getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    X500Principal getSubject() {
        return subject;
    }

    X500Principal getIssuer() {
        return issuer;
    }

    BigInteger getSerialNumber() {
        return serialNumber;
    }

    /**
     * Returns a copy, so callers cannot change the stored date.
     */
    Date getNotBefore() {
        return (Date)notBefore.clone();
    }

    Date getNotAfter() {
        return (Date)notAfter.clone();
    }

    /**
     * Turns the zero-based encoded value into the printed version; for example, 2 gives 3.
     */
    int getVersionNumber() {
        return version + 1;
    }

    boolean hasExtensions() {
        return (extensions != null);
    }

    /**
     * For a key info without a PublicKey, such as a parameterless EC key, this throws
     * SecurityException.
     */
    PublicKey getPublicKey() {
        return keyInfo.getPublicKey();
    }

    /**
     * Returns the raw subjectPublicKey octets, not the whole SubjectPublicKeyInfo encoding.
     */
    byte[] getEncodedPublicKey() {
        return keyInfo.getSubjectKey();
    }

    boolean[] getSubjectUniqueId() {
        if (subjectUniqueId == null) {
            return null;
        }

        return subjectUniqueId.toBooleanArray();
    }

    boolean[] getIssuerUniqueId() {
        if (issuerUniqueId == null) {
            return null;
        }

        return issuerUniqueId.toBooleanArray();
    }

    /**
     * Null when there are no extensions or no OIDs; otherwise an unmodifiable view of the OID
     * list.
     */
    List getExtensionList() {
        if (extensions == null) {
            return null;
        }

        List oids = extensions.getExtensionOids();
        return (oids == null) ? null : Collections.unmodifiableList(oids);
    }

    /**
     * Null without extensions; a malformed general name is rethrown as CertificateParsingException
     * with its message.
     */
    Collection getSubjectAltNames()
                                   throws CertificateParsingException {
        if (extensions == null) {
            return null;
        }

        try {
            return extensions.getSubjectAltNames();
        }
        catch (GeneralNameException e) {
            throw new CertificateParsingException("Invalid alternative name:" +
                                e.getMessage());
        }
    }

    /**
     * Same null and error handling as getSubjectAltNames, applied to the issuer alternative names.
     */
    Collection getIssuerAltNames() throws CertificateParsingException  {
        if (extensions == null) {
            return null;
        }

        try {
            return extensions.getIssuerAltNames();
        }
        catch (GeneralNameException e) {
            throw new CertificateParsingException("Invalid alternative name:" +
                                e.getMessage());
        }
    }

    /**
     * Returns a copy, so callers cannot alter the stored bits.
     */
    boolean[] getKeyUsage() {
        return (keyUsage == null) ? null : ArrayCopier.cloneBooleans(keyUsage);
    }

    int getPathLength() {
        return pathLength;
    }

    EcParameterExtractor getKeyInfo() {
        return keyInfo;
    }

    AlgorithmParameterSpec getSignatureParams() {
        return signatureParams;
    }

    @Override
    public String toString() {
        StringBuffer val = new StringBuffer();
        val.append("  Version: V");
        val.append(version + 1);
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("  Serial Number: ");
        val.append(serialNumber.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("  SignatureAlgorithm: ");
        val.append(signatureAlgorithm.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("  Issuer Name: ");
        val.append(issuer.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("  Validity From: ");
        val.append(notBefore.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("           To:   ");
        val.append(notAfter.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("  Subject Name: ");
        val.append(subject.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);
        val.append("  Key: ");
        val.append(keyInfo.toString());
        val.append(NativeProviderService.LINE_SEPARATOR);

        if (issuerUniqueId != null) {
            val.append("  Issuer Unique ID: ");
            val.append(issuerUniqueId.toString());
            val.append(NativeProviderService.LINE_SEPARATOR);
        }

        if (subjectUniqueId != null) {
            val.append("  Subject Unique ID: ");
            val.append(subjectUniqueId.toString());
            val.append(NativeProviderService.LINE_SEPARATOR);
        }

        if (hasExtensions()) {
            val.append("  Extensions: ");
            val.append(extensions.toString());
        }

        val.append(NativeProviderService.LINE_SEPARATOR);
        return val.toString();


    }
}
