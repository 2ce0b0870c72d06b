// Stand-in for the crypto toolkit's nonce encryptor: RSA (PKCS #1 v1.5) encryption of a nonce under
// a public key given as modulus and exponent, on the JDK's crypto.
package com.rsa.engine;

import com.rsa.util.exceptions.RandomException;
import com.rsa.util.random.RandomSource;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import javax.crypto.Cipher;

public final class NonceEncryptor {
    private static final NonceEncryptor INSTANCE = new NonceEncryptor();

    public static NonceEncryptor getInstance() {
        return INSTANCE;
    }

    /** Returns the nonce encrypted under (modulus, exponent), padded with bytes from random. */
    public byte[] encrypt(byte[] nonce, BigInteger modulus, BigInteger exponent, final RandomSource random) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key, new SecureRandom() {
                @Override
                public void nextBytes(byte[] bytes) {
                    try {
                        random.fillRandom(bytes);
                    } catch (RandomException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            return rsa.doFinal(nonce);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
