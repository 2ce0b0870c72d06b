/*
 * Wraps a Diffie-Hellman public key object as a JSAFE_PublicKey and converts it to and from the
 * formats DHPublicKey (domain parameters followed by the public value), DHPublicValue and
 * DHPublicKeyBER. The format-named getKeyData and setKeyData dispatch on these names, while c()
 * decides whether the parameter-bearing format can be produced or offered. When a bare public
 * value is set, it is rebuilt against existing parameters if there are any, or into a
 * parameterless DH key otherwise.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class DHPublicKeyImpl
  extends JSAFE_PublicKey
{
  private static final String KEY_FORMAT = "DHPublicKey";
  private static final String VALUE_FORMAT = "DHPublicValue";
  private static final String BER_FORMAT = "DHPublicKeyBER";
  
  DHPublicKeyImpl(CryptoModule paramCryptoModule, PublicKey paramPublicKey)
  {
    super(paramCryptoModule, paramPublicKey.getAlg());
    this.b = paramPublicKey;
  }
  
  DHPublicKeyImpl(CryptoModule paramCryptoModule, String paramString)
  {
    super(paramCryptoModule, "DH");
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
      a(KeyEncoding.encodeDHPublicKey((DHPublicKey)this.b));
    }
    return new byte[][] { a() };
  }
  
  /**
   * True only when a key exists and carries domain parameters; gates the DHPublicKey format and
   * how a bare value is decoded.
   */
  protected boolean c()
  {
    return (this.b != null) && (((DHPublicKey)this.b).getParams() != null);
  }
  
  /**
   * Exposes the same parameters under the DomainParams type by delegating to getPQGParams.
   */
  public DomainParams d()
  {
    return getPQGParams();
  }
  
  /**
   * Unlike the private value, y is returned as octets with no length adjustment.
   */
  protected byte[] e()
  {
    return ((DHPublicKey)this.b).getY().toOctetString();
  }
  
  /**
   * b is cast and dereferenced directly, so calling this with no key throws NullPointerException.
   */
  public PQGParams getPQGParams()
  {
    return ((DHPublicKey)this.b).getParams();
  }
  
  public byte[][] getKeyData()
  {
    if ((this.b != null) && (c()))
    {
      PQGParams localPQGParams;
      String str;
      // X9.42 naming is chosen only for DHParams that include q; any other parameter object is
      // encoded as plain DH.
      if ((((DHPublicKey)this.b).getParams() instanceof DHParams) && (((DHPublicKey)this.b).getParams().getQ() != null))
      {
        localPQGParams = ((DHPublicKey)this.b).getParams();
        str = "X942DH";
      }
      else
      {
        localPQGParams = ((DHPublicKey)this.b).getParams();
        str = "DH";
      }
      // The result is the encoded parameter arrays with y appended as the last element.
      return ArrayUtil.concatCopies(ParamsCodec.encodeDomainParams(str, localPQGParams), new byte[][] { e() });
    }
    return new byte[0][];
  }
  
  public byte[][] getKeyData(String paramString)
    throws JSAFE_UnimplementedException
  {
    if ("DHPublicKey".equals(paramString)) {
      return getKeyData();
    }
    if ("DHPublicKeyBER".equals(paramString)) {
      return getBerKeyData();
    }
    if ("DHPublicValue".equals(paramString))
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
      return new String[] { "DHPublicValue", "DHPublicKeyBER" };
    }
    return new String[] { "DHPublicKey", "DHPublicValue", "DHPublicKeyBER" };
  }
  
  public String[] getSupportedSetFormats()
  {
    return new String[] { "DHPublicKey", "DHPublicValue", "DHPublicKeyBER" };
  }
  
  public void setKeyData(String paramString, byte[][] paramArrayOfByte)
    throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException
  {
    b();
    if ("DHPublicKey".equals(paramString)) {
      setKeyData(paramArrayOfByte);
    } else if ("DHPublicKeyBER".equals(paramString)) {
      b(paramArrayOfByte);
    } else if ("DHPublicValue".equals(paramString))
    {
      a(1, paramArrayOfByte);
      // With existing parameters, y is rebuilt against them; otherwise createPublicKey builds a DH
      // key from the value alone, which then offers only the value and BER formats.
      if (c()) {
        this.b = KeyDecoder.createPublicKeyWithParams("DH", paramArrayOfByte, ((DHPublicKey)this.b).getParams(), this.c);
      } else {
        this.b = KeyDecoder.createPublicKey("DH", paramArrayOfByte, this.c);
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
}
