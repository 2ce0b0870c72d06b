/*
 * Wraps a DSA private key object as a JSAFE_PrivateKey and converts it to and from named formats.
 * These are DSAPrivateKey (parameters, then the private value), DSAPrivateKeyExtended (extended
 * parameters, then the value), DSAPrivateValue, a default BER encoding, an X9.57 BER encoding, and
 * KeyToken for PKCS#11 keys. encodeKeyData produces both BER forms and caches only the default
 * one. c() gates the parameter-bearing formats in getKeyData and getSupportedGetFormats, and
 * writeReplace serializes through the default BER form.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

public final class DSAPrivateKeyImpl
  extends JSAFE_PrivateKey
{
  static final String DSA_PRIVATE_KEY_FORMAT = "DSAPrivateKey";
  static final String DSA_PRIVATE_KEY_EXTENDED_FORMAT = "DSAPrivateKeyExtended";
  static final String DSA_PRIVATE_VALUE_FORMAT = "DSAPrivateValue";
  static final String DSA_PRIVATE_KEY_BER_FORMAT = "DSAPrivateKeyBER";
  static final String DSA_PRIVATE_KEY_X957_BER_FORMAT = "DSAPrivateKeyX957BER";
  private static final long serialVersionUID = -6428083257609552147L;
  
  DSAPrivateKeyImpl(CryptoModule paramCryptoModule, PrivateKey paramPrivateKey)
  {
    // Takes the algorithm name from the given key, so a null key throws NullPointerException.
    super(paramCryptoModule, paramPrivateKey.getAlg());
    this.b = paramPrivateKey;
  }
  
  DSAPrivateKeyImpl(CryptoModule paramCryptoModule, String paramString)
  {
    super(paramCryptoModule, paramString);
  }
  
  /**
   * A null name means the default BER encoding, which is stored through a(...) and handed out only
   * as a clone. A named encoding such as DSAX957 is built fresh on each call and is not stored.
   */
  private byte[][] encodeKeyData(String paramString)
  {
    if (this.b == null) {
      return new byte[0][];
    }
    // The default (unnamed) encoding is cached after the first call
    if ((paramString == null) && (k)) {
      return new byte[][] { b() };
    }
    byte[] arrayOfByte = KeyEncoding.encodeNamedDSAPrivateKey(paramString, (DSAPrivateKey)this.b);
    if (paramString == null)
    {
      a(arrayOfByte);
      return new byte[][] { (byte[])arrayOfByte.clone() };
    }
    return new byte[][] { arrayOfByte };
  }
  
  protected boolean c()
  {
    return (this.b != null) && (((DSAPrivateKey)this.b).getParams() != null);
  }
  
  protected byte[] e()
  {
    // When q is known, the octets of x are passed to b along with q's byte length: a 160-bit q
    // gives (160+7)/8 = 20.
    byte[] arrayOfByte = ((DSAPrivateKey)this.b).getX().toOctetString();
    if ((((DSAPrivateKey)this.b).getParams() != null) && (((DSAPrivateKey)this.b).getParams().getQ() != null)) {
      arrayOfByte = b(arrayOfByte, (((DSAPrivateKey)this.b).getParams().getQ().getBitLength() + 7) / 8);
    }
    return arrayOfByte;
  }
  
  protected DomainParams f()
  {
    return ((DSAPrivateKey)this.b).getParams();
  }
  
  public byte[][] getKeyData()
  {
    if ((this.b != null) && (c())) {
      // The result is the DSA parameter arrays with the private value appended last, and is
      // produced only when parameters exist.
      return ArrayUtil.concatCopies(ParamsCodec.encodeDomainParams("DSA", ((DSAPrivateKey)this.b).getParams()), new byte[][] { e() });
    }
    return new byte[0][];
  }
  
  public byte[][] getKeyData(String paramString)
    throws JSAFE_UnimplementedException
  {
    if ("DSAPrivateKey".equals(paramString)) {
      return getKeyData();
    }
    if ("DSAPrivateKeyBER".equals(paramString)) {
      return encodeKeyData(null);
    }
    if ("DSAPrivateKeyX957BER".equals(paramString)) {
      return encodeKeyData("DSAX957");
    }
    if ("DSAPrivateValue".equals(paramString))
    {
      if (this.b == null) {
        return new byte[0][];
      }
      return new byte[][] { e() };
    }
    if ("DSAPrivateKeyExtended".equals(paramString))
    {
      // An empty result means either that there is no key or that the key has no parameters.
      if ((this.b == null) || (!c())) {
        return new byte[0][];
      }
      byte[][] arrayOfByte = { e() };
      return ArrayUtil.concatCopies(ParamsCodec.encodeDomainParams("DSAParametersExtended", ((DSAPrivateKey)this.b).getParams()), arrayOfByte);
    }
    if ("KeyToken".equals(paramString))
    {
      // Works only for Pkcs11PrivateKey instances. It returns copies of the manufacturer ID and
      // key ID in that order, and setKeyData for KeyToken reads the key ID from index 1.
      if (!(this.b instanceof com.rsa.crypto.ncm.key.Pkcs11PrivateKey)) {
        throw new JSAFE_UnimplementedException("KeyToken is only supported for PKCS11 keys.");
      }
      com.rsa.crypto.ncm.key.Pkcs11Key localk = (com.rsa.crypto.ncm.key.Pkcs11PrivateKey)this.b;
      return new byte[][] { ArrayCopier.cloneBytes(localk.getManufacturerID()), ArrayCopier.cloneBytes(localk.getKeyID()) };
    }
    throw new JSAFE_UnimplementedException("Unsupported format: ");
  }
  
  public int getMaximumKeyLength()
  {
    return 4096;
  }
  
  public int getMinimumKeyLength()
  {
    return 512;
  }
  
  public String[] getSupportedGetFormats()
  {
    if (this.b == null) {
      return new String[0];
    }
    if (!c()) {
      return new String[] { "DSAPrivateValue", "DSAPrivateKeyBER", "DSAPrivateKeyX957BER" };
    }
    // Parameter-bearing formats are added only when c() is true; KeyToken is accepted by
    // getKeyData but is not listed here.
    return new String[] { "DSAPrivateKey", "DSAPrivateKeyExtended", "DSAPrivateValue", "DSAPrivateKeyBER", "DSAPrivateKeyX957BER" };
  }
  
  public String[] getSupportedSetFormats()
  {
    return new String[] { "DSAPrivateKey", "DSAPrivateKeyExtended", "DSAPrivateValue", "DSAPrivateKeyBER", "DSAPrivateKeyX957BER" };
  }
  
  public void setKeyData(String paramString, byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException
  {
    a();
    if ("DSAPrivateKey".equals(paramString)) {
      setKeyData(paramArrayOfByte);
    } else if (("DSAPrivateKeyBER".equals(paramString)) || ("DSAPrivateKeyX957BER".equals(paramString))) {
      b(paramArrayOfByte);
    } else if ("DSAPrivateValue".equals(paramString))
    {
      a(1, paramArrayOfByte);
      // Without parameters, the value goes to a(byte[][]) as is; with them, it is rebuilt against
      // the existing parameters.
      if (!c()) {
        a(paramArrayOfByte);
      } else {
        this.b = KeyDecoder.createPrivateKeyWithParams("DSA", paramArrayOfByte, ((DSAPrivateKey)this.b).getParams(), this.c);
      }
    }
    else if ("DSAPrivateKeyExtended".equals(paramString))
    {
      a(7, paramArrayOfByte);
      a(paramArrayOfByte);
    }
    else if ("KeyToken".equals(paramString))
    {
      // Without a module, only the key ID is kept
      if (this.c == null) {
        j = paramArrayOfByte[1];
        return;
      }
      // A monitoring wrapper is unwrapped so that the key builder comes from the delegate; a
      // builder that is not PKCS#11 fails the cast with ClassCastException.
      CryptoModule localCryptoModule = this.c;
      if ((localCryptoModule instanceof MonitoredCryptoModule)) {
        localCryptoModule = ((MonitoredCryptoModule)localCryptoModule).getDelegate();
      }
      com.rsa.crypto.ncm.key.Pkcs11KeyBuilder locale = (com.rsa.crypto.ncm.key.Pkcs11KeyBuilder)localCryptoModule.getKeyBuilder();
      // Only element 1, the key ID, is used to load the key.
      this.b = locale.loadPrivateKey(paramArrayOfByte[1]);
    }
    else
    {
      throw new JSAFE_UnimplementedException("Unsupported format: " + paramString);
    }
  }
  
  public void setKeyData(byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException
  {
    a(4, paramArrayOfByte);
    a(paramArrayOfByte);
  }
  
  Object writeReplace()
    throws NotSerializableException
  {
    try
    {
      // Serializes through encodeKeyData(null), so this call also fills the default BER cache.
      return new JSAFE_SerializedPrivateKey(getKeyData("DSAPrivateKeyBER")[0]);
    }
    catch (JSAFE_UnimplementedException localJSAFE_UnimplementedException) {}
    throw new NotSerializableException("Cannot serialize key type " + this.d);
  }
}
