/*
 * Holds one private key as its algorithm name, an encoded key container, an optional certificate
 * chain and a key id, and turns them into PKCS #15 structures on demand. The chain can be given at
 * construction or grown with addCertificate. getKeyObject builds the key object on its first call
 * and reuses it after that. That build also fills the chain objects from the chain, so
 * getChainObjects stays empty until getKeyObject has run once. recoverPrivateKey passes the key
 * container, the password and the first certificate to a reader chosen by key type.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.InvalidEncodingException;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This class holds a PrivateKey/certificate chain pair
 */
public class PrivateKeyEntry extends CredentialBase {

    /** The corresponding PKCS #15 object */
    private Asn1Node2 keyObject;

    /** Chain objects for all of the certificates in the chain associated with this key */
    private final List<Asn1Node2> chainObjects = new ArrayList<>();

    /** The certificate chain for this PrivateKeyEntry, in order, with end entity first. */
    private Certificate[] certificates;

    /** JCE name of the type of the enclosed key */
    private final String keyType;

    /** The encoded key container */
    private final Asn1Node2 keyData;

    /** Identifier used to link the private key and the appropriate certificate */
    private byte[] keyId;

    /**
     * Creates a private key entry.
     */
    PrivateKeyEntry(String keyType,
            String creationLabel,
            Certificate[] certificates,
            Asn1Node2 keyData,
            byte[] id,
            FipsContextState context,
            List<DeviceType> recipients) {
        super(creationLabel, context, recipients);

        // A null chain leaves the field null; getCertificate then returns null until
        // addCertificate creates the array.
        if (certificates != null) {
            // The array is cloned, so the caller's later changes to its own array do not reach
            // this entry.
            this.certificates = certificates.clone();
        }

        this.keyType = keyType;
        this.keyData = keyData;
        this.keyId = ArrayCopier.copy(id);
    }

    /**
     * Converts JCE key type into PKCS #15 algorithm constant
     */
    private static int algorithmCode(String keyType) throws NoSuchAlgorithmException {
        int code;
        // RSA uses tag 16 as is; the other key types use context tags
        if ("RSA".equals(keyType)) {
            // RSA returns a raw 16 that is not passed through contextTag, unlike the other types.
            return 16;
        } else if ("EC".equals(keyType)) {
            code = 0;
        } else if ("DH".equals(keyType) || "DiffieHellman".equals(keyType)) {
            code = 1;
        } else if ("DSA".equals(keyType)) {
            code = 2;
        } else {
            throw new NoSuchAlgorithmException("Key type not supported: " + keyType);
        }

        // For example, "DSA" sets code to 2 and returns contextTag(2); both "DH" and
        // "DiffieHellman" map to contextTag(1).
        return Asn1Builder.contextTag(code);
    }

    /**
     * Converts a key usage bitmask into the form expected in a PKCS #15 keyObject structure
     */
    private boolean[] keyUsageBits(boolean[] requestedUsage) {
        // Input indexes follow the certificate's key-usage order, and output indexes are positions
        // in the ten-flag PKCS #15 usage list; input flags not tested below are dropped.
        final boolean[] result = new boolean[10];

        // For example, a certificate with only digitalSignature (index 0) set gives result[2] and
        // result[3] true and leaves every other flag false.
        if (requestedUsage[0] || requestedUsage[5] || requestedUsage[6]) {
            // digitalSignature, keyCertSign and cRLSign
            result[2] = true;
            result[3] = true;
        }

        if (requestedUsage[3]) {
            /* dataEncipherment */
            result[1] = true;
        }

        if (requestedUsage[4]) {
            /* keyAgreement */
            result[8] = true;
        }

        if (requestedUsage[2]) {
            /* keyEncipherment */
            result[5] = true;
        }

        if (requestedUsage[1]) {
            /* nonRepudiation */
            result[9] = true;
        }

        return result;
    }

    /**
     * Initialize private key object and associated chain objects from key and certificate data
     */
    private void buildKeyObject() throws NoSuchAlgorithmException, CertificateEncodingException {

        if (keyData == null) {
            throw new InvalidEncodingException("No key present for creating key entry");
        }

        // Build CommonKeyAttributes
        boolean[] keyUsages = {false, false, false, false, false, false, false, false, false, false };
        // Any id passed to the constructor is discarded, because the id written out always comes
        // from the first certificate.
        keyId = null;

        Date notBefore = new Date(), notAfter = null;

        Asn1Node2 subjectName = null;
        byte[] authorityKeyId = null;

        if (certificates != null && certificates.length > 0) {
            for (int i = 0 ; i < certificates.length ; ++i) {
                X509Certificate certificate = (X509Certificate) certificates[i];

                // Only the end-entity certificate at index 0 supplies the id, usages, subject,
                // authority key id and validity dates; every certificate, including the first,
                // still gets its own chain object.
                if (i == 0) {
                    keyId = subjectKeyId(certificate);
                    if (certificate.getKeyUsage() != null) {
                        // Without a key-usage extension, all ten flags stay false.
                        keyUsages = keyUsageBits(certificate.getKeyUsage());
                    }
                    subjectName = subjectName(certificate);
                    authorityKeyId = authorityKeyId(certificate);
                    notBefore = certificate.getNotBefore();
                    notAfter = certificate.getNotAfter();
                }

                Asn1Node2 chainObject = buildCertificateObject(label,
                        certificate,
                        false);

                chainObjects.add(chainObject);
            }
        }

        // An empty or missing chain leaves keyId null, so a key entry cannot be written without at
        // least one certificate.
        if (keyId == null) {
            throw new InvalidEncodingException("No certificates are associated with the private key");
        }

        Asn1Node2 commonKeyAttributes = Asn1Builder.build("CommonKeyAttributes", new Object[] {
                keyId,
                keyUsages,
                false,
                null,
                null,
                notBefore,
                notAfter
        });

        Asn1Node2 commonPrivateKeyAttrObject = null;
        // The private-key attributes are written only when the first certificate yields a subject
        // name; otherwise that slot is null.
        if (subjectName != null) {
            commonPrivateKeyAttrObject = Asn1Builder.build("CommonPrivateKeyAttributes",
                    new Object[] {
                            subjectName,
                            null/* userIdentifier ; not used */
                    });
            /* Wrapped in a [0] tag */
            commonPrivateKeyAttrObject = commonPrivateKeyAttrObject.explicitTag(Asn1Builder.contextTag(0));
        }

        keyObject = Asn1Builder.build("PKCS15Object",
                new Object[] {
                        Asn1Builder.build("CommonObjectAttributes",
                                new Object[] {
                                        label,
                                        new boolean[] { true, false },
                                        authorityKeyId,
                                        null,
                                        null
                                }),
                        commonKeyAttributes,
                        commonPrivateKeyAttrObject,
                        keyData
                });

        // The outer tag is the algorithm code, so a key type other than RSA, EC, DH or DSA fails
        // here with NoSuchAlgorithmException.
        keyObject = keyObject.implicitTag(algorithmCode(keyType));
    }

    /**
     * Retrieve the wrapped PrivateKey
     */
    PrivateKey recoverPrivateKey(char[] password) throws IOException,
        InvalidKeyException,
        NoSuchAlgorithmException,
        InvalidKeySpecException {
        // The first certificate of the chain is passed along, or null when the entry has no chain.
        return PrivateKeyReader.forAlgorithm(keyType).readPrivateKey(keyType,
                keyData,
                password,
                getCertificate(),
                settings,
                recipients);
    }

    /**
     * Appends the certificate at the end of a new array one longer, so the chain order is the
     * order of calls; for example, a two-certificate chain becomes three, with the new one at
     * index 2.
     */
    void addCertificate(Certificate cert) {
        if (certificates == null) {
            certificates = new Certificate[0];
        }

        Certificate[] appended = new Certificate[certificates.length + 1];
        System.arraycopy(certificates, 0, appended, 0, certificates.length);
        appended[certificates.length] = cert;
        certificates = appended;
    }

    byte[] getKeyId() {
        return keyId;
    }

    Certificate getCertificate() {
        if (certificates == null
            || certificates.length == 0) {
            return null;
        }

        return certificates[0];
    }

    Certificate[] getCertificates() {
        // Returns a copy of the array, so callers cannot reorder or replace the entry's chain.
        return certificates == null ? null : certificates.clone();
    }

    Asn1Node2 getKeyObject() throws NoSuchAlgorithmException, CertificateEncodingException {
        // A null keyObject means it has not been built yet; after a successful build, later calls
        // reuse it and do not reflect certificates added afterwards.
        if (keyObject == null) {
            buildKeyObject();
        }

        return keyObject;
    }

    List<Asn1Node2> getChainObjects() {
        return chainObjects;
    }
}
