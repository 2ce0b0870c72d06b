/*
 * Represents a CRMF certificate request message. It can be built from a parameter spec, which
 * encodes it and, when asked, adds a signature or password-based MAC proof of possession, or it
 * can be parsed back from its DER bytes. Each path picks one PopValidator that matches the
 * proof-of-possession form, and validateRequest later hands off to it, so encodeRequest or decode
 * must have set the validator before any validation call. The building path runs
 * autoGenSerialNumber, setRandom and then encodeRequest; the parsing path keeps the raw bytes,
 * pulls out the inner content and walks the CertReqMsg children. The encoded bytes drive equals,
 * hashCode and getEncoded.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.CertRequest;
import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;
import com.rsa.jsafe.cert.ValidationFailedException;
import com.rsa.jsafe.cert.crmf.CRMFParameterSpec;
import com.rsa.jsafe.cert.crmf.CRMFProofGenerationParams;
import com.rsa.jsafe.cert.crmf.CertTemplateSpec;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.POPEncryptedKey;
import com.rsa.jsafe.cert.crmf.POPEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec;
import com.rsa.jsafe.cert.crmf.POPPrivateKeySpec.KeyType;
import com.rsa.jsafe.cert.crmf.POPRAVerifiedSpec;
import com.rsa.jsafe.cert.crmf.POPSigningKeySpec;
import com.rsa.jsafe.cert.crmf.POPSubsequentMessage;
import com.rsa.jsafe.cert.crmf.ProofOfPossessionSpec;
import com.rsa.jsafe.cert.crmf.RegInfoSpec;
import com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams;
import com.rsa.jsafe.cert.crmf.ValidateSignKeyParams;
import com.rsa.jsafe.provider.SensitiveData;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class CRMFCertRequest implements CertRequest {

    /**
     * Number of random salt bytes made by generateMacSalt when a MAC-based signing proof is built
     * without a salt of its own.
     */
    private final static int SALT_LENGTH = 20;

    private static final String SIGN_ERROR_MESSAGE = "Error signing request.";

    /**
     * Context tags that select the key-agreement and encipherment arms of the ProofOfPossession
     * choice; buildProofOfPossession picks one from the POPPrivateKeySpec key type, and parsePop
     * maps outer tags 2 and 3 back to ENCIPHERMENT and KEY_AGREEMENT.
     */
    private final static int KEY_AGREEMENT_TAG = Asn1Builder.contextTag(3);
    private final static int ENCIPHERMENT_TAG = Asn1Builder.contextTag(2);

    /**
     * Taken from the proof generation params; stays null when the request was parsed or built
     * without params, in which case sign passes null to initSign and generateMacSalt falls back to
     * the context's SecureRandom.
     */
    private SecureRandom random;
    /**
     * Raw value of the template's public key field, captured only while parsing;
     * SignedPopValidator compares it with the key bytes covered by the MAC, and built requests
     * leave it null, which skips that comparison.
     */
    private byte[] subjectPublicKeyInfo;
    /**
     * Chosen from the proof-of-possession type during encode or decode; validateRequest forwards
     * both of its forms to this object without checking it for null.
     */
    private PopValidator validator;

    private final FipsContextState context;
    private BigInteger certReqId;
    private CertTemplateSpec certTemplate;
    private RegInfoSpec regInfo;
    private ControlsSpec controls;
    private ProofOfPossessionSpec pop;

    /**
     * Whole encoded CertReqMsg; decode parses it, and getEncoded, equals and hashCode all work on
     * it.
     */
    private byte[] encodedRequest;
    /**
     * Content read by readContent after the outer header is skipped, set only by the parsing
     * constructor; parseSigningKeyPop uses it as the signed data when a POPOSigningKey has no
     * POPOSigningKeyInput.
     */
    private byte[] signedData;
    
    /**
     * Two entry points that mirror validateRequest: the no-argument form for proofs that can be
     * checked from the request alone, and the parameterized form for proofs that need a shared
     * secret or a decryption key.
     */
    interface PopValidator {
        void validate() throws InsufficientValidationInfoException, InvalidAlgorithmParameterException;

        void validate(ValidateParameters params) throws InsufficientValidationInfoException;
    }

    /**
     * A PopValidator specifically for an EnvelopedData ProofOfPossession.
     */
    static class EnvelopedDataValidator implements PopValidator {
        @Override
        public void validate() {
            // Both forms throw an unchecked exception rather than
            // InsufficientValidationInfoException, so callers that only catch the checked
            // validation exceptions will not catch this one.
            throw new UnsupportedOperationException(
                "Validation of keys contained in EnvelopedData is not currently supported.");
        }

        @Override
        public void validate(ValidateParameters params) {
            throw new UnsupportedOperationException(
                "Validation of keys contained in EnvelopedData is not currently supported.");
        }
    }

    /**
     * A PopValidator specifically for a legacy encrypted ProofOfPossession.
     */
    static class EncryptedKeyValidator implements PopValidator {
        /**
         * Filled from child 2 of the EncryptedValue by parseLegacyPop; validate decrypts it with
         * the caller's private key to recover the raw symmetric key bytes.
         */
        byte[] encryptedValue; // the symmetric key entry

        /**
         * Filled from child 5 of the EncryptedValue; the recovered symmetric key decrypts it into
         * the PKCS#8 encoding of the private key.
         */
        byte[] encryptedData;

        /**
         * Name resolved from child 3 of the EncryptedValue; validate creates the cipher that
         * unwraps encryptedValue under this name, and a null value makes validate fail with
         * NoSuchAlgorithmException.
         */
        String macAlgorithm;

        /**
         * Parameters derived from the symmetric AlgorithmIdentifier in child 1; when non-null they
         * are passed to the symmetric cipher's init.
         */
        AlgorithmParameterSpec macParams;

        /**
         * Stays null when AlgorithmNames2 has no entry for the algorithm; a one-element array
         * keeps the cipher's default mode and padding.
         */
        String[] symmetricAlgorithm; // 0 is name, 1 is mode, 2 is padding
        final CRMFCertRequest owner;
        /**
         * Decides which pairing test checkEncipherment runs on the recovered private key.
         */
        final KeyType keyType;

        EncryptedKeyValidator(CRMFCertRequest owner, final KeyType keyType) {
            this.owner = owner;
            this.keyType = keyType;
        }

        /**
         * Proves the recovered private key pairs with the subject public key. For RSA encipherment
         * keys it does an encrypt/decrypt round trip on a probe; for EC keys it does a sign/verify
         * round trip; for DH key-agreement keys it recomputes the public value from the private
         * exponent. Any other public key type under the ENCIPHERMENT or KEY_AGREEMENT branch
         * raises InvalidKeyException.
         */
        private void checkEncipherment(PublicKey publicKey, PrivateKey privateKey) throws ValidationFailedException,
                InvalidKeyException, NoSuchAlgorithmException, SignatureException, BadPaddingException,
                IllegalBlockSizeException {

            if (keyType == KeyType.ENCIPHERMENT) {
                if (publicKey instanceof RSAPublicKey) {
                    // The probe's contents do not matter; only byte equality after encrypting with
                    // the public key and decrypting with the private key is checked.
                    byte[] original = new byte[20];
                    AbstractRsaCipher gf = (AbstractRsaCipher) ServiceFactories.newCipher("RSA", owner.context,
                        ProviderServices.allServices);
                    gf.engineInit(Cipher.ENCRYPT_MODE, publicKey, owner.random);
                    byte[] encrypted = gf.engineDoFinal(original, 0, original.length);
                    gf.engineInit(Cipher.DECRYPT_MODE, privateKey, owner.random);
                    byte[] decrypted = gf.engineDoFinal(encrypted, 0, encrypted.length);
                    if (!Arrays.equals(original, decrypted)) {
                        throw new InvalidKeyException(
                            "Decrypted key was not a valid private key for the subject public key.");
                    }
                } else if (publicKey instanceof ECPublicKey) {
                    verifySignature(publicKey, privateKey, "SHA1WithECDSA");
                } else {
                    throw new InvalidKeyException("Unsupported encipherment key.");
                }
            } else if (keyType == KeyType.KEY_AGREEMENT) {
                if (publicKey instanceof DHPublicKey) {
                    DHPublicKey pub = (DHPublicKey) publicKey;
                    BigInteger g = pub.getParams().getG();
                    BigInteger p = pub.getParams().getP();
                    DHPrivateKey priv = (DHPrivateKey) privateKey;
                    // The public value must equal g^x mod p; for example, with p = 23, g = 5 and x
                    // = 6, 5^6 mod 23 = 8, so a matching public key has y = 8.
                    BigInteger msg = g.modPow(priv.getX(), p);
                    if (!msg.equals(pub.getY())) {
                        throw new ValidationFailedException(
                            "Decrypted key was not a valid private key for the subject public key.");
                    }
                } else if (publicKey instanceof ECPublicKey) {
                    verifySignature(publicKey, privateKey, "SHA1WithECDSA");
                } else {
                    throw new InvalidKeyException("Unsupported key agreement key.");
                }
            }
        }

        /**
         * Signs a 20-byte probe with the private key, then re-initializes the same instance to
         * verify with the public key over the same bytes; a false result becomes
         * ValidationFailedException.
         */
        private void verifySignature(PublicKey publicKey, PrivateKey privateKey, final String alg)
                throws ValidationFailedException, InvalidKeyException, NoSuchAlgorithmException, SignatureException {
            byte[] bytes = new byte[20];
            JsafeSignature sig = ServiceFactories.newSignature(alg, owner.context, ProviderServices.allServices);
            sig.engineInitSign(privateKey, owner.random);
            sig.engineUpdate(bytes, 0, bytes.length);
            byte[] signed = sig.engineSign();
            sig.engineInitVerify(publicKey);
            sig.engineUpdate(bytes, 0, bytes.length);
            if (!sig.engineVerify(signed)) {
                throw new ValidationFailedException(
                    "Decrypted key was not a valid private key for the subject public key.");
            }
        }

        /**
         * Unwrapping the key needs the recipient's private key, which only
         * ValidateEncryptedKeyParams supplies, so the parameterless form always refuses.
         */
        @Override
        public void validate() throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(
                "Validation parameters were expected (com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams)");
        }

        /**
         * Checks run in order: parameter type, presence of a public key, resolved algorithm names,
         * then the encrypted key. After that, the cipher named by macAlgorithm unwraps
         * encryptedValue into symmetric key bytes, the symmetric cipher turns encryptedData into
         * PKCS#8 bytes, a key factory for the subject key's algorithm rebuilds the private key,
         * and checkEncipherment proves it pairs with the public key.
         */
        @Override
        public void validate(ValidateParameters params) {
            // The outer catch rethrows through sneakyThrow, so checked exceptions this override
            // does not declare, such as NoSuchAlgorithmException and
            // InvalidAlgorithmParameterException, still reach the caller with their own type.
            try {
                if (!(params instanceof ValidateEncryptedKeyParams)) {
                    throw new InvalidAlgorithmParameterException(
                        "Expected com.rsa.jsafe.cert.crmf.ValidateEncryptedKeyParams");
                }

                if (owner.getSubjectPublicKey() == null) {
                    throw new InsufficientValidationInfoException(
                        "Proof-of-possession could not be validated: "
                            + "request did not contain a public key");
                }

                if (macAlgorithm == null) {
                    throw new NoSuchAlgorithmException("Asymmetric algorithm specified in "
                        + "request POP not supported for CRMF.");
                }

                if (symmetricAlgorithm == null) {
                    throw new NoSuchAlgorithmException("Symmetric algorithm specified in request " + "POP not supported for CRMF.");
                }

                if (encryptedValue == null) {
                    throw new ValidationFailedException("Encrypted symmetric key was absent from the request POP.");
                }

                PrivateKey privKey = ((ValidateEncryptedKeyParams) params).getDecryptKey();

                try {
                    AbstractRsaCipher cipher = (AbstractRsaCipher) ServiceFactories.newCipher(macAlgorithm,
                        owner.context, ProviderServices.allServices);
                    cipher.engineInit(Cipher.DECRYPT_MODE, privKey, null);
                    byte[] decrypted = cipher.engineDoFinal(encryptedValue, 0, encryptedValue.length);
                    SecretKey key = new SecretKeySpec(decrypted, symmetricAlgorithm[0]);
                    BaseCipher ciph = (BaseCipher) ServiceFactories.newCipher(symmetricAlgorithm[0], owner.context,
                        ProviderServices.allServices);

                    // When the entry lists more than a name, indexes 1 and 2 are both read, so
                    // such an entry must hold name, mode and padding.
                    if (symmetricAlgorithm.length > 1) {
                        ciph.engineSetMode(symmetricAlgorithm[1]);
                        ciph.engineSetPadding(symmetricAlgorithm[2]);
                    }

                    // Without AlgorithmIdentifier parameters the cipher is initialized from the
                    // key alone.
                    if (macParams != null) {
                        ciph.engineInit(Cipher.DECRYPT_MODE, key, macParams, null);
                    } else {
                        ciph.engineInit(Cipher.DECRYPT_MODE, key, null);
                    }
                    decrypted = ciph.engineDoFinal(encryptedData, 0, encryptedData.length);
                    PrivateKey decryptKey;
                    // The key factory follows the subject public key's algorithm, so decrypted
                    // bytes for a different key family fail as InvalidKeySpecException and are
                    // reported as an invalid private key.
                    decryptKey = ServiceFactories.newKeyFactory(owner.getSubjectPublicKey().getAlgorithm(),
                        owner.context, ProviderServices.allServices, null).engineGeneratePrivate(
                        new PKCS8EncodedKeySpec(decrypted));
                    checkEncipherment(owner.getSubjectPublicKey(), decryptKey);
                } catch (NoSuchAlgorithmException ex) {
                    throw ex;
                } catch (ValidationFailedException ex) {
                    throw ex;
                } catch (InvalidKeySpecException ex) {
                    throw new ValidationFailedException("Decrypted value was not a valid private key", ex);
                } catch (GeneralSecurityException ex) {
                    throw new ValidationFailedException("Encrypted key could not be validated.", ex);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }

    /**
     * A Validator for the subsequentMessage POP.
     */
    static class SubsequentMessageValidator implements PopValidator {
        @Override
        public void validate() throws InsufficientValidationInfoException {
            // The proof arrives in a later message, so both forms can only report that validity is
            // unknown, as a checked exception.
            throw new InsufficientValidationInfoException(
                "Validity Unknown: unable to validate request with POPOPrivKey using"
                + "the subsequentMessage indicator.");
        }

        @Override
        public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
            throw new InsufficientValidationInfoException(
                "Validity Unknown: unable to validate request with POPOPrivKey using"
                + "the subsequentMessage indicator.");
        }
    }

    /**
     * A Validator for request's with an RA-Verified POP.
     */
    static class RaVerifiedValidator implements PopValidator {
        @Override
        public void validate() throws InsufficientValidationInfoException {
            // Possession was vouched for by a registration authority, and nothing in the request
            // lets this side check it.
            throw new InsufficientValidationInfoException(
                "Validity Unknown: request contains RA-Verified Proof-Of-Possession.");
        }

        @Override
        public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
            throw new InsufficientValidationInfoException(
                "Validity Unknown: request contains RA-Verified Proof-Of-Possession.");
        }
    }

    /**
     * A Validator for requests without a POP.
     */
    static class NoPopValidator implements PopValidator {
        @Override
        public void validate() throws InsufficientValidationInfoException {
            // Both forms report unknown validity because the request carries no proof element at
            // all.
            throw new InsufficientValidationInfoException(
                "Validity Unknown: request does not contain a Proof-Of-Possession.");
        }

        @Override
        public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
            throw new InsufficientValidationInfoException(
                "Validity Unknown: request does not contain a Proof-Of-Possession.");
        }
    }

    /**
     * A Validator for the various forms of a Signed POP. The request is signed by the corresponding private key for the
     * public key in the request(proof that the requester knows the private key). The request may also be MAC-ed with a
     * shared secret.
     */
    static class SignedPopValidator implements PopValidator {
        /**
         * Bytes the signature covers: the encoded CertRequest or the encoded POPOSigningKeyInput
         * when built; when parsed, either the owner's signedData or the content of the tagged
         * POPOSigningKeyInput.
         */
        byte[] signedData;
        byte[] signature;
        String signatureAlgorithm;
        String macAlgorithm;
        /**
         * Set when POPOSigningKeyInput carries a PKMACValue instead of a sender name; the
         * no-argument validate then refuses, because the MAC needs the shared secret from
         * ValidateSignKeyParams.
         */
        boolean usesMac;
        /**
         * Encoded public key that the MAC was computed over; validate compares it with
         * owner.subjectPublicKeyInfo when that is present.
         */
        byte[] macSubjectInfo;
        byte[] macValue;
        /**
         * Stays 0, with macSalt empty, when a parsed MAC algorithm is not PBM.
         */
        int macIterations;
        byte[] macSalt;
        final CRMFCertRequest owner;

        SignedPopValidator(CRMFCertRequest owner) {
            this.owner = owner;
        }

        /**
         * Verifies signature over signedData with the template's public key under
         * signatureAlgorithm. Provider failures are wrapped in ValidationFailedException, while
         * NoSuchAlgorithmException passes through unchanged; sneakyThrow lets the checked
         * exceptions escape a method that declares none.
         */
        private void verifySignature() {
            try {
                if (signatureAlgorithm == null) {
                    throw new NoSuchAlgorithmException("Signature algorithm not supported.");
                }

                PublicKey key = owner.getSubjectPublicKey();
                if (key == null) {
                    throw new InsufficientValidationInfoException(
                        "Proof-of-possession could not be validated: " + "request did not contain a public key");
                }

                try {
                    JsafeSignature sig = ServiceFactories.newSignature(signatureAlgorithm, owner.context,
                        ProviderServices.allServices);
                    sig.engineInitVerify(key);
                    sig.engineUpdate(signedData, 0, signedData.length);
                    if (!sig.engineVerify(signature)) {
                        throw new SignatureException("Signature verification failed.");
                    }
                } catch (NoSuchAlgorithmException ex) {
                    throw ex;
                } catch (GeneralSecurityException ex) {
                    throw new ValidationFailedException("Proof-of-possession could not be validated.", ex);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        @Override
        public void validate() throws InvalidAlgorithmParameterException {
            // A request carrying a MAC cannot be fully checked without the shared secret, so this
            // form rejects it before doing any signature work.
            if (usesMac) {
                throw new InvalidAlgorithmParameterException(
                    "Expected ValidateSignKeyParams to perform MAC. Use alternate validate method.");
            }

            verifySignature();
        }

        /**
         * The signature is verified first and the MAC second. Because verifySignature runs before
         * the usesMac test, a request without a MAC that is given parameters still has its
         * signature checked, and only then fails with InvalidAlgorithmParameterException.
         */
        @Override
        public void validate(ValidateParameters params) {
            try {
                if (!(params instanceof ValidateSignKeyParams)) {
                    throw new InvalidAlgorithmParameterException("Expected com.rsa.jsafe.cert.crmf.CRMFValidatePOPSignKeyParams.");
                }
                verifySignature();

                ValidateSignKeyParams macParams = (ValidateSignKeyParams) params;

                if (!usesMac) {
                    throw new InvalidAlgorithmParameterException(
                        "Request does not contain MAC for validation: validate "
                        + "parameters were not required. Use alternate method.");
                }

                if (macAlgorithm == null) {
                    throw new NoSuchAlgorithmException("Mac algorithm not supported.");
                }

                // Only parsed requests capture the template's key bytes, so for a request built in
                // memory this cross-check is skipped.
                if (owner.subjectPublicKeyInfo != null) {
                    // Skip the first byte of each encoding, where the two tags differ.
                    if (!ArrayUtil.rangeEquals(owner.subjectPublicKeyInfo, 1, owner.subjectPublicKeyInfo.length - 1, macSubjectInfo,
                        1, macSubjectInfo.length - 1)) {
                        throw new ValidationFailedException("SubjectPublicKeyInfo in POPOSigningKeyInput did not match "
                            + "SubjectPublicKeyInfo in the CertTemplate.");
                    }
                }

                SecretKey key = null;

                try {
                    // Salt and iteration count from the PBM parameters feed the MAC, while the
                    // shared secret becomes the key through the secret key factory of the same
                    // algorithm name.
                    PBEParameterSpec params2 = new PBEParameterSpec(macSalt, macIterations);
                    PBEKeySpec spec = new PBEKeySpec(macParams.getSharedSecret());
                    key = ServiceFactories.newSecretKeyFactory(macAlgorithm, owner.context, ProviderServices.allServices, null)
                            .engineGenerateSecret(spec);
                    HmacMacs mac = ServiceFactories.newMac(macAlgorithm, owner.context, ProviderServices.allServices);
                    mac.engineInit(key, params2);
                    mac.engineUpdate(macSubjectInfo, 0, macSubjectInfo.length);
                    byte[] value = mac.engineDoFinal();
                    // MessageDigest.isEqual compares the whole arrays instead of stopping at the
                    // first differing byte.
                    if (!java.security.MessageDigest.isEqual(macValue, value)) {
                        throw new ValidationFailedException("MAC verify failed.");
                    }
                } catch (NoSuchAlgorithmException ex) {
                    throw ex;
                } catch (GeneralSecurityException ex) {
                    throw new ValidationFailedException("Error while computing MAC", ex);
                } finally {
                    // The derived key is cleared even when MAC computation or comparison throws.
                    SensitiveData.clear(key);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }
    }

    /**
     * Construct a CRMFCertRequest from a CRMFParameterSpec and optional CRMFProofGenerationParams.
     *
     * @param context
     *            the context used to look up cryptographic services.
     * @param spec
     *            a CRMFParameterSpec containing certificate request information.
     * @param params
     *            a CRMFProofGenerationParams containing information for generating the POPO (Proof-of-possession) of
     *            the private key associated with the public key in the certificate. May be null.
     */
    public CRMFCertRequest(final FipsContextState context, final CRMFParameterSpec spec,
            final CRMFProofGenerationParams params) throws CertRequestException {
        this.context = context;

        certReqId = spec.getCertReqId();
        certTemplate = spec.getCertTemplate();
        regInfo = spec.getRegInfo();
        controls = spec.getControls();
        pop = spec.getPOP();

        // autoGenSerialNumber must run before encodeRequest so the subject with the serial number
        // is what gets encoded and signed; setRandom must also come first, because signing and
        // salt generation read the random field.
        autoGenSerialNumber();
        setRandom(params);
        encodeRequest(params);
    }

    /**
     * Construct a CRMFCertRequest from its encoded form.
     *
     * @param context
     *            the context used to look up cryptographic services.
     * @param encoded
     *            contains the encoded form of the CRMFCertRequest.
     *
     * @throws CertRequestException
     *             if the content of the ByteBuffer cannot be parsed.
     */
    public CRMFCertRequest(final FipsContextState context, final ByteBuffer encoded) throws CertRequestException {
        this.context = context;
        // Keeps the whole outer encoding for getEncoded and equals; resetting the position then lets
        // the header be re-read for the signed part.
        final int start = encoded.position();
        encodedRequest = new byte[encoded.remaining()];
        encoded.get(encodedRequest);
        ((Buffer) encoded).position(start);

        // The buffer was reset to its start, so skipHeader and readContent read from the beginning
        // of the same bytes that encodedRequest holds. signedData must be set before decode,
        // because parseSigningKeyPop reads it; any ASN.1 error here or in decode becomes
        // CertRequestException.
        try {
            Asn1Builder.skipHeader(encoded);
            ByteBuffer signed = Asn1Builder.readContent(encoded);
            signedData = new byte[signed.remaining()];
            signed.get(signedData);
            decode();
        } catch (Asn1Exception ex) {
            throw new CertRequestException("Could not decode request.", ex);
        }
    }

    /**
     * Wraps the caller-supplied EnvelopedData bytes as POPOPrivKey choice [4] inside the key-type
     * tag; the validator chosen here cannot check keys carried this way.
     */
    private Asn1Node2 buildEncryptedKeyPop(final int tag) {
        validator = new EnvelopedDataValidator();

        return Asn1Builder.node(
            "ProofOfPossession",
            Asn1Builder.node(
                "POPOPrivKey",
                Asn1Builder.fromBytes("EnvelopedData", ((POPEncryptedKey) pop).getEncodedEnvelopedKey(), 0)
                    .withImplicitTag(Asn1Builder.contextTag(4)))
                .withExplicitTag(tag));
    }

    /**
     * Dispatches on the proof spec type and, as a side effect, installs the matching validator. A
     * null spec yields no proof element, and RA-verified yields an implicitly tagged NULL; both
     * are handled before the public key test, because they need no key. All other forms need the
     * template's public key. A POPPrivateKeySpec subtype outside the three handled ones falls
     * through to the final exception.
     */
    private Asn1Node2 buildProofOfPossession(final Asn1Node2 ri, final CRMFProofGenerationParams params)
            throws CertRequestException {
        if (pop == null) {
            validator = new NoPopValidator();
            return null;
        }

        if (pop instanceof POPRAVerifiedSpec) {
            validator = new RaVerifiedValidator();
            return (new Asn1NullParameters()).withImplicitTag(Asn1Builder.contextTag(0));
        }

        if (certTemplate.getPublicKey() == null) {
            throw new CertRequestException(
                "Cannot create a Proof of Possession for an unspecified " + "public key.");
        }

        if (pop instanceof POPSigningKeySpec) {
            return buildSigningKeyPopInput(ri, params);
        }

        if (pop instanceof POPPrivateKeySpec) {
            // Any key type other than ENCIPHERMENT gets the key-agreement tag.
            final int tag = ((POPPrivateKeySpec) pop).getKeyType() == KeyType.ENCIPHERMENT
                ? ENCIPHERMENT_TAG : KEY_AGREEMENT_TAG;

            if (pop instanceof POPEncryptedKey) {
                return buildEncryptedKeyPop(tag);
            }

            if (pop instanceof POPEncryptedKeyLegacy) {
                return buildLegacyPop(tag);
            }

            if (pop instanceof POPSubsequentMessage) {
                return buildSubsequentPop(tag);
            }
        }

        throw new CertRequestException("Invalid Proof of Possession Spec.");
    }

    /**
     * Builds POPOSigningKey under context tag [1] from the optional input (null when the signature
     * covers the CertRequest), an AlgorithmIdentifier looked up by signature name with NULL
     * parameters, and the signature bytes.
     */
    private Asn1Node2 buildSigningKeyPop(Asn1Node2 popInput, final String sigAlg, final byte[] sig) {
        return Asn1Builder.node(
            "POPOSigningKey",
            new Object[] {
                popInput,
                new Object[] {AlgorithmOids.lookup(sigAlg).encode(), new Asn1NullParameters()},
                sig})
            .withImplicitTag(Asn1Builder.contextTag(1));
    }

    /**
     * A missing controls element leaves controls as it was; in the parsing path that means null.
     */
    private void parseControls(Asn1Node2 node) throws CertRequestException {
        if (node == null) {
            return;
        }

        controls = CrmfCodec.parseControls(node, context);
    }

    /**
     * Reads the inner POPOPrivKey choice tag. Tags 2 and 3 are rejected; tag 4 carries
     * EnvelopedData, tag 1 an integer naming the subsequent-message type, and tag 0 a BIT STRING
     * that holds an EncryptedValue. Any other tag returns early and leaves both pop and validator
     * untouched.
     */
    private void parsePopPrivateKey(final Asn1Node2 pop, KeyType type) throws CertRequestException {
        ProofOfPossessionSpec popSpec;
        int tag = Asn1Builder.typeOf(pop.getIdentifier().getInnerTagClass());

        if (tag == 2 || tag == 3) {
            throw new CertRequestException("Unsupported Pop type for key agreement keys.");
        }

        if (tag == 4) {
            // Re-tagged as universal 16 (SEQUENCE) so the stored bytes are a standalone
            // EnvelopedData encoding rather than the context-tagged form.
            final Asn1Node2 envelopedData = pop.withExplicitTag(-1).withImplicitTag(16);
            validator = new EnvelopedDataValidator();
            popSpec = new POPEncryptedKey(type, Asn1Builder.encode(envelopedData));
        } else if (tag == 1) {
            // 0 means ENCRYPTED_CERT and 1 means CHALLENGE_RESPONSE, the reverse of the mapping in
            // buildSubsequentPop; any other value is rejected.
            int value = ((Asn1Integer) pop).intValue();
            POPSubsequentMessage.MessageType msgType;
            if (value == 0) {
                msgType = POPSubsequentMessage.MessageType.ENCRYPTED_CERT;
            } else if (value == 1) {
                msgType = POPSubsequentMessage.MessageType.CHALLENGE_RESPONSE;
            } else {
                throw new CertRequestException("Invalid POPOPrivKey SubsequentMessage identifier.");
            }

            validator = new SubsequentMessageValidator();
            popSpec = new POPSubsequentMessage(type, msgType);
        } else if (tag == 0) {
            // The BIT STRING content is itself a DER EncryptedValue, so it is re-parsed, and
            // parseLegacyPop sets both pop and validator itself, which is why this branch returns
            // early.
            parseLegacyPop(Asn1Builder.fromBytes("EncryptedValue", ((Asn1BitString) pop).getValue(), 0), type);
            return;
        } else {
            return;
        }

        this.pop = popSpec;
    }

    /**
     * Without params, random stays null and the null fallbacks in sign and generateMacSalt apply.
     */
    private void setRandom(final CRMFProofGenerationParams params) {
        if (params != null) {
            this.random = params.getRandom();
        }
    }

    /**
     * Signs data with the given key through the service factory. A null random is passed straight
     * to initSign; each of the three checked failures becomes CertRequestException with the same
     * message and the original cause.
     */
    private byte[] sign(String algorithm, PrivateKey privKey, byte[] data) throws CertRequestException {
        try {
            Signature sig = ServiceFactories
                .newSignature(algorithm, context, ProviderServices.allServices);
            sig.initSign(privKey, random);
            sig.update(data);
            return sig.sign();
        } catch (NoSuchAlgorithmException e) {
            throw new CertRequestException(SIGN_ERROR_MESSAGE, e);
        } catch (SignatureException e) {
            throw new CertRequestException(SIGN_ERROR_MESSAGE, e);
        } catch (InvalidKeyException e) {
            throw new CertRequestException(SIGN_ERROR_MESSAGE, e);
        }
    }

    /**
     * Computes a password-based MAC: the secret key factory turns the shared secret into a key,
     * and the salt and iteration count go in as PBE parameters. The finally block clears the key
     * and zeroizes the MAC on success and failure alike; the null check covers a failure before
     * the MAC was created.
     */
    private byte[] computeMac(String macAlg, char[] secret, byte[] data, byte[] salt, int iterations)
            throws CertRequestException {
        SecretKey key = null;
        HmacMacs mac = null;

        try {
            PBEParameterSpec params = new PBEParameterSpec(salt, iterations);
            mac = ServiceFactories.newMac(macAlg, context, ProviderServices.allServices);
            PBEKeySpec spec = new PBEKeySpec(secret);
            key = ServiceFactories.newSecretKeyFactory(macAlg, context, ProviderServices.allServices, null).engineGenerateSecret(spec);
            mac.engineInit(key, params);
            mac.engineUpdate(data, 0, data.length);
            return mac.engineDoFinal();
        } catch (NoSuchAlgorithmException ex) {
            throw new CertRequestException("Invalid Mac Algorithm", ex);
        } catch (Exception ex) {
            throw new CertRequestException("Error performing Mac: ", ex);
        } finally {
            SensitiveData.clear(key);
            if (mac != null) {
                mac.zeroize();
            }
        }
    }

    /**
     * Encodes the EncryptedValue and then parses it back through parseLegacyPop, which installs a
     * validator filled from the encoding, replacing the one set here, and resets pop from the
     * decoded key. A built request is therefore validated from the same fields as a parsed one.
     */
    private Asn1Node2 buildLegacyPop(final int tag) {
        validator = new EncryptedKeyValidator(this, ((POPPrivateKeySpec) pop).getKeyType());

        Asn1Node2 asn = CrmfCodec.encodeEncryptedKey(((POPEncryptedKeyLegacy) pop).getEncryptedKey());
        parseLegacyPop(asn, ((POPEncryptedKeyLegacy) pop).getKeyType());

        // The DER of the EncryptedValue travels as BIT STRING content under POPOPrivKey choice
        // [0], which is the form parsePopPrivateKey unwraps for tag 0.
        Asn1BitString wrapped = new Asn1BitString(BitStringType.FALSE_VALUE, 0, Asn1Builder.encode(asn));
                
        return Asn1Builder.node(
            "ProofOfPossession",
            Asn1Builder.node(
                "POPOPrivKey",
                wrapped.withImplicitTag(Asn1Builder.contextTag(0)))
                .withExplicitTag(tag));
    }

    /**
     * Builds a signature proof in one of three ways. With a template subject, it signs the encoded
     * CertRequest and emits no input. Without a subject but with a sender, it signs a
     * POPOSigningKeyInput holding [0] sender name and the public key. Otherwise it signs an input
     * holding a PKMACValue computed with the shared secret. Every case needs params, for the
     * private key.
     */
    private Asn1Node2 buildSigningKeyPopInput(Asn1Node2 req, final CRMFProofGenerationParams params)
            throws CertRequestException {
        Asn1Node2 popInput = null;

        if (params == null) {
            throw new CertRequestException(
                "The corresponding PrivateKey for the requested key is required " + "to create the Proof of Possession.");
        }

        SignedPopValidator value = new SignedPopValidator(this);

        final POPSigningKeySpec popSpec = (POPSigningKeySpec) pop;
        byte[] toSign = null;

        if (certTemplate.getSubject() != null) {
            toSign = Asn1Builder.encode(req);
        } else {
            if (popSpec.getSender() != null) {
                popInput = Asn1Builder.node(
                    "POPOSigningKeyInput",
                    new Object[] {
                        Asn1Builder.node(
                            "RequestorName",
                            new Object[] {Asn1Builder.fromBytes("GeneralName", popSpec.getSender().getEncoded(), 0)})
                            .withImplicitTag(Asn1Builder.contextTag(0)),
                        Asn1Builder.fromBytes("SubjectPublicKeyInfo", certTemplate.getPublicKey()
                            .getEncoded(), 0)})
                    .withImplicitTag(Asn1Builder.contextTag(0));
                
                toSign = Asn1Builder.encode(popInput);
            } else {
                char[] pass = params.getSharedSecret();

                if (pass == null) {
                    throw new CertRequestException("Requests with unspecified Subject require shared "
                        + "secret for Proof of Possession");
                }
                
                // Only this PBM algorithm is accepted, compared without regard to case, because
                // the PKMACValue below hard-codes SHA-1 and HMAC-SHA1 identifiers.
                if (!popSpec.getMacAlg().equalsIgnoreCase("PBMHmacSHA1")) {
                    throw new CertRequestException("Unsupported MAC algorithm selected in CRMFPopSigningKeySpec");
                }

                byte[] salt = popSpec.getMacSalt();

                // A generated salt is written into a fresh POPSigningKeySpec so getParameters
                // reports the salt that was actually used.
                if (salt == null) {
                    salt = generateMacSalt();
                    pop = new POPSigningKeySpec(popSpec.getSigningAlgorithm(), "PBMHmacSHA1", salt,
                        popSpec.getMacIterationCount());
                }

                // The MAC covers the encoded public key, and the same bytes are stored in
                // macSubjectInfo so the validator recomputes over identical input.
                byte[] mac = computeMac(popSpec.getMacAlg(), pass, certTemplate.getPublicKey().getEncoded(),
                    salt, popSpec.getMacIterationCount());

                value.usesMac = true;
                value.macAlgorithm = popSpec.getMacAlg();
                value.macValue = mac;
                value.macSalt = salt;
                value.macIterations = popSpec.getMacIterationCount();

                Asn1Node2 pkmacValue;

                // PBMParameter fields appear in the order salt, one-way function, iteration count,
                // MAC algorithm; parseSigningKeyPop relies on that order when it reads salt at
                // index 0 and iterations at index 2.
                pkmacValue = Asn1Builder.node(
                    "PKMACValue",
                    new Object[] {
                        new Object[] {
                            AlgorithmOid.PBM.encode(),
                            Asn1Builder.node(
                                "PBMParameter",
                                new Object[] {
                                    salt,
                                    new Object[] {AlgorithmOid.SHA1.encode(), new Asn1NullParameters()},
                                    popSpec.getMacIterationCount(),
                                    new Object[] {AlgorithmOid.HMAC_SHA1.encode(), new Asn1NullParameters()}})},
                        mac});

                final Asn1Node2 subjectPublicKeyInfo = Asn1Builder
                    .fromBytes("SubjectPublicKeyInfo", certTemplate.getPublicKey().getEncoded(), 0);
                popInput = Asn1Builder.node("POPOSigningKeyInput", new Object[] {pkmacValue, subjectPublicKeyInfo})
                    .withImplicitTag(Asn1Builder.contextTag(0));
                toSign = Asn1Builder.encode(popInput);
                value.macSubjectInfo = certTemplate.getPublicKey().getEncoded();
            }

        }

        // Signing happens after the MAC is built, so in the MAC case the signed bytes include the
        // PKMACValue.
        byte[] signature = sign(popSpec.getSigningAlgorithm(), params.getPrivateKey(), toSign);
        value.signatureAlgorithm = popSpec.getSigningAlgorithm();
        value.signedData = toSign;
        value.signature = signature;
        validator = value;

        return buildSigningKeyPop(popInput, popSpec.getSigningAlgorithm(), signature);
    }

    /**
     * Reads EncryptedValue children by position: 1 is the symmetric AlgorithmIdentifier, 2 the
     * encrypted symmetric key, 3 the key-algorithm identifier, and 5 the encrypted private key.
     * Absent optional children leave fields null, and validate reports them later; child 5 is read
     * without a null check.
     */
    private void parseLegacyPop(final Asn1Node2 pop, KeyType type) {
        byte[] params;
        final EncryptedKeyValidator encKey = new EncryptedKeyValidator(this, type);

        Asn1Node2 encAlgId = pop.getChild(1);

        if (encAlgId != null) {
            final AlgorithmIdentifier algId = new AlgorithmIdentifier(encAlgId);
            AlgorithmOid algorithm = algId.getAlgorithm();
            params = algId.getParameters();

            // find returns null for an unrecognized algorithm, which leaves symmetricAlgorithm
            // null, so validate later raises NoSuchAlgorithmException.
            final AlgorithmNames2.Entry entry = AlgorithmNames2.find(algorithm, params);

            if (entry != null) {
                encKey.symmetricAlgorithm = entry.getNames();
            }

            encKey.macParams = AlgorithmNames2.paramSpec(algorithm, params);
        }

        Asn1BitString bs = (Asn1BitString) pop.getChild(2);

        if (bs != null) {
            encKey.encryptedValue = bs.getValue();
        }

        Asn1Node2 alg = pop.getChild(3);

        if (alg != null) {
            AlgorithmIdentifier algId = new AlgorithmIdentifier(alg);
            AlgorithmOid oid = algId.getAlgorithm();
            params = algId.getParameters();
            encKey.macAlgorithm = AlgorithmNames2.name(oid, params);
        }

        bs = (Asn1BitString) pop.getChild(5);
        encKey.encryptedData = bs.getValue();
        validator = encKey;
        POPEncryptedKeyLegacy value = new POPEncryptedKeyLegacy(type, CrmfCodec.decodeEncryptedKey(pop));
        this.pop = value;
    }

    /**
     * The CertRequest node is built first, because buildProofOfPossession signs its encoding when
     * the template has a subject. That call also sets the validator and may replace pop with a
     * salted spec; null controls or regInfo are passed as null children.
     */
    private void encodeRequest(final CRMFProofGenerationParams params) throws CertRequestException {
        //CertRequest
        final Asn1Node2 certReqDer = Asn1Builder.node(
            "CertRequest",
            new Object[] {
                certReqId,
                CrmfCodec.encodeTemplate(certTemplate),
                controls == null ? null : CrmfCodec.encodeControls(controls)});

        //CertReqMsg
        final Asn1Node2 certReqMsg = Asn1Builder.node(
            "CertReqMsg",
            new Object[] {
                certReqDer,
                buildProofOfPossession(certReqDer, params),
                regInfo == null ? null : CrmfCodec.encodeRegInfo(regInfo)});
        
        encodedRequest = Asn1Builder.toByteArray(certReqMsg);
    }

    /**
     * ENCRYPTED_CERT encodes as 0 and any other message type as 1, as an INTEGER under choice [1]
     * inside the key-type tag.
     */
    private Asn1Node2 buildSubsequentPop(final int tag) {
        int value = ((POPSubsequentMessage) pop).getMessageType() == POPSubsequentMessage.MessageType.ENCRYPTED_CERT
            ? 0 : 1;

        validator = new SubsequentMessageValidator();

        return Asn1Builder.node(
            "ProofOfPossession",
            Asn1Builder.node("POPOPrivKey",
                (new Asn1Integer(Asn1ParameterTypes.INTEGER, value)).withImplicitTag(Asn1Builder.contextTag(1)))
                .withExplicitTag(tag));
    }

    /**
     * Reads POPOSigningKey children: 0 is the optional input, 1 the signature AlgorithmIdentifier,
     * 2 the signature BIT STRING. When no friendly name is known, the OID's string form is used,
     * and verifySignature then looks up the signature algorithm by that string.
     */
    private void parseSigningKeyPop(Asn1Node2 pop) {
        SignedPopValidator value = new SignedPopValidator(this);

        Asn1Node2 child = pop.getChild(1);

        AlgorithmIdentifier identifier = new AlgorithmIdentifier(child);
        String name = identifier.getName();

        if (name == null) {
            name = identifier.getAlgorithm().toString();
        }

        value.signatureAlgorithm = name;
        value.signature = ((Asn1BitString) pop.getChild(2)).getValue();

        POPSigningKeySpec spec;
        Asn1Constructed cons = (Asn1Constructed) pop.getChild(0);

        // Assume if no POPOSigningKeyInput is specified in POPOSigningKey, the signature is
        // over the whole CertRequest.
        if (cons == null) {
            value.signedData = signedData;
            spec = new POPSigningKeySpec(name);
        } else {
            // The content of the tagged input is both the signed bytes and the source that is
            // re-parsed to find out which input form it is.
            value.signedData = cons.getValue();

            child = Asn1Builder.fromBytes("POPOSigningKeyInputTagged", value.signedData, 0);

            Asn1Node2 child2 = child.getChild(0);
            // A first child tagged 0 is the sender's GeneralName; anything else is treated as a
            // PKMACValue.
            int tag = Asn1Builder.typeOf(child2.getIdentifier().getTagClass());

            if (tag == 0) {
                // The node is re-encoded and its header skipped so that GeneralName receives only
                // the inner name bytes.
                final ByteBuffer encodedName = ByteBuffer.wrap(Asn1Builder.encode(child2));
                Asn1Builder.skipHeader(encodedName);
                byte[] nameBytes = new byte[encodedName.remaining()];
                encodedName.get(nameBytes);
                final GeneralName gn = new GeneralName(nameBytes);
                spec = new POPSigningKeySpec(name, gn);
            } else {
                value.usesMac = true;
                Asn1Constructed subInfo = (Asn1Constructed) child.getChild(1);
                value.macSubjectInfo = subInfo.getValue();

                AlgorithmIdentifier identifier2 = new AlgorithmIdentifier(child2.getChild(0));
                value.macAlgorithm = identifier2.getName();

                // Only PBM carries salt and iteration count; other MAC algorithms get an empty
                // salt and 0 iterations.
                if (identifier2.getAlgorithm().equals(AlgorithmOid.PBM)) {
                    Asn1Node2 smap = Asn1Builder.fromBytes("PBMParameter",
                        identifier2.getParameters(), 0);
                    value.macSalt = ((Asn1OctetString) smap.getChild(0)).getValue();
                    value.macIterations = ((Asn1Integer) smap.getChild(2)).intValue();
                } else {
                    value.macSalt = new byte[0];
                }

                value.macValue = ((Asn1BitString) child2.getChild(1)).getValue();

                spec = new POPSigningKeySpec(name, value.macAlgorithm, value.macSalt,
                    value.macIterations);
            }
        }

        this.pop = spec;
        validator = value;
    }

    /**
     * Parses encodedRequest. Child 0 is the CertRequest, holding the request id, the template and
     * the optional controls; child 1 is the optional proof; child 2 is the optional regInfo. The
     * template is parsed before the proof, so subjectPublicKeyInfo and the public key are in place
     * when validators later read them through owner.
     */
    private void decode() throws CertRequestException {
        Asn1Node2 node = Asn1Builder.fromBytes("CertReqMsg", encodedRequest, 0);
        Asn1Node2 child;
        
        //reqID
        child = node.getChild(0);
        this.certReqId = ((Asn1Integer) child.getChild(0)).getValue();
        
        parseTemplate(child.getChild(1));
        parseControls(child.getChild(2));
        parsePop(node.getChild(1));
        parseRegInfo(node.getChild(2));
    }

    /**
     * The outer choice tag picks the form: 0 is RA-verified, 1 a signing key, 2 encipherment, 3
     * key agreement; any other tag is rejected. A missing element installs NoPopValidator.
     */
    private void parsePop(Asn1Node2 node) throws CertRequestException {
        if (node == null) {
            validator = new NoPopValidator();
            return;
        }

        int tag = Asn1Builder.typeOf(node.getIdentifier().getTagClass());

        if (tag == 0) {
            validator = new RaVerifiedValidator();
            pop = new POPRAVerifiedSpec();
        } else if (tag == 1) {
            parseSigningKeyPop(node);
        } else if (tag == 2) {
            parsePopPrivateKey(node, KeyType.ENCIPHERMENT);
        } else if (tag == 3) {
            parsePopPrivateKey(node, KeyType.KEY_AGREEMENT);
        } else {
            throw new CertRequestException("Invalid POP.");
        }
    }

    private void parseRegInfo(Asn1Node2 node) throws CertRequestException {
        if (node == null) {
            return;
        }

        regInfo = CrmfCodec.parseRegInfo(node, context);
    }

    /**
     * Acts only when auto-generation is enabled and a subject exists; a subject that already has a
     * serial number attribute is left as is.
     */
    private void autoGenSerialNumber() {
        if (certTemplate.isSubjectSerialNumAutoGenEnabled()) {
            X500Principal subject = certTemplate.getSubject();
            if (subject == null) {
                return;
            }

            // Add a serial number to the subject unless it already has one.
            X500Principal principal = !X500Names.hasAttribute(subject, AlgorithmOid.SERIAL_NUMBER)
                ? X500Names.withSerialNumber(certTemplate.getSubject()) : subject;
            certTemplate.setSubject(principal);
        }
    }

    /**
     * Child 6 of the template is the public key field; its raw value is kept for
     * SignedPopValidator's cross-check before CrmfCodec builds the template object.
     */
    private void parseTemplate(Asn1Node2 node) throws CertRequestException {
        if (node.getChild(6) != null) {
            Asn1Constructed cons = (Asn1Constructed) node.getChild(6);
            this.subjectPublicKeyInfo = cons.getValue();
        }

        this.certTemplate = CrmfCodec.parseTemplate(node, context);
    }

    /**
     * Fills SALT_LENGTH bytes from the params' random when present, or from the context's
     * SecureRandom otherwise.
     */
    private byte[] generateMacSalt() {
        byte[] salt = new byte[SALT_LENGTH];

        if (this.random == null) {
            RandomConfig.getSecureRandom(context).nextBytes(salt);
        } else {
            random.nextBytes(salt);
        }

        return salt;
    }

    /**
     * Return the certificate request id.
     *
     * @return a BigInteger containing the certificate request id.
     */
    public BigInteger getCertReqId() {
        return certReqId;
    }

    /**
     * Return true if the POP of the private key associated with the public key in the certificate request is signed by
     * the private key.
     *
     * @return true if the POP of the private key is signed by the private key.
     */
    public boolean isSignedPop() {
        // Based on the validator type, so it is true for both built and parsed signing proofs,
        // including those with a MAC.
        return validator instanceof SignedPopValidator;
    }

    /**
     * Return true if the certificate request is a subsequent encrypted certificate.
     *
     * @return true if the certificate request is a subsequent encrypted certificate.
     */
    public boolean isSubsequentEncryptedCert() {
        return (pop instanceof POPSubsequentMessage
            && ((POPSubsequentMessage) pop).getMessageType() == POPSubsequentMessage.MessageType.ENCRYPTED_CERT);
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Two requests are equal only when their encodings are byte-identical, even if their
        // parsed fields would match.
        if (this == o) {
            return true;
        }
        if (!(o instanceof CRMFCertRequest)) {
            return false;
        }
        return java.util.Arrays.equals(this.encodedRequest, ((CRMFCertRequest) o).getEncoded());
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#getEncoded()
     */
    @Override
    public byte[] getEncoded() {
        return ArrayCopier.copyOf(this.encodedRequest);
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#getParameters()
     */
    @Override
    public AlgorithmParameterSpec getParameters() {
        // Rebuilt from the current fields, so it reflects the serial-numbered subject and any salt
        // generated during encoding.
        return new CRMFParameterSpec(certReqId, certTemplate, pop, regInfo, controls);
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#getSubject()
     */
    @Override
    public X500Principal getSubject() {
        return certTemplate.getSubject();
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#getSubjectPublicKey()
     */
    @Override
    public PublicKey getSubjectPublicKey() {
        return certTemplate.getPublicKey();
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#getType()
     */
    @Override
    public String getType() {
        return "CRMF";
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#hashCode()
     */
    @Override
    public int hashCode() {
        // Hashes the same encoding that equals compares, which keeps the two consistent.
        return HashCodes.hash(7, encodedRequest);
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#toString()
     */
    @Override
    public String toString() {
        // The controls, pop and regInfo lines are written only when those parts are present.
        StringBuffer buffer = new StringBuffer();

        buffer.append("CRMFCertRequest:");
        buffer.append(ArrayUtil.LINE_SEPARATOR);

        buffer.append("reqId: ");
        buffer.append(certReqId);
        buffer.append(ArrayUtil.LINE_SEPARATOR);

        buffer.append("certTemplate: ");
        buffer.append(certTemplate);
        buffer.append(ArrayUtil.LINE_SEPARATOR);

        if (controls != null) {
            buffer.append("controls: ");
            buffer.append(controls);
            buffer.append(ArrayUtil.LINE_SEPARATOR);
        }

        if (pop != null) {
            buffer.append("pop: ");
            buffer.append(pop);
            buffer.append(ArrayUtil.LINE_SEPARATOR);
        }

        if (regInfo != null) {
            buffer.append("regInfo: ");
            buffer.append(regInfo);
            buffer.append(ArrayUtil.LINE_SEPARATOR);
        }

        return buffer.toString();
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#validateRequest()
     */
    @Override
    public void validateRequest() throws InsufficientValidationInfoException, InvalidAlgorithmParameterException {
        validator.validate();
    }

    /*
     * @see com.rsa.jsafe.cert.CertRequest#validateRequest(ValidateParameters)
     */
    @Override
    public void validateRequest(ValidateParameters parameters) throws InsufficientValidationInfoException,
            InvalidAlgorithmParameterException {
        // A null argument is rejected here before dispatch, so validators never receive null.
        if (parameters == null) {
            throw new InvalidAlgorithmParameterException("Input parameters cannot be null");
        }
        validator.validate(parameters);
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic type erasure makes the cast a no-op at run time, so any Throwable, checked or
        // not, is thrown as is; the RuntimeException return type lets callers write "throw
        // sneakyThrow(x)" to satisfy flow analysis.
        throw (T) thrown;
    }
}
