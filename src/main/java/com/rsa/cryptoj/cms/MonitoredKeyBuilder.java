/*
 * Wraps a KeyBuilder so that each key or parameter creation first reports a fixed family label to
 * the registered listeners and then delegates with the same arguments, returning the delegate's
 * result unchanged. The listener list starts empty, so creations stay silent until addListener is
 * called; MonitoredCryptoModule adds its event reporter only when event configuration is enabled.
 * Parameter sets are reported through onParameters, and keys through onPublicKey, onPrivateKey or
 * onSecretKey.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

/**
 * This class is a wrapper for <code>KeyBuilder</code> class, that notifies all the creation
 * requests by invoking the corresponding methods of its listeners list.
 */
class MonitoredKeyBuilder implements KeyBuilder
{
    /**
     * Notified before each delegated call; a listener that throws stops the creation.
     */
    private final ListenerList listeners;
    private final KeyBuilder delegate;

    MonitoredKeyBuilder(KeyBuilder kb)
    {
        this.listeners = new ListenerList();
        this.delegate = kb;
    }

    public void addListener(ObjectCreationListener listener)
    {
        // A listener added later sees only the creations made after it was added.
        listeners.add(listener);
    }

    @Override
    public DHParams newDHParams(byte prime[], byte base[], byte exponent[], int privateValueLength)
    {
        // Both DH parameter forms report the same label, so listeners cannot tell them apart.
        listeners.onParameters("DH");
        return delegate.newDHParams(prime, base, exponent, privateValueLength);
    }

    @Override
    public DHParams newDHParams(byte p[], byte q[], byte g[], byte x[], byte y[], int privateValueLength)
    {
        listeners.onParameters("DH");
        return delegate.newDHParams(p, q, g, x, y, privateValueLength);
    }

    @Override
    public DHPrivateKey newDHPrivateKey(byte pkcs8[], PQGParams pqg)
    {
        listeners.onPrivateKey("DH");
        return delegate.newDHPrivateKey(pkcs8, pqg);
    }

    @Override
    public DHPublicKey newDHPublicKey(byte subjectPublicKeyInfo[], PQGParams pqg)
    {
        listeners.onPublicKey("DH");
        return delegate.newDHPublicKey(subjectPublicKeyInfo, pqg);
    }

    @Override
    public DSAParams newDSAParams(byte x[], byte p[], byte q[], byte g[], int j, String h)
    {
        listeners.onParameters("DSA");
        return delegate.newDSAParams(x, p, q, g, j, h);
    }

    @Override
    public DSAPrivateKey newDSAPrivateKey(byte x[], PQGParams pqg)
    {
        listeners.onPrivateKey("DSA");
        return delegate.newDSAPrivateKey(x, pqg);
    }

    @Override
    public DSAPublicKey newDSAPublicKey(byte y[], PQGParams pqg)
    {
        listeners.onPublicKey("DSA");
        return delegate.newDSAPublicKey(y, pqg);
    }

    @Override
    public ECParams newECParams(int keyType, int cofactor[], byte subgroupOrder[], byte p[], byte a[], byte b[], byte g[], int algorithm, byte keySeed[], String curveName, int order)
    {
        // All five EC parameter overloads, including the lookup by name, report the plain label EC
        // without any curve name.
        listeners.onParameters("EC");
        return delegate.newECParams(keyType, cofactor, subgroupOrder, p, a, b, g, algorithm, keySeed, curveName, order);
    }

    @Override
    public ECParams newECParams(int keyType, int cofactor[], byte subgroupOrder[], byte p[], byte a[], byte b[], byte g[], int algorithm, byte keySeed[], String curveName, int order, byte x[], String paramName)
    {
        listeners.onParameters("EC");
        return delegate.newECParams(keyType, cofactor, subgroupOrder, p, a, b, g, algorithm, keySeed, curveName, order, x, paramName);
    }

    @Override
    public ECParams newECParams(String paramName)
    {
        listeners.onParameters("EC");
        return delegate.newECParams(paramName);
    }

    @Override
    public ECParams newECParams(byte subgroupOrder[], byte p[], byte a[], byte b[], byte g[], byte cofactor[], int algorithm, byte keySeed[], String curveName, int order)
    {
        listeners.onParameters("EC");
        return delegate.newECParams(subgroupOrder, p, a, b, g, cofactor, algorithm, keySeed, curveName, order);
    }

    @Override
    public ECParams newECParams(byte subgroupOrder[], byte p[], byte a[], byte b[], byte g[], byte cofactor[], int algorithm, byte keySeed[], String curveName, int order, byte x[], String paramName)
    {
        listeners.onParameters("EC");
        return delegate.newECParams(subgroupOrder, p, a, b, g, cofactor, algorithm, keySeed, curveName, order, x, paramName);
    }

    @Override
    public ECPrivateKey newECPrivateKey(byte s[], ECParams ecParams)
    {
        listeners.onPrivateKey("EC");
        return delegate.newECPrivateKey(s, ecParams);
    }

    @Override
    public ECPublicKey newECPublicKey(byte x[], byte y[], ECParams ecParams)
    {
        listeners.onPublicKey("EC");
        return delegate.newECPublicKey(x, y, ecParams);
    }

    @Override
    public PQGParams newPQGParams(byte p[], byte q[], byte g[])
    {
        // PQG parameters get their own label, separate from DSA and DH.
        listeners.onParameters("PQG");
        return delegate.newPQGParams(p, q, g);
    }

    @Override
    public PasswordKey newPasswordKey(char pswrd[], int minKeyLen, int maxKeyLen)
    {
        // Reported under the fixed name "password"; the password characters are never passed to
        // listeners.
        listeners.onSecretKey("password");
        return delegate.newPasswordKey(pswrd, minKeyLen, maxKeyLen);
    }

    @Override
    public RSAPrivateKey newRSAPrivateKey(byte keyInfo[], byte keyData[])
    {
        // Both RSA private-key forms report RSA, whatever the key encoding.
        listeners.onPrivateKey("RSA");
        return delegate.newRSAPrivateKey(keyInfo, keyData);
    }

    @Override
    public RSAPrivateKey newRSAPrivateKey(byte otherPrimeInfo[], byte version[], byte n[], byte e[], byte d[],
                                          byte p[], byte q[], byte dp[], byte dq[][])
    {
        listeners.onPrivateKey("RSA");
        return delegate.newRSAPrivateKey(otherPrimeInfo, version, n, e, d, p, q, dp, dq);
    }

    @Override
    public RSAPublicKey newRSAPublicKey(byte subjectPublicKeyInfo[], byte publicKey[])
    {
        // VerifiedSignature builds its public keys on the delegate's builder rather than on this
        // one, so those keys are not reported here.
        listeners.onPublicKey("RSA");
        return delegate.newRSAPublicKey(subjectPublicKeyInfo, publicKey);
    }

    @Override
    public SecretKey newSecretKey(byte key[], int kernelLen, int blksize)
    {
        // This form has no algorithm name, so an empty string is reported.
        listeners.onSecretKey("");
        return delegate.newSecretKey(key, kernelLen, blksize);
    }

    @Override
    public SecretKey newSecretKey(byte kernelData[], int keyLen, int blocksize, String name)
    {
        // The caller's name is passed to listeners exactly as given.
        listeners.onSecretKey(name);
        return delegate.newSecretKey(kernelData, keyLen, blocksize, name);
    }

    @Override
    public SecretKey recoverShamirSecretKey(byte modulus[], byte k[][], byte n[][], String algorithm, byte personalizationStr[])
    {
        // Reported as a secret key with an empty name; the algorithm argument goes only to the
        // delegate.
        listeners.onSecretKey("");
        return delegate.recoverShamirSecretKey(modulus, k, n, algorithm, personalizationStr);
    }
}
