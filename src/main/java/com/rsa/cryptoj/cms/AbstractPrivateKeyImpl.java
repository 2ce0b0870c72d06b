package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.zip.CRC32;

/** A provider-compatible implementation of the Java
 <code>java.security.PrivateKey</code> interface.  This implementation
 wraps an underlying <code>com.rsa.crypto.PrivateKey</code> instance
 together with its <code>com.rsa.crypto.CryptoModule</code>.
 @see PublicKeyWrapper
 */
public abstract class AbstractPrivateKeyImpl
    implements SensitiveData2, Cloneable, PrivateKey
{
    /** The key used by the wrapper. */
    protected com.rsa.crypto.PrivateKey key;
    
    /**
     * Not final only because clone() reassigns it; the clone shares the same module instance.
     */
    private CryptoModule module;
    
    AbstractPrivateKeyImpl(com.rsa.crypto.PrivateKey key, CryptoModule module)
    {
        this.key = key;
        this.module = module;
    }
    
    @Override
    public void clearSensitiveData()
    {
        // Forwards to the wrapped key; afterwards the wrapper should not be used for key material.
        key.clearSensitiveData();
    }
    
    /** Returns the <code>PrivateKey</code> object wrapped by this
     provider-compatible wrapping object.
     
     @return com.rsa.crypto.PrivateKey
     Private key object used by this wrapper.
     */
    public com.rsa.crypto.PrivateKey getKey()
    {
        return key;
    }
    
    /** Returns the <code>CryptoModule</code> given to this wrapper.
     
     @return com.rsa.crypto.CryptoModule
     The crypto module of this wrapper.
     */
    public CryptoModule getModule()
    {
        return module;
    }
    
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // The wrapped key is cloned as well; the module is shared.
        AbstractPrivateKeyImpl impl =
            (AbstractPrivateKeyImpl)super.clone();
        // A deep copy of the key, so clearing the clone's sensitive data leaves the original
        // untouched.
        impl.key = (com.rsa.crypto.PrivateKey)key.clone();
        impl.module = module;
        return impl;
    }
    
    @Override
    public final boolean equals(Object obj)
    {
        boolean rc;
        // The instanceof test also rejects null, so the null check adds nothing on its own.
        if (obj == null || !(obj instanceof PrivateKey))
        {
            rc = false;
        }
        else if (this == obj)
        {
            rc = true;
        }
        else
        {
            java.security.PrivateKey key =
                (java.security.PrivateKey)obj;
            // Equality is by encoded bytes, so wrappers of different classes with the same
            // encoding are equal; two null encodings are also equal.
            rc = Arrays.equals(this.getEncoded(),
                key.getEncoded());
        }
        
        return rc;
    }
    
    @Override
    public String getAlgorithm()
    {
        return key.getAlg();
    }
    
    @Override
    public abstract byte[] getEncoded();
    
    @Override
    public String getFormat()
    {
        return "PKCS#8";
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same bytes equals() compares, which keeps hashCode consistent with equals.
        CRC32 crc32 = new CRC32();
        crc32.update(getEncoded());
        // Keeps the low 32 bits of the CRC value, which fits in an int without loss.
        return (int)crc32.getValue();
    }
    
}
