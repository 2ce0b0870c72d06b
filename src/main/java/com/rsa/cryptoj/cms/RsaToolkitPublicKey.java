package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Only the RSAPublicKey and BER formats are advertised, yet "KeyToken" is handled by both get and
 * set.
 */
public final class RsaToolkitPublicKey extends JSAFE_PublicKey 
{
  static final String RSA_PUBLIC_KEY_FORMAT = 
    "RSAPublicKey";

  static final String RSA_PUBLIC_KEY_BER_FORMAT =
    "RSAPublicKeyBER";

  /**
   * Creates a new RsaPublicKey object.
   * @param module 
   *    The crypto module.
   * @param algorithm 
   *    The algorithm, such as RSA.  
   */
  RsaToolkitPublicKey(CryptoModule module,
                       String algorithm)
  {
    super(module, algorithm);    
  }

  RsaToolkitPublicKey(CryptoModule module,
                   PublicKey key)
  {
    super(module, key.getAlg());    
    this.b = key;
  }
  
  /**
   * RSA keys carry no domain parameters, so this is always false and d() always returns null.
   */
  protected boolean c()
  {
    return false;
  }

  public DomainParams d()
  {
    return null;
  }

  protected byte[] e()
  {
    return ((RSAPublicKey)b).getE().toOctetString();
  }

  /**
   * Returns the BER encoding of this RsaPublicKey.
   * @return An array holding the BER encoding, or an empty array if no key is set.
   */
  public byte[][] getBerKeyData() 
  {   
    byte[] bytes;
    if (b == null) 
    {
      return new byte[0][];
    }
    else
    {
      // Encode and cache the BER form on first use.
      if (!k)
      {
        bytes = KeyEncoding.encodeRSAPublicKey((RSAPublicKey)b);
        a(bytes);
      }
      bytes = a();
    }
   
    return new byte[][] { bytes };
  }

  /**
   * This method returns an array containing the modulus and the public
   * exponent of the key. 
   * @return An array of byte arrays containing the key data value. 
   */
  public byte[][] getKeyData() 
  {
    if (b == null)
    {
      return new byte[0][];
    }
    else
    {
      // The modulus comes first and the exponent second, both as octet strings.
      return new byte[][] { ((RSAPublicKey)b).getN().toOctetString(),
                            ((RSAPublicKey)b).getE().toOctetString() };
    }
  }
  
  public byte[][] getKeyData(String format)
  throws JSAFE_UnimplementedException
  {
    if (RSA_PUBLIC_KEY_FORMAT.equals(format))
    {
      return getKeyData();
    }
    else if (RSA_PUBLIC_KEY_BER_FORMAT.equals(format))
    {
      return getBerKeyData();
    }
    else if ("KeyToken".equals(format))
    {
      com.rsa.crypto.PublicKey key = b; 
      // Any other key type, including a null b, is rejected here.
      if(!( key instanceof com.rsa.crypto.ncm.key.q ))
       throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
      com.rsa.crypto.ncm.key.j_2 pk = (com.rsa.crypto.ncm.key.q )key;
      return new byte[][] { ArrayCopier.cloneBytes(pk.getManufacturerID()),
                           ArrayCopier.cloneBytes(pk.getKeyID()) };
    }
    else
      throw new JSAFE_UnimplementedException("Unsupported format: " + format);

  }  
    
  public int getMaximumKeyLength()
  {
    // No upper bound is enforced through this value.
    return Integer.MAX_VALUE;    
  }
  
  public int getMinimumKeyLength()
  {
    return 256;
  }

  public String[] getSupportedGetFormats()
  {
    String[] formats;
    if (b == null)
    {
      formats = new String[] { };      
    }
    else
    {
      formats = new String[] { RSA_PUBLIC_KEY_FORMAT, RSA_PUBLIC_KEY_BER_FORMAT };
    }
    return formats;
  }
  
  public String[] getSupportedSetFormats()
  {
    return new String[] { RSA_PUBLIC_KEY_FORMAT, RSA_PUBLIC_KEY_BER_FORMAT };
  }
  
  public void setKeyData(String format,
                         byte[][] elementBytes)
  throws JSAFE_InvalidKeyException,
         JSAFE_UnimplementedException
  {
    // This runs before the format is examined, so it also runs for a rejected format.
    b();
    if (RSA_PUBLIC_KEY_FORMAT.equals(format))
    {
      setKeyData(elementBytes);
    }
    else if (RSA_PUBLIC_KEY_BER_FORMAT.equals(format))
    {
      b(elementBytes);
    }
    else if ("KeyToken".equals(format))
    {
      // Without a module only the token bytes are kept.
      if (c == null)
        j = elementBytes[1];
      else
      {
        // When c is monitored, the key builder comes from its delegate.
        CryptoModule mod = c instanceof MonitoredCryptoModule ? ((MonitoredCryptoModule)c).getDelegate() : c;
        com.rsa.crypto.ncm.key.e_2 kb = (com.rsa.crypto.ncm.key.e_2) mod.getKeyBuilder();
        com.rsa.crypto.PublicKey key = kb.b(elementBytes[1]);
        b = key;
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException("Unsupported format: " + format);
    }
  }

  public void setKeyData(byte[][] components)
    throws JSAFE_InvalidKeyException
  {
    a(2, components);
    a(components);
  }
}
