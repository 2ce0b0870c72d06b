/*
 * Converts between RSA key specs and provider keys. Specs become com.rsa.crypto keys through
 * keyBuilder, or through ModuleFactory2.keyFromSpec for PKCS11 specs, and the result is wrapped
 * with KeyWrappers.wrap using algorithm and cryptoModule. In the other direction, keyToSpec reads
 * the standard RSA key interfaces, or a PKCS11Key's identifiers or encoding, into the spec class
 * the caller names. Private specs are checked from most to least specific so that CRT fields are
 * never lost.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

public class RsaKeyFactory extends KeyFactoryBase {
    public RsaKeyFactory(ProviderConfig config, List<ProviderMode> providerParams, CryptoModule cryptoModule) {
        super("RSA", config, providerParams, cryptoModule);
    }

    @Override
    PublicKey generatePublicKey(KeySpec keySpec) throws InvalidKeySpecException {
        com.rsa.crypto.PublicKey key;

        // Only the modulus and public exponent are used; they are turned into unsigned byte arrays
        // before the key is built.
        if (keySpec instanceof RSAPublicKeySpec) {
            RSAPublicKeySpec crtKeySpec = (RSAPublicKeySpec) keySpec;
            key = keyBuilder.newRSAPublicKey(ByteUtils.toUnsignedBytes(crtKeySpec.getModulus()),
                                             ByteUtils.toUnsignedBytes(crtKeySpec.getPublicExponent()));
        } else if(keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec){
            // PKCS11 Key spec.
            key = (com.rsa.crypto.PublicKey) ModuleFactory2.keyFromSpec(cryptoModule, keySpec,
                    KeyConverter_BE.PUBLIC, KeyConverter_BE.RSA);
        } else {
            throw new InvalidKeySpecException("Key spec does not match the key.");
        }

        return KeyWrappers.wrap(algorithm, key, cryptoModule);
    }

    @Override
    KeySpec keyToSpec(Key key, Class keySpecClass) throws InvalidKeySpecException {
        // Each branch needs both the key interface and an exact match on the requested class, so a
        // subclass of a spec class is not accepted; a CRT key asked for RSAPrivateKeySpec gets the
        // two-value spec from the second branch.
        if ((key instanceof RSAPublicKey) && (keySpecClass == RSAPublicKeySpec.class)) {
            RSAPublicKey publicKey = (RSAPublicKey) key;
            return new RSAPublicKeySpec(publicKey.getModulus(), publicKey.getPublicExponent());
        } else if ((key instanceof RSAPrivateKey) && (keySpecClass == RSAPrivateKeySpec.class)) {
            RSAPrivateKey privateKey = (RSAPrivateKey) key;
            return new RSAPrivateKeySpec(privateKey.getModulus(), privateKey.getPrivateExponent());
        } else if ((key instanceof RSAPrivateCrtKey) && (keySpecClass == RSAPrivateCrtKeySpec.class)) {
            RSAPrivateCrtKey childKey = (RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKeySpec(childKey.getModulus(), childKey.getPublicExponent(),
                    childKey.getPrivateExponent(), childKey.getPrimeP(),
                    childKey.getPrimeQ(), childKey.getPrimeExponentP(),
                    childKey.getPrimeExponentQ(), childKey.getCrtCoefficient());
        } else if (key instanceof PKCS11Key) {
            // PKCS11 keys can only be described by their manufacturer and key ids or by their
            // encoded form; any other requested class falls through to the exception.
            PKCS11Key pkcs11Key = (PKCS11Key) key;
            if (keySpecClass == PKCS11KeySpec.class) {
                return new PKCS11KeySpec(pkcs11Key.getManufacturerId(), pkcs11Key.getKeyId());
            } else if (keySpecClass == PKCS11EncodedKeySpec.class) {
                byte[] encodedKey = pkcs11Key.getEncoded();
                return new PKCS11EncodedKeySpec(encodedKey);
            }
        }
        throw new InvalidKeySpecException("Key spec does not match the key.");
    }

    @Override
    protected boolean supportsKey(Key key) {
        // A null key is reported as unsupported rather than throwing; the name match is exact and
        // case-sensitive, so "rsa" is refused.
        if(key == null) return false;
        return key.getAlgorithm().equals("RSA");
    }

    @Override
    PrivateKey generatePrivateKey(KeySpec keySpec) throws InvalidKeySpecException {
        com.rsa.crypto.PrivateKey key;

        // The CRT and multi-prime checks must come before RSAPrivateKeySpec, which both extend, or
        // their CRT values would be dropped and only the modulus and private exponent kept.
        if (keySpec instanceof RSAPrivateCrtKeySpec) {
            RSAPrivateCrtKeySpec crtKeySpec = (RSAPrivateCrtKeySpec) keySpec;
            // The final null means no extra primes, giving a two-prime key.
            key = keyBuilder.newRSAPrivateKey(ByteUtils.toUnsignedBytes(crtKeySpec.getModulus()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPublicExponent()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrivateExponent()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeP()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeQ()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeExponentP()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeExponentQ()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getCrtCoefficient()),
                    null);
        } else if(keySpec instanceof RSAMultiPrimePrivateCrtKeySpec){
            RSAMultiPrimePrivateCrtKeySpec crtKeySpec = (RSAMultiPrimePrivateCrtKeySpec) keySpec;
            byte[][] otherPrimes = null;
            RSAOtherPrimeInfo[] otherPrimeInfo = crtKeySpec.getOtherPrimeInfo();

            // At most one extra prime is accepted, for three primes in total; an other-prime array
            // of length 2 is refused here.
            if (otherPrimeInfo != null && otherPrimeInfo.length > 1) {
                throw new InvalidKeySpecException("Multi-prime RSA keys with more than 3 primes is not supported.");
            }

            // A null or empty array leaves otherPrimes null, so the key is built like a plain CRT
            // key; one entry becomes a three-element array of prime, exponent and CRT coefficient,
            // in that order.
            if (otherPrimeInfo != null && otherPrimeInfo.length == 1) {
                otherPrimes = new byte[][]{
                        ByteUtils.toUnsignedBytes(otherPrimeInfo[0].getPrime()),
                        ByteUtils.toUnsignedBytes(otherPrimeInfo[0].getExponent()),
                        ByteUtils.toUnsignedBytes(otherPrimeInfo[0].getCrtCoefficient())
                };
            }

            key = keyBuilder.newRSAPrivateKey(ByteUtils.toUnsignedBytes(crtKeySpec.getModulus()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPublicExponent()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrivateExponent()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeP()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeQ()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeExponentP()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getPrimeExponentQ()),
                    ByteUtils.toUnsignedBytes(crtKeySpec.getCrtCoefficient()),
                    otherPrimes);
        } else if (keySpec instanceof RSAPrivateKeySpec) {
            RSAPrivateKeySpec rsaKeySpec = (RSAPrivateKeySpec) keySpec;
            // Without CRT values only the modulus and private exponent reach the builder; this
            // spec does not give the public exponent.
            key = keyBuilder.newRSAPrivateKey(ByteUtils.toUnsignedBytes(rsaKeySpec.getModulus()),
                    ByteUtils.toUnsignedBytes(rsaKeySpec.getPrivateExponent()));
        } else if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
            // PKCS11 Key spec.
            key = (com.rsa.crypto.PrivateKey) ModuleFactory2.keyFromSpec(cryptoModule, keySpec,
                    KeyConverter_BE.PRIVATE, KeyConverter_BE.RSA);
        } else {
            throw new InvalidKeySpecException("Invalid KeySpec for RSA");
        }

        // The key is wrapped with the factory's algorithm name and cryptoModule, as in
        // generatePublicKey.
        return KeyWrappers.wrap(algorithm, key, cryptoModule);
    }
}
