/*
 * Enforces the FIPS140 rules applied to keys, parameters and algorithm names: each check returns
 * normally when allowed and throws (InvalidKeyException, InvalidAlgorithmParameterException or
 * SecurityException) otherwise. Key checks read key bit lengths and compare against fixed
 * minimums; name checks split the algorithm string on "/" and test particular positions
 * case-insensitively. LegacyPolicy relaxes this by opening a different context mode, always
 * accepting MD5 and skipping the SHA1 check.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.BigNum;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

import java.math.BigInteger;

public class FipsPolicy implements FipsStateTracker {


    private static final int MIN_RSA_BITS = 2048;

    private static final int MIN_EC_BITS = 224;

    private static final int MIN_DSA_Q_BITS = 224;

    private static final long serialVersionUID = 7126078004903147652L;


    /**
     * Largest allowed elliptic-curve cofactor per security strength, read by isCofactorAllowed.
     */
    public static final int MAX_COFACTOR_192 = 0x1000000; // 2^24


    public static final int MAX_COFACTOR_128 = 0x10000;   // 2^16


    public static final int MAX_COFACTOR_112 = 0x4000;    // 2^14


    public static final int MAX_COFACTOR_80 = 0x400;      // 2^10

    private static final String NOT_ALLOWED_MESSAGE = "Algorithm not allowable in FIPS140 mode: ";


    private static final BigInteger DEFAULT_PUBLIC_EXPONENT = new BigInteger(
            "65537");

    private final DeviceType device;


    public FipsPolicy(DeviceType device) {
        this.device = device;
    }

    /**
     * Only "RSA" (modulus bits) and "EC" (group order bits) are checked; any other name passes.
     */
    private void checkKeySize(String alg, int size) {
        if (alg.equals("RSA")) {
            if (size < MIN_RSA_BITS) {
                throw new InvalidKeyException("Invalid RSA key for encrypting; n ("
                        + size + ") < " + MIN_RSA_BITS);
            }
        } else if (alg.equals("EC")) {
            if (size < MIN_EC_BITS) {
                throw new InvalidKeyException("Invalid EC key for encrypting; order n ("
                        + size + ") < " + MIN_EC_BITS);
            }
        }
    }


    /**
     * Example: strength 112 allows a cofactor up to 0x4000 and rejects 0x4001. Strengths other
     * than 80, 112, 128 and 192 are always allowed.
     */
    public static boolean isCofactorAllowed(int securityStrength, int maxCofactor) {
        int limit;
        switch (securityStrength) {
            case 80:
                limit = MAX_COFACTOR_80;
                break;
            case 112:
                limit = MAX_COFACTOR_112;
                break;
            case 128:
                limit = MAX_COFACTOR_128;
                break;
            case 192:
                limit = MAX_COFACTOR_192;
                break;
            default:
                return true;
        }
        return maxCofactor <= limit;
    }

    /**
     * Compares the 8-byte blocks pairwise. For a 24-byte key, w1 is block 1 against block 3, w2
     * block 1 against 2, w3 block 2 against 3; any match rejects the key.
     */
    private boolean hasWeakDesEde(SecretKey key) {
        boolean w1 = ArrayUtil.rangeEquals(key.getKeyData(), 0, 8, key
                .getKeyData(), key.getKeyData().length - 8, 8);
        boolean w2 = ArrayUtil.rangeEquals(key.getKeyData(), 0, 8, key
                .getKeyData(), 8, 8);
        boolean w3 = ArrayUtil.rangeEquals(key.getKeyData(), 8, 8, key
                .getKeyData(), key.getKeyData().length - 8, 8);
        return w2 || w3 || w1;
    }


    @Override
    public FipsContextState getContext() {
        return FipsContextState.open(0, 11);
    }


    @Override
    public void checkMaxCofactor(AlgInputParams params) {
        // Both entries are unboxed from Integer, so a missing one throws NullPointerException.
        int strength = (Integer) params.get("securityStrength");
        int cofactor = (Integer) params.get("maxCofactor");
        if (!isCofactorAllowed(strength, cofactor)) {
            throw new InvalidAlgorithmParameterException("Invalid max co-factor size");
        }
    }

    /**
     * Matches the algorithm exactly; RSA uses modulus bits, DSA the q bits, EC the curve order
     * bits. Other algorithms pass.
     */
    @Override
    public void checkSignKey(PrivateKey key) {
        if (key.getAlg().equals("RSA")) {
            int size = ((RSAPrivateKey) key).getN().getBitLength();
            if (size < MIN_RSA_BITS) {
                throw new InvalidKeyException("Invalid RSA key for signing; n ("
                        + size + ") < " + MIN_RSA_BITS);
            }
        } else if (key.getAlg().equals("DSA")) {
            int size = ((DSAPrivateKey) key).getParams().getQ().getBitLength();
            if (size < MIN_DSA_Q_BITS) {
                throw new InvalidKeyException("Invalid DSA key for signing; q ("
                        + size + ")  < " + MIN_DSA_Q_BITS);
            }
        } else if (key.getAlg().equals("EC")) {
            int size = ((ECPrivateKey) key).getParams().getOrder().getBitLength();
            if (size < MIN_EC_BITS) {
                throw new InvalidKeyException("Invalid EC key for signing; order n ("
                        + size + ") < " + MIN_EC_BITS);
            }
        }
    }

    @Override
    public void checkEncryptKey(PublicKey key) {
        BigNum bigNum = null;
        String alg = null;
        if (key.getAlg().equals("RSA")) {
            bigNum = ((RSAPublicKey) key).getN();
            alg = "RSA";
        } else if (key.getAlg().startsWith("EC")) {
            bigNum = ((ECPublicKey) key).getParams().getOrder();
            alg = "EC";
        }
        if (alg != null) {
            checkKeySize(alg, bigNum.getBitLength());
        }
    }

    @Override
    public void checkCipherKey(SecretKey key) {
        // Only DESede keys are examined; null keys or names pass.
        if (key != null && key.getAlg() != null
                && key.getAlg().equals("DESede")) {
            if (hasWeakDesEde(key)) {
                throw new InvalidKeyException("Invalid Triple DES key for encrypting");
            }
        }
    }

    // checks the digest named in the second part of the algorithm string
    @Override
    public void checkCompositeDigestAllowed(String alg) {
        // A name with no "/" throws ArrayIndexOutOfBoundsException.
        String[] parts = alg.split("/");
        checkDigestAllowed(parts[1]);
    }

    @Override
    public void checkKeyGenParams(AlgInputParams params) {
        int keyBits = (Integer) params.get("keyBits");
        BigInteger pubExp = new BigInteger(1,
                (byte[]) params.get("pubExp"));
        int keyType = (Integer) params.get("keyType");
        // Only the three listed modulus sizes are accepted; e.g. 4096 is rejected.
        if ((keyBits != 1024) && (keyBits != 2048) && (keyBits != 3072)) {
            throw new InvalidAlgorithmParameterException(
                    "Accepted RSA modulus lengths are 1024, 2048 and 3072.");
        }

        // smallest public exponent accepted.
        if (pubExp.compareTo(DEFAULT_PUBLIC_EXPONENT) < 0) {
            throw new InvalidAlgorithmParameterException("Public exponent must be greater than 65536");
        }

        // key type 3 is rejected: strong key pair generation needs two primes
        if (keyType == 3) {
            throw new InvalidAlgorithmParameterException("Strong RSA key pair generation requires 2 primes");
        }
    }


    @Override
    public void checkDecryptKey(PrivateKey key) {
        BigNum bigNum = null;
        String alg = null;
        if (key.getAlg().equals("RSA")) {
            bigNum = ((RSAPrivateKey) key).getN();
            alg = "RSA";
        } else if (key.getAlg().startsWith("EC")) {
            bigNum = ((ECPrivateKey) key).getParams().getOrder();
            alg = "EC";
        }
        if (alg != null) {
            checkKeySize(alg, bigNum.getBitLength());
        }
    }


    @Override
    public void checkDigestAllowed(String alg) {
        // MD5 is let through when SunJceCallerCheck reports a call from the JCE; otherwise it
        // falls into the rejection below.
        if ("MD5".equalsIgnoreCase(alg)
                && SunJceCallerCheck.isCalledFromJce()) {
            return;
        }
        if ("MD5".equalsIgnoreCase(alg)
                || "MD2".equalsIgnoreCase(alg)
                || "RIPEMD160".equalsIgnoreCase(alg)) {
            throw new SecurityException(NOT_ALLOWED_MESSAGE + alg);
        }
    }


    @Override
    public void checkCipherAllowed(String alg) {
        String[] parts = alg.split("/");
        // For names with more than four parts the cipher name is taken from the fourth part; e.g.
        // "a/b/c/DES/CBC" checks "DES". BPS is always looked for in the second part.
        int start = 0;
        if (parts.length > 4) {
            start = 3;
        }
        if ("DES".equalsIgnoreCase(parts[start])
                || "DESX".equalsIgnoreCase(parts[start])
                || "RC2".equalsIgnoreCase(parts[start])
                || "RC4".equalsIgnoreCase(parts[start])
                || "RC5".equalsIgnoreCase(parts[start])
                || (parts.length > 1 && "BPS".equalsIgnoreCase(parts[1]))) {
            throw new SecurityException(NOT_ALLOWED_MESSAGE + alg);
        }
    }


    @Override
    public void checkEciesAllowed(String alg) {
        String[] parts = alg.split("/");
        if ("ECIES".equalsIgnoreCase(parts[0])) {
            throw new SecurityException(NOT_ALLOWED_MESSAGE + alg);
        }
    }



    @Override
    public void checkMacAllowed(String alg) {

    }


    @Override
    public void checkTransformAllowed(String alg) {
        // Checks the first part and, only with exactly four parts, the fourth; e.g.
        // "SHA256/x/y/MD5" is rejected for MD5.
        String[] parts = alg.split("/");
        checkDigestAllowed(parts[0]);
        if (parts.length == 4) {
            checkDigestAllowed(parts[3]);
        }
    }

    @Override
    public void checkScryptAllowed(String alg) {
        String[] parts = alg.split("/");
        if ("scrypt".equalsIgnoreCase(parts[0])) {
            throw new SecurityException(NOT_ALLOWED_MESSAGE + alg);
        }
    }


    @Override
    public void checkPbkdfAllowed(String alg) {
    }


    @Override
    public void checkRngAllowed(String alg) {
    }


    @Override
    public void checkFips186RandomAllowed(String alg) {
        if (alg.equalsIgnoreCase("FIPS186Random")) {
            throw new SecurityException(NOT_ALLOWED_MESSAGE + alg);
        }
    }

    @Override
    public void checkKeyWrapAllowed(String alg) {
    }


    @Override
    public void checkKeyAgreementAllowed(String alg) {
    }


    @Override
    public void checkSignatureAllowed(String alg) {
    }


    @Override
    public void checkPaddingAllowed(String alg) {

    }


    @Override
    public void checkModeAllowed(String alg) {

    }


    @Override
    public void checkEncodingAllowed(String alg) {

    }


    public void checkLegacyName(String alg) {

    }


    @Override
    public void checkSha1Disallowed(String alg) {
        // Case-sensitive prefix test: "SHA1withRSA" is rejected, "sha1withRSA" is not.
        if (alg.startsWith("SHA1")) {
            throw new SecurityException(NOT_ALLOWED_MESSAGE + alg);
        }
    }

    static class LegacyPolicy extends FipsPolicy {

        private static final long serialVersionUID = 7715351029060942126L;

        public LegacyPolicy(DeviceType device) {
            super(device);
        }


        /**
         * Opens mode 2 where the base policy opens mode 0.
         */
        @Override
        public FipsContextState getContext() {
            return FipsContextState.open(2, 11);
        }

        @Override
        public void checkDigestAllowed(String alg) {
            // MD5 is accepted regardless of caller; MD2 and RIPEMD160 are still rejected by the
            // base check.
            if ("MD5".equalsIgnoreCase(alg)) {
                return;
            }
            super.checkDigestAllowed(alg);
        }

        @Override
        public void checkSha1Disallowed(String alg) {
        }
    }
}
