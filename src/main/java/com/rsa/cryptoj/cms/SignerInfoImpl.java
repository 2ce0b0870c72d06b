package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.SignerInfo;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 * SignerInfoImpl Class representing an SignerInfo.
 */
public final class SignerInfoImpl extends SignerInfo {
    /**
     * The AlgorithmParameterSpec for the signature.
     */
    private AlgorithmParameterSpec algorithmParams;

    /**
     * The hash algorithm.
     */
    private String hashAlgorithm;

    /**
     * The Key algorithm.
     */
    private final String keyAlgorithm;

    /**
     * The Signature.
     */
    private byte[] signatureBytes;

    /**
     * The provider.
     */
    private Provider provider;

    /**
     * The PrivateKey of this SignerInfo.
     */
    private final PrivateKey privateKey;

    /**
     * The signature algorithm.
     */
    private final String signatureAlgorithm;

    /**
     * The SignerInfo construction version.
     */
    private final int version;

    /**
     * Encoded SignedAttrs in SignerInfo.
     */
    private final byte[] signedAttrsBytes;

    /**
     * Encoded UnsignedAttrs in SignerInfo.
     */
    private final byte[] unsignedAttrsBytes;

    /**
     * Constructor used for creating a SignerInfo for decoding.
     *
     * @param version            The version of the SignerInfo.
     * @param sid                The CertIdentifier.
     * @param digstAlg           The digest Algorithm.
     * @param signedAttrs        Signed attributes.
     * @param signedAttrsBytes   The encoded signed attributes.
     * @param unsignedAttrsBytes The encoded unsigned attributes.
     * @param signatureAlg       The signature algorithm identifier.
     * @param algorithmParams    AlgorithmParameterSpec for the signature algorithm.
     * @param unsignedAttrs      Unsigned Attributes.
     * @param signatureBytes     The encoded signature value.
     * @throws CMSException If thrown from the super class.
     */
    public SignerInfoImpl(int version, CertIdentifier sid, AlgorithmIdentifier digstAlg, Attribute[] signedAttrs, byte[] signedAttrsBytes,
						  byte[] unsignedAttrsBytes, AlgorithmIdentifier signatureAlg, AlgorithmParameterSpec algorithmParams, Attribute[] unsignedAttrs,
						  byte[] signatureBytes) throws CMSException {
        // Decoding constructor. The encoded attribute bytes are kept so they can be returned
        // exactly as read, and the private key is always null.
        super(sid, signedAttrs, unsignedAttrs);
        this.version = version;
        this.hashAlgorithm = digstAlg.getName();
        this.signatureAlgorithm = signatureAlg.getName();
        // The key algorithm comes from the signature algorithm name, e.g. a name containing
        // "ECDSA" maps to "ECDSA".
        this.keyAlgorithm = mapSignatureAlgorithm(this.signatureAlgorithm);
        this.signedAttrsBytes = signedAttrsBytes;
        this.unsignedAttrsBytes = unsignedAttrsBytes;
        this.algorithmParams = algorithmParams;
        this.privateKey = null;
        this.signatureBytes = signatureBytes;
    }

    /**
     * Constructor to create a SignerInfo for use in a SignedData.
     *
     * @param privateKey      The private key.
     * @param certificate     The signer certificate.
     * @param hashAlgorithm   The hash algorithm to use.
     * @param signedAttrs     Signed attributes.
     * @param unsignedAttrs   Unsigned attributes.
     * @throws CMSException If thrown from other superclasses.
     */
    public SignerInfoImpl(PrivateKey privateKey, X509Certificate certificate, String hashAlgorithm, Attribute[] signedAttrs,
						  Attribute[] unsignedAttrs) throws CMSException {
        // The provider is left null.
        this(privateKey, certificate, hashAlgorithm, signedAttrs, unsignedAttrs, null);
    }

    /**
     * Encoding constructor. The signature algorithm is taken from the certificate, not from the
     * key.
     */
    public SignerInfoImpl(PrivateKey privateKey, X509Certificate certificate,
						  String hashAlgorithm, Attribute[] signedAttrs,
						  Attribute[] unsignedAttrs, Provider provider) throws CMSException {
        super(certificate, signedAttrs, unsignedAttrs);
        // Runs after super, because Java requires super first. A null key fails here, before
        // getAlgorithm is called on it.
        checkArgs(privateKey, hashAlgorithm);
        this.version = 1;
        this.hashAlgorithm = hashAlgorithm;
        this.keyAlgorithm = mapSignatureAlgorithm(privateKey.getAlgorithm());
        // The name is looked up from the certificate's signature algorithm OID together with its
        // parameters.
        byte[] sigAlgParams = certificate.getSigAlgParams();
        String sigAlgName = AlgorithmOids.getAlgorithmName(new AlgorithmOid(certificate.
                getSigAlgOID()), sigAlgParams);
        // An unknown OID gives IllegalArgumentException, not CMSException.
        if (sigAlgName == null) {
            throw new IllegalArgumentException(
                    "Certificate contains unsupported algorithm");
        }
        // When the certificate algorithm is RSA and the hash argument ends in "RSAPSS", the hash
        // argument is used as the full signature algorithm name.
        if (sigAlgName.endsWith("RSA")
                && hashAlgorithm.endsWith("RSAPSS")) {
            sigAlgName = hashAlgorithm;
        }
        this.signatureAlgorithm = sigAlgName;
        // For PSS, the hash is taken from the name's prefix and overrides the argument, e.g. a
        // name starting "SHA384" gives "SHA384". Any other prefix throws IllegalArgumentException
        // with no message.
        if (this.signatureAlgorithm.endsWith("RSAPSS")) {
            if (this.signatureAlgorithm.startsWith("SHA1")) {
                this.hashAlgorithm = "SHA1";
            } else if (this.signatureAlgorithm.startsWith("SHA224")) {
                this.hashAlgorithm = "SHA224";
            } else if (this.signatureAlgorithm.startsWith("SHA256")) {
                this.hashAlgorithm = "SHA256";
            } else if (this.signatureAlgorithm.startsWith("SHA384")) {
                this.hashAlgorithm = "SHA384";
            } else if (this.signatureAlgorithm.startsWith("SHA512")) {
                this.hashAlgorithm = "SHA512";
            } else {
                throw new IllegalArgumentException();
            }
        }
        this.privateKey = privateKey;
        // Encoded attribute bytes exist only for decoded SignerInfos, so their getters return null
        // here.
        this.signedAttrsBytes = null;
        this.unsignedAttrsBytes = null;
        this.provider = provider;
    }

    /**
     * Matching is by case-sensitive substring, and order matters. "RSA" is tested first, and "EC"
     * is tested before "DSA" so that ECDSA names do not map to DSA.
     */
    private static String mapSignatureAlgorithm(final String keyAlgName) throws CMSException {
        if (keyAlgName.indexOf("RSA") != -1) {
            return "RSA";
        } else {
            if (keyAlgName.indexOf("EC") != -1) {
                return "ECDSA";
            } else {
                if (keyAlgName.indexOf("DSA") != -1) {
                    return "DSA";
                } else {
                    throw new CMSException("Unsupported signature algorithm " + keyAlgName);
                }
            }
        }
    }

    /**
     * Checks if all given input args satisfy the parameter constraints.
     *
     * @param privateKey      the private key.
     * @param hashAlgorithm   the hash algorithm to use.
     */
    private void checkArgs(PrivateKey privateKey, String hashAlgorithm) {
        if (privateKey == null || hashAlgorithm == null) {
            throw new IllegalArgumentException("No input argument can be null.");
        }
    }

    /**
     * Gets the Signed Attributes.
     *
     * @return The signed attributes, null if none.
     */
    Attribute[] getSignedAttrs() {
        // Returns null when there are no signed attributes.
        if (this.signedAttributes == null) {
            return null;
        }
        return getSignedAttributes();
    }

    /**
     * Get the identifier of the certificate related to this SignerInfo.
     *
     * @return The certificate identifier.
     */
    public CertIdentifier getIssuerName() {
        return this.signerIdentifier;
    }

    /**
     * Get the version of the SignerInfo.
     *
     * @return The version.
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Gets the PrivateKey of this SignerInfo.
     *
     * @return The PrivateKey.
     */
    public PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    /**
     * Gets the hash Algorithm.
     *
     * @return The Algorithm.
     */
    public String getHashAlgorithm() {
        return this.hashAlgorithm;
    }

    /**
     * Get the Key Algorithm Name.
     *
     * @return The name of the algorithm.
     */
    public String getKeyAlgorithm() {
        return this.keyAlgorithm;
    }

    /**
     * Get the Signature Algorithm.
     *
     * @return The Algorithm.
     */
    public String getSignatureAlgorithm() {
        return this.signatureAlgorithm;
    }

    /**
     * Get the SignedAttrs, exactly as they were decoded.
     *
     * @return If none was set, then null is returned.
     */
    public byte[] getSignedAttrsBytes() {
        return this.signedAttrsBytes;
    }

    /**
     * Get the UnsignedAttrs, exactly as they were decoded.
     *
     * @return If none was set, then null is returned.
     */
    public byte[] getUnsignedAttrsBytes() {
        return this.unsignedAttrsBytes;
    }

    /**
     * Get the Signature.
     *
     * @return The Signature.
     */
    public byte[] getSignature() {
        return this.signatureBytes;
    }

    /**
     * Get the AlgorithmParameterSpec for the Signature.
     *
     * @return The AlgorithmParameterSpec or null if none set.
     */
    public AlgorithmParameterSpec getAlgorithmParams() {
        return this.algorithmParams;
    }

    /**
     * Get the provider.
     *
     * @return The provider set by the application.
     */
    public Provider getProvider() {
        return this.provider;
    }

    /**
     * Get a String representation of this SignerInfoImpl.
     *
     * @return The String.
     */
    @Override
    public String toString() {
        return "SignerInfo: " + getIssuerName() + ";  " + this.keyAlgorithm + " and " + this.hashAlgorithm;
    }
}
