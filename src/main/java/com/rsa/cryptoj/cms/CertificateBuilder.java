/*
 * Builds, signs and parses new X.509 certificates from an issuer description and a creation spec.
 * createCertificate rejects null arguments, clones the spec and adjustment, and encodes any
 * extensions. It then runs the validator and calls encodeCertificate. That method builds the
 * TBSCertificate, signs its DER bytes with the issuer's private key, and wraps TBS, algorithm
 * identifier and signature into a Certificate. The resulting bytes are decoded again into a
 * DecodedCertificate, so callers receive a parsed X509Certificate. The context and random source
 * are shared by signing, serial-number generation and that final decoding.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertComplianceAdjustment;
import com.rsa.jsafe.cert.CertCreationException;
import com.rsa.jsafe.cert.CertCreationParameterSpec;
import com.rsa.jsafe.cert.IssuerInformation;
import com.rsa.jsafe.cert.Version;
import com.rsa.jsafe.cert.X509ExtensionSpec;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

public final class CertificateBuilder {


    private final FipsContextState context;
    /**
     * May be null; serial numbers then come from the context's module random, while signing still
     * passes this value to initSign as given.
     */
    private final SecureRandom random;
    private final CertificateValidator validator;

    /**
     * Added in calendar years to the start date when the spec gives no notAfter.
     */
    private static final int DEFAULT_VALIDITY_YEARS = 1;
    /**
     * Serial numbers use 20 random bytes; with the top bit cleared they fit in 159 bits and are
     * never negative.
     */
    private static final int SERIAL_NUMBER_BYTES = 20;

    private Asn1Node2 buildTbsCertificate(IssuerInformation info,
                                          CertCreationParameterSpec spec,
                                          Asn1Node2 extensions,
                                          Asn1Node2 algId) {
        // A V1 spec leaves the version null, so no explicit version value is given; other versions
        // use the spec's integer value.
        Integer version = spec.getVersion() == Version.V1 ? null :
            Integer.valueOf(spec.getVersion().getIntValue());
        BigInteger serialNumber = spec.getSerialNum() == null ?
                generateSerialNumber() : spec.getSerialNum();
        // A missing start means the current time; a missing end is one calendar year after that
        // start.
        Date start = (spec.getNotBefore() == null) ?
                new Date() : spec.getNotBefore();
        Date end = (spec.getNotAfter() == null) ?
                addOneYear(start) :
                spec.getNotAfter();
        Asn1Node2 validity = buildValidity(start, end);

        // Only the child tagged [3] of the encoded extensions goes into the TBS; with no
        // extensions the field stays null.
        Asn1Node2 explicitExtensions = null;
        if (extensions != null) {
            explicitExtensions = extensions.getChildAt(Asn1Builder.contextTag(3));
        }

        // build subject
        Asn1Node2 subject = spec.getSubject() != null ?
                Asn1Builder.decode("Name", spec.getSubject().getEncoded(), 0) :
                Asn1Builder.wrap("Name", Asn1Builder.build
                ("RDNSequence", new Object[] {
                        Asn1Builder.build("RelativeDistinguishedName", new Object[0]) }));

        // Order follows the TBSCertificate layout: version, serial, signature algorithm, issuer,
        // validity, subject, key info, both unique IDs (null here) and extensions. The same algId
        // node is also used in the outer Certificate, so both algorithm fields match.
        Object[] fields = {
             version,
             serialNumber,
             algId,
             Asn1Builder.decode(
                 "Name",
                 info.getIssuerName().getEncoded(), 0),

             validity,

             subject,

             Asn1Builder.decode("SubjectPublicKeyInfo", spec.getSubjectPublicKey()
                     .getEncoded(), 0),

             null,
             null,
             explicitExtensions };

        Asn1Node2 tbsCert = Asn1Builder.build("TBSCertificate", fields);
        return tbsCert;
    }

    static Asn1Node2 buildValidity(Date start, Date end) {
        // Start goes first and end second, each encoded by CrlEntryEncoder.encodeTime.
        return Asn1Builder.build("Validity", new Object[] {
                CrlEntryEncoder.encodeTime(start), CrlEntryEncoder.encodeTime(end)
        });
    }

    public static Date addOneYear(Date d) {
        // The default-zone Calendar adds a calendar year, keeping month and day where it can,
        // rather than a fixed span of milliseconds.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.YEAR, DEFAULT_VALIDITY_YEARS);
        return c.getTime();
    }

    private byte[] encodeCertificate(IssuerInformation info,
                                     CertCreationParameterSpec spec,
                                     Asn1Node2 extensions)
                                     throws CertCreationException {

        // An unknown signature algorithm name fails here, before any structure is built.
        AlgorithmOid oid = AlgorithmOids.fromSignatureAlgorithm(
            info.getSignatureAlgorithm());
        if (oid == null) {
            throw new CertCreationException("Unsupported signing algorithm.");
        }

        AlgorithmIdentifier algId = new AlgorithmIdentifier(oid);
        Asn1Node2 algIdSeq = algId.toAlgorithmIdentifier();

        Asn1Node2 tbsCert = buildTbsCertificate(info, spec, extensions,
                algIdSeq);

        // The signature covers exactly these DER bytes, and the same tbsCert node is placed in the
        // Certificate below.
        byte[] tbs = Asn1Builder.encode(tbsCert);
        byte[] signature = sign(info, tbs);

        Object[] fields = {
            tbsCert,
            algIdSeq,
            Asn1Builder.buildOfType(BitStringType.FALSE_VALUE, (Object) signature)
        };

        Asn1Node2 certificate = Asn1Builder.build("Certificate", fields);
        byte[] encodedCert = Asn1Builder.encode(certificate);
        return encodedCert;
    }

    /**
     * Gets a Signature for the issuer's algorithm through the context over all provider services.
     * Any GeneralSecurityException, such as a key unsuited to the algorithm, becomes a
     * CertCreationException.
     */
    private byte[] sign(IssuerInformation info, byte[] tbs)
                        throws CertCreationException {
        try {
            Signature signature = ServiceFactories.newSignature(info
                    .getSignatureAlgorithm(), context, ProviderServices
                    .ALL_SERVICES);
            signature.initSign(info.getIssuerPrivateKey(), random);
            signature.update(tbs);
            return signature.sign();
        }
        catch (GeneralSecurityException e) {
            throw new CertCreationException(
                    "Could not create certificate with given private key.", e);
        }
    }

    private BigInteger generateSerialNumber() {
        byte[] b = new byte[SERIAL_NUMBER_BYTES];
        if (random == null) {
            ModuleRandomUtil.getSecureRandomFor(context).nextBytes(b);
        }
        else {
            random.nextBytes(b);
        }
        // Clears the sign bit so BigInteger's two's-complement reading is non-negative; for
        // example, a first byte of 0xF3 becomes 0x73.
        b[0] &= 0x7f;
        return new BigInteger(b);
    }

    public CertificateBuilder(FipsContextState context, SecureRandom random,
            CertificateValidator validator) {
        super();
        this.context = context;
        this.random = random;
        this.validator = validator;
    }

    public String describe() {
        return validator.describe();
    }

    public X509Certificate createCertificate(IssuerInformation info,
                                             CertCreationParameterSpec spec,
                                             CertComplianceAdjustment adjust)
                                             throws CertCreationException {
        if (info == null) {
            throw new IllegalArgumentException(
                "Issuer information is null");
        }

        if (adjust == null) {
            throw new IllegalArgumentException(
                "Certificate compliance adjustments object is null");
        }

        if (spec == null) {
            throw new IllegalArgumentException(
                "Certificate creation parameter spec object is null");
        }

        // Every later step uses these clones rather than the caller's spec and adjustment objects.
        CertCreationParameterSpec clonedSpec =
            (CertCreationParameterSpec) spec.clone();
        CertComplianceAdjustment clonedAdjust = (CertComplianceAdjustment)
            adjust.clone();

        X509ExtensionSpec extensions = clonedSpec.getExtensions();
        Asn1Node2 encodedExtensions = null;

        // An empty extension spec is treated like none: nothing is encoded and the TBS has no
        // extensions field.
        if ((extensions != null) && (!extensions.isEmpty())) {
            encodedExtensions = CertExtensionCodec.encodeExtensions(extensions);
        }

        // Runs before signing, so if validation throws, the issuer key is never used.
        validator.validate(info, clonedSpec, clonedAdjust, encodedExtensions);

        byte[] encodedCert = encodeCertificate(info, clonedSpec,
                encodedExtensions);
        ByteBuffer bb = ByteBuffer.wrap(encodedCert);

        // Parsing the fresh bytes yields the returned certificate; a parse failure is wrapped as
        // CertCreationException.
        try {
            return new DecodedCertificate(context, ProviderServices.ALL_SERVICES,
                bb, encodedCert);
        }
        catch (CertificateException e) {
            throw new CertCreationException(e);
        }
    }
}
