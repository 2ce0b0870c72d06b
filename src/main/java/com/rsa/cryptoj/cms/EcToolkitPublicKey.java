package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Every get format returns an empty array while b is null, except "KeyToken", which throws because
 * a null key fails the type check.
 */
public final class EcToolkitPublicKey extends JSAFE_PublicKey
{
  private static final String EC_ALGORITHM = 
    "EC";
  
  private static final String EC_PUBLIC_KEY_FORMAT = 
    "ECPublicKey";
  
  private static final String EC_PUBLIC_KEY_BER_FORMAT =
    "ECPublicKeyBER";

  private static final String EC_PUBLIC_KEY_VALUE_FORMAT =
    "ECPublicKeyValue";
  
  private static final String EC_PUBLIC_KEY_X_VALUE_FORMAT =
    "ECPublicKeyXValue";
  
  private static final String EC_PUBLIC_KEY_Y_VALUE_FORMAT =
    "ECPublicKeyYValue";
  
  /**
   * Creates a new EcPublicKey object.
   * @param module 
   *    The crypto module.
   * @param algorithm 
   *    The algorithm, such as EC.  
   */
  EcToolkitPublicKey(CryptoModule module,
                 String algorithm)
  {
    super(module, algorithm);    
  }

  EcToolkitPublicKey(CryptoModule module,
                 PublicKey key)
  {
    super(module, key.getAlg());    
    this.b = key;
  }
  
  /**
   * Returns a single element or, when b is null, an empty array. Encoding happens only while k is
   * false, and in both cases the bytes handed back are those returned by a().
   */
  private byte[][] getBerKeyData()
  {
    if (b == null) 
    {
      return new byte[0][];
    }
    else
    {
      byte[] bytes;
      // Encode and cache the BER form on first use.
      if (!k)
      {
        bytes = 
          KeyEncoding.encodeECPublicKey((com.rsa.crypto.ECPublicKey)b);
        
        a(bytes);
      }
      bytes = a();
          
      return new byte[][] { bytes };
    }
  }  
  
  protected boolean c()
  {
    boolean hasParams = false;
    if (b != null)
    {
      hasParams = (((ECPublicKey)b).getParams() != null);
    }
    
    return hasParams;
  }

  public DomainParams d()
  {
    return getEcParams();
  }

  protected byte[] e()
  {
    return ((ECPublicKey)b).getPublicPoint().getEncoded();
  }
  
  
  /**
   * Returns the domain parameters associated with this key.
   * @return The domain parameters associated with this key.
   */
  public ECParams getEcParams()
  {
    return ((ECPublicKey)b).getParams();
  }
  
  /**
   * This method returns an array containing the encoded domain parameters
   * followed by the encoded public point. 
   * @return An array of byte arrays containing the key data value. 
   */
  public byte[][] getKeyData() 
  {    
    if (this.b == null)
    {
      return new byte[0][];
    }
    byte[] publicPoint = e();
    byte[][] domainParams = 
     ParamsCodec.encodeDomainParams(EC_ALGORITHM, getEcParams());
    // Domain parameter arrays come first and the point last, so the point is always the final
    // element.
    return ArrayUtil.concatCopies(domainParams, new byte[][] { publicPoint });
  }

  public byte[][] getKeyData(String format)
    throws JSAFE_UnimplementedException
  {
    if (EC_PUBLIC_KEY_FORMAT.equals(format))
    {
      return getKeyData();      
    }
    else if (EC_PUBLIC_KEY_BER_FORMAT.equals(format))
    {
      return getBerKeyData();
    }
    else if (EC_PUBLIC_KEY_VALUE_FORMAT.equals(format))
    {
      if (b == null)
      {
        return new byte[0][];
      }
      else
      {
        return new byte[][] { e() };
      }
    }
    else if (EC_PUBLIC_KEY_X_VALUE_FORMAT.equals(format))
    {
      if (b == null)
      {
        return new byte[0][];
      }
      else
      {
        // X and Y can be read but not set, since getSupportedSetFormats and setKeyData list no X
        // or Y format.
        return new byte[][] { ((com.rsa.crypto.ECPublicKey)b).getPublicPoint().getX() };
      }
    }
    else if (EC_PUBLIC_KEY_Y_VALUE_FORMAT.equals(format))
    {
      if (b == null)
      {
        return new byte[0][];
      }
      else
      {
        return new byte[][] { ((com.rsa.crypto.ECPublicKey)b).getPublicPoint().getY() };
      }
    }
    else if ("KeyToken".equals(format))
    {
      com.rsa.crypto.PublicKey key = b; 
      // Any other key type, including a null b, is rejected here.
      if(!( key instanceof com.rsa.crypto.ncm.key.i_2 ))
       throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
      com.rsa.crypto.ncm.key.j_2 pk = (com.rsa.crypto.ncm.key.i_2 )key;
      return new byte[][] { ArrayCopier.cloneBytes(pk.getManufacturerID()),
                           ArrayCopier.cloneBytes(pk.getKeyID()) };
    }
    else 
      throw new JSAFE_UnimplementedException ("Could not get key data for format: " + format);
  }
  
  public int getMaximumKeyLength()
  {
    return 571;
  }
  
  public int getMinimumKeyLength()
  {
    return 64;    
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
      formats = 
        new String[] { EC_PUBLIC_KEY_FORMAT, EC_PUBLIC_KEY_BER_FORMAT,
                       EC_PUBLIC_KEY_VALUE_FORMAT, EC_PUBLIC_KEY_X_VALUE_FORMAT,
                       EC_PUBLIC_KEY_Y_VALUE_FORMAT, "KeyToken" };
    }
    return formats;    
  }
  
  public String[] getSupportedSetFormats()
  {
    return new String[] { EC_PUBLIC_KEY_FORMAT, EC_PUBLIC_KEY_BER_FORMAT,
                          EC_PUBLIC_KEY_VALUE_FORMAT, "KeyToken" };    
  }
  
  public void setKeyData(String format,
                         byte[][] elementBytes)
    throws JSAFE_InvalidKeyException,
           JSAFE_UnimplementedException
  {
    // This runs before the format is examined, so it also runs when the format is then rejected.
    b();
    com.rsa.crypto.PublicKey publicKey = null;
    if (EC_PUBLIC_KEY_FORMAT.equals(format))
    {
      // These branches return early because falling through would assign the still-null publicKey
      // to b.
      setKeyData(elementBytes);
      return;
    }
    else if (EC_PUBLIC_KEY_BER_FORMAT.equals(format))
    {
      b(elementBytes);
      return;
    }
    else if (EC_PUBLIC_KEY_VALUE_FORMAT.equals(format))
    {
      // The value format carries only the point, so the parameters must come from a key already
      // held, and the new key reuses them.
      if (b == null)
      {
        throw new JSAFE_InvalidKeyException("EC parameters have not been set.");
      }
      a(1, elementBytes);
      publicKey = 
        KeyDecoder.createPublicKeyWithParams(EC_ALGORITHM, elementBytes,
                                             ((com.rsa.crypto.ECPublicKey)b).getParams(),
                                             c);            
    }
    else if("KeyToken".equals(format))
    {
      // Without a module only the token bytes are kept.
      if (c == null)
      {
        // Only element 1 is read, so elementBytes needs at least two entries; b is left unchanged.
        j = elementBytes[1];
        return;
      }
      // When c is monitored, the key builder comes from its delegate.
      CryptoModule mod = c instanceof MonitoredCryptoModule ? ((MonitoredCryptoModule)c).getDelegate() : c;
      com.rsa.crypto.ncm.key.e_2 kb = (com.rsa.crypto.ncm.key.e_2) mod.getKeyBuilder();
      com.rsa.crypto.PublicKey key = kb.f(elementBytes[1]);
      publicKey = key;
    }
    else
    {
      throw new JSAFE_UnimplementedException("Unsupported format: " + format);
    }
  
    b = publicKey;      
  }
  
  public void setKeyData(byte[][] components)
    throws JSAFE_InvalidKeyException
  {
    a(10, components);
    a(components);
  }  
} // EcToolkitPublicKey
