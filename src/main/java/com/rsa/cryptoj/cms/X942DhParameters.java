/*
 * Stores X9.42 Diffie-Hellman domain parameters as six byte arrays and converts them between
 * X942DHParameterSpec and BER through DomainParamsCodec. In the order engineInit fills them, the
 * slots hold P, G, Q, J, the seed and the P generation counter. J and the counter come back as
 * null when their slots are empty.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.X942DHParameterSpec;

import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

public class X942DhParameters
  extends ParamsBase
{
  private static final String algorithmName = "DHParametersBER";
  /**
   * Six slots, indexed 0 to 5 in the order above; the array reference is final, and only its
   * entries change.
   */
  private final byte[][] components = new byte['\006'][];
  
  @Override
  protected String getAlgorithmName()
  {
    return "DHParametersBER";
  }
  
  @Override
  void decodeBer(byte[] paramArrayOfByte)
    throws IOException
  {
    byte[][] arrayOfByte;
    try
    {
      // A decode failure becomes an IOException without its cause.
      arrayOfByte = DomainParamsCodec.decodeDsaParamsX957(paramArrayOfByte, 0, true);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new IOException("Invalid BER encoding.");
    }
    // The six decoded arrays are stored by reference into the existing slots.
    components[0] = arrayOfByte[0];
    components[1] = arrayOfByte[1];
    components[2] = arrayOfByte[2];
    components[3] = arrayOfByte[3];
    components[4] = arrayOfByte[4];
    components[5] = arrayOfByte[5];
  }
  
  @Override
  byte[] encodeBer()
  {
    return DomainParamsCodec.encodeDhKeyParams("X942DH", components);
  }
  
  @Override
  void clearSensitive()
  {
    SensitiveData.SecretWiper.clearAll(components);
  }
  
  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramClass)
    throws InvalidParameterSpecException
  {
    if (paramClass == KeyAgreementParams.class)
    {
      clearSensitive();
      return null;
    }
    // Asking for either class returns an X942DHParameterSpec built from the slots.
    if ((paramClass != X942DHParameterSpec.class) && (paramClass != DHParameterSpec.class)) {
      throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }
    // Slots are read as unsigned magnitudes, so a single byte 0xFF becomes 255, not -1.
    BigInteger localBigInteger1 = new BigInteger(1, components[0]);
    
    BigInteger localBigInteger2 = new BigInteger(1, components[1]);
    
    BigInteger localBigInteger3 = new BigInteger(1, components[2]);
    
    BigInteger localBigInteger4 = components[3] == null ? null : new BigInteger(1, components[3]);
    
    // The seed array is passed on as stored, not copied.
    byte[] arrayOfByte = components[4];
    BigInteger localBigInteger5 = components[5] == null ? null : new BigInteger(1, components[5]);
    
    return new X942DHParameterSpec(localBigInteger1, localBigInteger2, localBigInteger3, localBigInteger4, arrayOfByte, localBigInteger5);
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    if ((paramAlgorithmParameterSpec instanceof KeyAgreementParams))
    {
      clearSensitive();
      return;
    }
    if ((paramAlgorithmParameterSpec instanceof X942DHParameterSpec))
    {
      X942DHParameterSpec localX942DHParameterSpec = (X942DHParameterSpec)paramAlgorithmParameterSpec;
      components[0] = BigIntegerCodec.toBytes(localX942DHParameterSpec.getP());
      components[1] = BigIntegerCodec.toBytes(localX942DHParameterSpec.getG());
      components[2] = BigIntegerCodec.toBytes(localX942DHParameterSpec.getQ());
      components[3] = BigIntegerCodec.toBytes(localX942DHParameterSpec.getJ());
      components[4] = localX942DHParameterSpec.getSeed();
      components[5] = BigIntegerCodec.toBytes(localX942DHParameterSpec.getPGenCounter());
    }
    else
    {
      throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }
  }
}
