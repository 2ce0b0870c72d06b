/*
 * Keeps RC5-CBC parameters as version, rounds, block size and an optional IV, and moves them
 * between RC5ParameterSpec and a BER "RC5-CBC-Parameters" sequence. The block size is stored as
 * twice the spec's word size and halved on the way out: a word size of 32 is stored and encoded as
 * 64, then read back as 32. Passing KeyAgreementParams, as a spec or as the requested class, wipes
 * the values instead of converting them.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.spec.RC5ParameterSpec;

public class Rc5Parameters
  extends ParamsBase
{
  private static final String templateName = "RC5-CBC-Parameters";
  private static final String algorithmName = "RC5Parameters";
  private int version;
  private int rounds;
  private int blockSizeInBits;
  private byte[] iv;
  
  @Override
  protected String getAlgorithmName()
  {
    return "RC5Parameters";
  }
  
  @Override
  void decodeBer(byte[] paramArrayOfByte)
    throws IOException
  {
    // Null input and input shorter than two bytes are rejected before decoding.
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length < 2)) {
      throw new IOException("Invalid BER encoding.");
    }
    try
    {
      SequenceValue localSequenceValue = (SequenceValue)Asn1Codec.decode("RC5-CBC-Parameters", paramArrayOfByte);
      
      version = ((Asn1Integer)localSequenceValue.getByIdentifier("version")).intValue();
      rounds = ((Asn1Integer)localSequenceValue.getByIdentifier("rounds")).intValue();
      blockSizeInBits = ((Asn1Integer)localSequenceValue.getByIdentifier("blockSizeInBits")).intValue();
      // The IV is optional in the sequence and is assigned only when present.
      Asn1OctetString localAsn1OctetString = (Asn1OctetString)localSequenceValue.getByIdentifier("iv");
      if (localAsn1OctetString != null) {
        iv = localAsn1OctetString.getOctets();
      }
      return;
    }
    catch (Asn1Exception localAsn1Exception)
    {
      // The ASN.1 error is replaced by an IOException that does not carry it as the cause.
      throw new IOException("Invalid BER encoding.");
    }
  }
  
  @Override
  byte[] encodeBer()
  {
    // Elements follow the sequence order: version, rounds and blockSizeInBits as INTEGERs, then
    // the IV as an OCTET STRING only when one is held.
    List localArrayList = new ArrayList();
    
    localArrayList.add(Asn1Codec.newValue(Asn1ParameterTypes.INTEGER, Integer.valueOf(version)));
    
    localArrayList.add(Asn1Codec.newValue(Asn1ParameterTypes.INTEGER, Integer.valueOf(rounds)));
    
    localArrayList.add(Asn1Codec.newValue(Asn1ParameterTypes.INTEGER, Integer.valueOf(blockSizeInBits)));
    if (iv != null) {
      localArrayList.add(Asn1Codec.newValue((Asn1Type)Asn1Tag.OCTET_STRING, (Object)iv));
    }
    SequenceValue localSequenceValue = Asn1Codec.newSequence("RC5-CBC-Parameters", localArrayList);
    
    return Asn1Codec.encode(localSequenceValue);
  }
  
  @Override
  void clearSensitive()
  {
    // The IV array is wiped in place but the reference is kept, so later specs and encodings still
    // include the wiped array.
    version = 0;
    rounds = 0;
    blockSizeInBits = 0;
    SensitiveData.SecretWiper.clear(iv);
  }
  
  @Override
  public AlgorithmParameterSpec engineGetParameterSpec(Class paramClass)
    throws InvalidParameterSpecException
  {
    if (paramClass == KeyAgreementParams.class)
    {
      clearSensitive();
      return null;
    }
    if (RC5ParameterSpec.class != paramClass) {
      throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }
    // With an IV the four-argument constructor is used; without one, the three-argument form.
    return iv != null ? new RC5ParameterSpec(version, rounds, blockSizeInBits / 2, iv) : new RC5ParameterSpec(version, rounds, blockSizeInBits / 2);
  }
  
  @Override
  public void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    if ((paramAlgorithmParameterSpec instanceof KeyAgreementParams))
    {
      clearSensitive();
      return;
    }
    if ((paramAlgorithmParameterSpec instanceof RC5ParameterSpec))
    {
      RC5ParameterSpec localRC5ParameterSpec = (RC5ParameterSpec)paramAlgorithmParameterSpec;
      version = localRC5ParameterSpec.getVersion();
      rounds = localRC5ParameterSpec.getRounds();
      // The block size is twice the spec's word size; it is stored in the field named
      // blockSizeInBits and encoded under that name.
      blockSizeInBits = localRC5ParameterSpec.getWordSize() * 2;
      iv = localRC5ParameterSpec.getIV();
    }
    else
    {
      throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
    }
  }
}
