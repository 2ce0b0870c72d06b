// Stand-in for the crypto toolkit's JCA provider ("JsafeJCE"), which no registry serves. It offers the
// few services the soft-token library asks for by provider name (AES ciphers, HMAC-SHA256 and the
// "CTRDRBG128" random) and hands each of them to the platform's own implementation.
package com.rsa.crypto;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.spec.AlgorithmParameterSpec;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class CryptoProvider extends Provider {
    private static CryptoProvider instance;

    private CryptoProvider() {
        super("JsafeJCE", "1.0", "AES, HMAC-SHA256 and CTR-DRBG on the platform's crypto");
        put("Cipher.AES", Aes.class.getName());
        put("Mac.HmacSHA256", HmacSha256.class.getName());
        put("SecureRandom.CTRDRBG128", CtrDrbg.class.getName());
    }

    public static synchronized Provider getInstance() {
        if (instance == null) {
            instance = new CryptoProvider();
        }
        return instance;
    }

    public static Provider getProvider() {
        return getInstance();
    }

    /** AES in any mode and padding the platform knows, set through the transformation. */
    public static final class Aes extends CipherSpi {
        private String mode = "ECB";
        private String padding = "NoPadding";
        private Cipher cipher;

        private Cipher cipher() throws InvalidKeyException {
            try {
                cipher = Cipher.getInstance("AES/" + mode + "/" + padding);
                return cipher;
            } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineSetMode(String m) { mode = m; }
        @Override protected void engineSetPadding(String p) { padding = p; }
        @Override protected int engineGetBlockSize() { return 16; }
        @Override protected int engineGetOutputSize(int len) { return cipher == null ? len + 16 : cipher.getOutputSize(len); }
        @Override protected byte[] engineGetIV() { return cipher == null ? null : cipher.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return cipher == null ? null : cipher.getParameters(); }

        @Override
        protected void engineInit(int op, Key key, SecureRandom random) throws InvalidKeyException {
            cipher().init(op, key, random);
        }

        @Override
        protected void engineInit(int op, Key key, AlgorithmParameterSpec spec, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher().init(op, key, spec, random);
        }

        @Override
        protected void engineInit(int op, Key key, AlgorithmParameters params, SecureRandom random)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
            cipher().init(op, key, params, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] in, int off, int len) {
            return cipher.update(in, off, len);
        }

        @Override
        protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException {
            return cipher.update(in, off, len, out, outOff);
        }

        @Override
        protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(in, off, len);
        }

        @Override
        protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff)
                throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
            return cipher.doFinal(in, off, len, out, outOff);
        }
    }

    /** HMAC-SHA256. */
    public static final class HmacSha256 extends MacSpi {
        private Mac mac;

        @Override protected int engineGetMacLength() { return 32; }

        @Override
        protected void engineInit(Key key, AlgorithmParameterSpec spec) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                mac = Mac.getInstance("HmacSHA256");
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
            mac.init(key, spec);
        }

        @Override protected void engineUpdate(byte b) { mac.update(b); }
        @Override protected void engineUpdate(byte[] in, int off, int len) { mac.update(in, off, len); }
        @Override protected byte[] engineDoFinal() { return mac.doFinal(); }
        @Override protected void engineReset() { mac.reset(); }
    }

    /** A deterministic random bit generator (the platform's DRBG where it has one). */
    public static final class CtrDrbg extends SecureRandomSpi {
        private final SecureRandom drbg;

        public CtrDrbg() {
            SecureRandom r;
            try {
                // The JDK's DRBG defaults to Hash_DRBG, and the fallback is the default generator,
                // so neither is a CTR_DRBG.
                r = SecureRandom.getInstance("DRBG");
            } catch (GeneralSecurityException e) {
                r = new SecureRandom();
            }
            drbg = r;
        }

        @Override protected void engineSetSeed(byte[] seed) { drbg.setSeed(seed); }
        @Override protected void engineNextBytes(byte[] bytes) { drbg.nextBytes(bytes); }
        @Override protected byte[] engineGenerateSeed(int n) { return drbg.generateSeed(n); }
    }
}
