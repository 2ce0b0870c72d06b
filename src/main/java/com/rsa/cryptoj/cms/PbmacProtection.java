package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.provider.SensitiveData;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Handles Pbmac protection and verification.
 */
class PbmacProtection implements ProtectionStrategy {
    /**
     * The salt and password arrays are kept by reference, so a later change by the caller shows up
     * in every MAC computed here.
     */
    private final AbstractCmpMessage context;
    private final String macAlgorithm;
    private final byte[] salt;
    private final char[] password;
    /**
     * The same count is written into the PBMParameter and used by protect and verify, so both
     * sides of one instance agree.
     */
    private final int ITERATIONS = 1024;

    /**
     * Constructs a new PbmacProtection using the message context, MAC algorithm, salt and password.
     */
    PbmacProtection(AbstractCmpMessage context, String macAlgorithm, byte[] salt, char[] password) {
        this.context = context;
        this.macAlgorithm = macAlgorithm;
        this.salt = salt;
        this.password = password;
    }

    /**
     * Computes a MAC of the body using the provided salt and iteration count and the configured
     * Mac and Provider.
     */
    private byte[] deriveMac(byte[] body, byte[] salt, int iterations) {
        // The key is cleared and the Mac released in the finally block, whether the MAC succeeded
        // or failed.
        byte[] mac = null;
        SecretKey key = null;
        CryptoMac macer = null;

        try {
            PBEParameterSpec params = new PBEParameterSpec(salt, iterations);

            macer = ServiceFactories.createMac(macAlgorithm, context.providerConfig, ArrayServices.allServices);

            PBEKeySpec keySpec = new PBEKeySpec(password);

            key = ServiceFactories.createSecretKeyFactory(macAlgorithm, context.providerConfig, ArrayServices.allServices, null)
                    .engineGenerateSecret(keySpec);

            macer.engineInit(key, params);

            macer.engineUpdate(body, 0, body.length);

            mac = macer.engineDoFinal();
        } catch (NoSuchAlgorithmException ex) {
            // A missing algorithm is reported separately; every other failure, including a null
            // body, becomes a general Mac error.
            throw new CMPException("Invalid Mac Algorithm", ex);
        } catch (Exception ex) {
            throw new CMPException("Error performing Mac: ", ex);
        } finally {
            SensitiveData.clear(key);
            if (macer != null) {
                macer.clear();
            }
        }

        return mac;
    }

    /**
     * Returns an AlgorithmIdentifier node for the PbmacProtection.
     */
    @Override
    public Asn1Node getAlgorithmIdentifier() {
        // The PBMParameter names SHA-1 and HMAC-SHA1 whatever macAlgorithm is, so a peer reads
        // those names, not the algorithm actually used.
        return Asn1Builder
                .build("AlgorithmIdentifier", new Object[]{
                        AlgorithmOid.PASSWORD_BASED_MAC.toAsn1(),
                        Asn1Builder
                                .build("PBMParameter", new Object[]{salt,
                                        new Object[]{AlgorithmOid.SHA1.toAsn1(), null},
                                        ITERATIONS,
                                        new Object[]{AlgorithmOid.HMAC_SHA1.toAsn1(), null}})

                });
    }

    /**
     * Indicates whether specified Message Authentication Code (MAC) matches the computed Password
     * - Based MAC over the given body
     */
    public boolean verifyMac(byte[] body, byte[] MAC) {

        // Returns true only when both arrays have equal length and contents; a null MAC never
        // matches a computed one.
        byte[] myMAC = null;
        boolean retVal = true;
        myMAC = deriveMac(body, this.salt, this.ITERATIONS);

        if (MessageDigest.isEqual(MAC, myMAC)) {
            retVal = true;

        } else {
            retVal = false;
        }

        return retVal;
    }

    /**
     * Indicates whether specified Message Authentication Code (MAC) matches the Password - Based MAC
     * over the given body, computed with the given salt and iteration count
     */
    public boolean verifyMacWithSalt(byte[] body, byte[] MAC, byte[] salt, int iterations) {

        // Unlike verifyMac, the salt and count come from the caller, for checking a MAC whose
        // parameters arrived with a message.
        byte[] myMAC = null;
        boolean retVal = true;
        myMAC = deriveMac(body, salt, iterations);

        if (MessageDigest.isEqual(MAC, myMAC)) {
            retVal = true;

        } else {
            retVal = false;
        }

        return retVal;
    }

    @Override
    public byte[] protect(byte[] bytes) {
        return deriveMac(bytes, this.salt, this.ITERATIONS);
    }

    @Override
    public boolean verify(byte[] bytes, byte[] protection) {
        return MessageDigest.isEqual(protection, deriveMac(bytes, salt, ITERATIONS));
    }
}
