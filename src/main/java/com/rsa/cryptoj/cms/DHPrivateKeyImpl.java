/*
 * Wraps a Diffie-Hellman private key object as a JSAFE_PrivateKey and converts it to and from
 * named byte-array formats. getKeyData(String) and setKeyData(String, byte[][]) dispatch on three
 * names: DHPrivateKey (encoded domain parameters followed by the private value), DHPrivateValue
 * (the private value alone) and DHPrivateKeyBER (one encoded blob). c() reports whether domain
 * parameters are present, and both the getters and getSupportedGetFormats use it to offer the
 * parameter-bearing format only when it can be produced. For Java serialization, writeReplace
 * substitutes a JSAFE_SerializedPrivateKey built from the BER form.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_SerializedPrivateKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.NotSerializableException;

public final class DHPrivateKeyImpl
  extends JSAFE_PrivateKey
{
  private static final String KEY_FORMAT = "DHPrivateKey";
  private static final String VALUE_FORMAT = "DHPrivateValue";
  private static final String BER_FORMAT = "DHPrivateKeyBER";
  private static final long serialVersionUID = 3848981025511839625L;
  
  /**
   * Takes the algorithm name from the given key, so a null key fails here with
   * NullPointerException.
   */
  DHPrivateKeyImpl(CryptoModule paramCryptoModule, PrivateKey paramPrivateKey)
  {
    super(paramCryptoModule, paramPrivateKey.getAlg());
    this.b = paramPrivateKey;
  }
  
  /**
   * Assigns no key, so the getters return empty arrays while b is null.
   */
  DHPrivateKeyImpl(CryptoModule paramCryptoModule, String paramString)
  {
    super(paramCryptoModule, paramString);
  }
  
  /**
   * Returns the BER form as a one-element array, or an empty array when b is null.
   */
  private byte[][] getBerKeyData()
  {
    if (this.b == null) {
      return new byte[0][];
    }
    // Encode once and cache the BER form
    if (!k) {
      a(KeyEncoding.encodeDHPrivateKey((DHPrivateKey)this.b));
    }
    return new byte[][] { b() };
  }
  
  /**
   * The full DHPrivateKey format needs both a key and its domain parameters; this check gates that
   * format in the getters and decides how a bare private value is stored.
   */
  protected boolean c()
  {
    return (this.b != null) && (((DHPrivateKey)this.b).getParams() != null);
  }
  
  /**
   * When the parameters carry a subprime q, the octets of x are passed to b along with q's byte
   * length, rounded up: a 256-bit q gives (256+7)/8 = 32, and a 255-bit q also gives 32.
   */
  protected byte[] e()
  {
    byte[] arrayOfByte = ((DHPrivateKey)this.b).getX().toOctetString();
    if ((((DHPrivateKey)this.b).getParams() != null) && (((DHPrivateKey)this.b).getParams().getQ() != null)) {
      arrayOfByte = b(arrayOfByte, (((DHPrivateKey)this.b).getParams().getQ().getBitLength() + 7) / 8);
    }
    return arrayOfByte;
  }
  
  protected DomainParams f()
  {
    return ((DHPrivateKey)this.b).getParams();
  }
  
  public byte[][] getKeyData()
  {
    if ((this.b != null) && (c()))
    {
      PQGParams localPQGParams;
      String str;
      // X9.42 naming is chosen only when the parameters are DHParams and include q; any other
      // parameter object is encoded under plain DH naming.
      if ((((DHPrivateKey)this.b).getParams() instanceof DHParams) && (((DHPrivateKey)this.b).getParams().getQ() != null))
      {
        localPQGParams = ((DHPrivateKey)this.b).getParams();
        str = "X942DH";
      }
      else
      {
        localPQGParams = ((DHPrivateKey)this.b).getParams();
        str = "DH";
      }
      // The result is the encoded parameter arrays with the private value appended as the last
      // element.
      return ArrayUtil.concatCopies(ParamsCodec.encodeDomainParams(str, localPQGParams), new byte[][] { e() });
    }
    return new byte[0][];
  }
  
  public byte[][] getKeyData(String paramString)
    throws JSAFE_UnimplementedException
  {
    if ("DHPrivateKey".equals(paramString)) {
      return getKeyData();
    }
    if ("DHPrivateKeyBER".equals(paramString)) {
      return getBerKeyData();
    }
    // Unlike DHPrivateKey, this format needs only a key, not domain parameters.
    if ("DHPrivateValue".equals(paramString))
    {
      if (this.b == null) {
        return new byte[0][];
      }
      return new byte[][] { e() };
    }
    throw new JSAFE_UnimplementedException("Unsupported format: " + paramString);
  }
  
  public int getMaximumKeyLength()
  {
    return 2048;
  }
  
  public int getMinimumKeyLength()
  {
    return 256;
  }
  
  /**
   * No formats with no key, the value and BER forms without parameters, and all three once
   * parameters exist.
   */
  public String[] getSupportedGetFormats()
  {
    if (this.b == null) {
      return new String[0];
    }
    if (!c()) {
      return new String[] { "DHPrivateValue", "DHPrivateKeyBER" };
    }
    return new String[] { "DHPrivateKey", "DHPrivateValue", "DHPrivateKeyBER" };
  }
  
  public String[] getSupportedSetFormats()
  {
    return new String[] { "DHPrivateKey", "DHPrivateValue", "DHPrivateKeyBER" };
  }
  
  public void setKeyData(String paramString, byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException
  {
    a();
    if ("DHPrivateKey".equals(paramString)) {
      setKeyData(paramArrayOfByte);
    } else if ("DHPrivateKeyBER".equals(paramString)) {
      b(paramArrayOfByte);
    } else if ("DHPrivateValue".equals(paramString))
    {
      a(1, paramArrayOfByte);
      // With parameters already present, the new value is rebuilt against them through KeyDecoder;
      // otherwise the arrays go to a(byte[][]) unchanged.
      if (c()) {
        this.b = KeyDecoder.createPrivateKeyWithParams("DH", paramArrayOfByte, ((DHPrivateKey)this.b).getParams(), this.c);
      } else {
        a(paramArrayOfByte);
      }
    }
    else
    {
      throw new JSAFE_UnimplementedException("Unsupported format: " + paramString);
    }
  }
  
  public void setKeyData(byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException
  {
    // Null, or any count other than 4 or 7 arrays, is rejected before anything is stored.
    if ((paramArrayOfByte == null) || ((paramArrayOfByte.length != 4) && (paramArrayOfByte.length != 7))) {
      throw new JSAFE_InvalidKeyException("Invalid key data length, expected 4 or 7.");
    }
    a(paramArrayOfByte);
  }
  
  Object writeReplace()
    throws NotSerializableException
  {
    try
    {
      // Only the first element of the BER format is serialized; a JSAFE_UnimplementedException
      // from it is turned into NotSerializableException naming d.
      return new JSAFE_SerializedPrivateKey(getKeyData("DHPrivateKeyBER")[0]);
    }
    catch (JSAFE_UnimplementedException localJSAFE_UnimplementedException) {}
    throw new NotSerializableException("Cannot serialize key type " + this.d);
  }
}
