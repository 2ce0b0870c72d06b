/*
 * Holds DSA domain parameters in h, and either generates them or converts them to and from
 * byte-array formats. Generation takes two steps. generateInit validates the prime size, subprime
 * size and digest, builds a generator in d through initParamGenerator and sets state to 2.
 * generate then requires state 2 and replaces h with a newly generated set. Conversions dispatch
 * on four format names: DSAParameters, DSAParametersExtended, and two BER forms that differ only
 * in the name passed to the encoder.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_InvalidUseException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_Session;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.SecureRandom;

public final class DSAParametersImpl
  extends JSAFE_Parameters
{
  private static final String PARAMS_FORMAT = "DSAParameters";
  private static final String PARAMS_BER_FORMAT = "DSAParametersBER";
  private static final String PARAMS_EXTENDED_FORMAT = "DSAParametersExtended";
  private static final String PARAMS_X957_BER_FORMAT = "DSAParametersX957BER";
  /**
   * generate and generateReInit require STATE_INITIALIZED, and generateInit is the only method
   * that sets it, after all of its checks pass.
   */
  private static final int STATE_NEW = 1;
  private static final int STATE_INITIALIZED = 2;
  /**
   * digestName, primeLength and subprimeLength are set by generateInit and read by
   * initParamGenerator, including on generateReInit.
   */
  private String digestName;
  private int primeLength;
  private int subprimeLength;
  /**
   * True when the size pair is not one that isValidSizes accepts; b() then names the PQG generator
   * instead of DSA.
   */
  private boolean usePqg = false;
  
  private int state = 1;
  
  DSAParametersImpl(CryptoModule paramCryptoModule, DomainParams paramDomainParams, String paramString)
  {
    super(paramCryptoModule, paramString);
    this.h = paramDomainParams;
  }
  
  DSAParametersImpl(CryptoModule paramCryptoModule, String paramString1, String paramString2)
  {
    super(paramCryptoModule, paramString2);
  }
  
  /**
   * Maps a numeric digest code to a name through DigestUtil; a code that it cannot map comes back
   * as null and is reported as an invalid parameter.
   */
  public static String getDigestName(int paramInt)
    throws JSAFE_InvalidParameterException
  {
    String str = DigestUtil.lookupDigestName(paramInt, null);
    if (str == null) {
      throw new JSAFE_InvalidParameterException("DSA Digest Algorithm must be an integer between 1-5");
    }
    return str;
  }
  
  /**
   * Accepts only the pairs (1024,160), (2048,224), (2048,256) and (3072,256); for example,
   * (2048,160) returns false.
   */
  public static boolean isValidSizes(int paramInt1, int paramInt2)
  {
    if ((paramInt1 == 1024) && (paramInt2 == 160)) {
      return true;
    }
    if ((paramInt1 == 2048) && ((paramInt2 == 224) || (paramInt2 == 256))) {
      return true;
    }
    return (paramInt1 == 3072) && (paramInt2 == 256);
  }
  
  /**
   * Maps subprime bits to a SHA variant of the same width; any size other than 160, 224 or 256
   * throws.
   */
  public static String getQDigestName(int paramInt)
    throws JSAFE_InvalidParameterException
  {
    String str;
    if (paramInt == 160) {
      str = "SHA1";
    } else if (paramInt == 224) {
      str = "SHA224";
    } else if (paramInt == 256) {
      str = "SHA256";
    } else {
      throw new JSAFE_InvalidParameterException("primeQ size can only bw 160, 224 or 256 bits");
    }
    return str;
  }
  
  /**
   * Decoding failures from the codec are rewrapped as JSAFE_InputException that carries the codec
   * message.
   */
  private void setExtendedParameters(byte[][] paramArrayOfByte)
    throws JSAFE_InputException
  {
    a(6, paramArrayOfByte);
    try
    {
      this.h = ParamsCodec.decodeDomainParams("DSA", paramArrayOfByte, this.c.getKeyBuilder());
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new JSAFE_InputException("Invalid DSA parameters: " + localInvalidAlgorithmParameterException.getMessage());
    }
  }
  
  /**
   * Re-encodes the first three arrays of getParameterData as one BER blob, with the name choosing
   * the variant (null for the default); with no parameters that array is empty, so callers check h
   * first.
   */
  private byte[] encodeParameters(String paramString)
    throws JSAFE_UnimplementedException
  {
    byte[][] arrayOfByte = getParameterData();
    try
    {
      return DomainParamsCodec.encodeDsaParamsWithName(paramString, arrayOfByte[0], arrayOfByte[1], arrayOfByte[2]);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new JSAFE_UnimplementedException(localInvalidAlgorithmParameterException);
    }
  }
  
  /**
   * Out-of-range primes are rejected, then the subprime is picked by prime size: up to 1024 gives
   * 160, up to 2048 gives 224, and anything larger gives 256. For example, 1536 gives 224 and 3072
   * gives 256.
   */
  private static int getSubprimeLength(int paramInt)
    throws JSAFE_InvalidParameterException
  {
    int i;
    if ((paramInt < 512) || (paramInt > 4096)) {
      throw new JSAFE_InvalidParameterException("primeP size MUST be between 512 and 4096.");
    }
    if (paramInt <= 1024) {
      i = 160;
    } else if (paramInt <= 2048) {
      i = 224;
    } else {
      i = 256;
    }
    return i;
  }
  
  protected byte[] a()
    throws JSAFE_UnimplementedException
  {
    return encodeParameters(null);
  }
  
  /**
   * Generator name used by initParamGenerator; non-standard size pairs select PQG.
   */
  protected String b()
  {
    return this.usePqg ? "PQG" : "DSA";
  }
  
  /**
   * Each call replaces h with a new set from the generator in d, which initParamGenerator left in
   * place, so repeated calls reuse it.
   */
  public void generate()
    throws JSAFE_InvalidUseException
  {
    if (this.state != 2) {
      throw new JSAFE_InvalidUseException("Object not initialized.");
    }
    this.h = ((DomainParams)this.d.generate());
  }
  
  public void generateInit(int[] paramArrayOfInt, SecureRandom paramSecureRandom)
    throws JSAFE_InvalidParameterException
  {
    // A random source already in j is kept; the argument is used only when j is null.
    if (this.j == null) {
      this.j = paramSecureRandom;
    }
    if ((paramArrayOfInt == null) || (paramArrayOfInt.length < 1)) {
      throw new JSAFE_InvalidParameterException("Incorrect Number of DSA param gen parameters: expected at least 1 (primeLen). ");
    }
    this.primeLength = paramArrayOfInt[0];
    // For example, 2048 passes, while 2000 fails because 2000 % 64 = 16.
    if ((this.primeLength < 512) || (this.primeLength > 4096) || (this.primeLength % 64 != 0)) {
      throw new JSAFE_InvalidParameterException("Invalid DSA prime size. Should be between 512 and 4096 and a multiple of 64 bits.");
    }
    // With one value, the subprime and digest both follow from the prime: 2048 gives 224 bits and
    // SHA224.
    if (paramArrayOfInt.length == 1)
    {
      this.subprimeLength = getSubprimeLength(this.primeLength);
      this.digestName = getQDigestName(this.subprimeLength);
    }
    else if (paramArrayOfInt.length == 2)
    {
      this.subprimeLength = paramArrayOfInt[1];
      this.digestName = getQDigestName(this.subprimeLength);
    }
    else
    {
      this.subprimeLength = paramArrayOfInt[1];
      this.digestName = getDigestName(paramArrayOfInt[2]);
    }
    // Non-standard size pairs fall back to PQG generation
    this.usePqg = (!isValidSizes(this.primeLength, this.subprimeLength));
    // In FIPS mode, only pairs that isValidSizes accepts may be used. For example, a 1536-bit
    // prime derives a 224-bit subprime, isValidSizes(1536, 224) is false, and the call is
    // rejected.
    if ((FipsConfig.isFips140Compliant()) && (this.usePqg)) {
      throw new JSAFE_InvalidParameterException("Invalid DSA FIPS 186 prime size.");
    }
    initParamGenerator();
    if (this.j == null) {
      throw new JSAFE_InvalidParameterException("DSA Parameter generation needs a random number generating object.");
    }
    // Set last, so that any exception above leaves state as it was.
    this.state = 2;
  }
  
  public void generateInit(int[] paramArrayOfInt, SecureRandom paramSecureRandom, JSAFE_Session[] paramArrayOfJSAFE_Session)
    throws JSAFE_InvalidParameterException
  {
    generateInit(paramArrayOfInt, paramSecureRandom);
  }
  
  /**
   * Rebuilds the generator from the stored sizes and digest without validating them again.
   */
  public void generateReInit()
    throws JSAFE_InvalidUseException
  {
    if (this.state != 2) {
      throw new JSAFE_InvalidUseException("Cannot reinitialize, object not initialized.");
    }
    initParamGenerator();
  }
  
  /**
   * Returns an empty array when h is null; otherwise h is encoded under the extended name.
   */
  private byte[][] getExtendedParameterData()
  {
    if (this.h == null) {
      return new byte[0][];
    }
    return ParamsCodec.encodeDomainParams("DSAParametersExtended", this.h);
  }
  
  /**
   * Builds the inputs from the stored fields, creates the generator named by b(), and initializes
   * it with the value from c().
   */
  private void initParamGenerator()
  {
    AlgInputParams localAlgInputParams = this.c.newAlgInputParams();
    localAlgInputParams.set("primeLen", this.primeLength);
    localAlgInputParams.set("subprimeLen", this.subprimeLength);
    localAlgInputParams.set("digest", this.digestName);
    this.d = this.c.newAlgParamGenerator(b());
    this.d.initGen(localAlgInputParams, c());
  }
  
  /**
   * Returns the encoded h, or an empty array when h is null; encodeParameters reads the first
   * three elements of this result.
   */
  public byte[][] getParameterData()
  {
    if (this.h == null) {
      return new byte[0][];
    }
    return ParamsCodec.encodeDomainParams("DSA", this.h);
  }
  
  public byte[][] getParameterData(String paramString)
    throws JSAFE_UnimplementedException
  {
    if ("DSAParameters".equals(paramString)) {
      return getParameterData();
    }
    if ("DSAParametersBER".equals(paramString))
    {
      if (this.h == null) {
        return new byte[0][];
      }
      return new byte[][] { a() };
    }
    // Same parameters as the BER form, encoded under the DSAX957 variant name.
    if ("DSAParametersX957BER".equals(paramString))
    {
      if (this.h == null) {
        return new byte[0][];
      }
      return new byte[][] { encodeParameters("DSAX957") };
    }
    if ("DSAParametersExtended".equals(paramString)) {
      return getExtendedParameterData();
    }
    throw new JSAFE_UnimplementedException("Unknown format");
  }
  
  public String[] getSupportedGetFormats()
  {
    if (this.h == null) {
      return new String[0];
    }
    // Once h exists, all four formats are offered; with no parameters, none are.
    return new String[] { "DSAParameters", "DSAParametersExtended", "DSAParametersBER", "DSAParametersX957BER" };
  }
  
  public String[] getSupportedSetFormats()
  {
    return new String[] { "DSAParameters", "DSAParametersExtended", "DSAParametersBER", "DSAParametersX957BER" };
  }
  
  public void setParameterData(String paramString, byte[][] paramArrayOfByte)
    throws JSAFE_InputException, JSAFE_UnimplementedException
  {
    if ("DSAParameters".equals(paramString)) {
      setParameterData(paramArrayOfByte);
    } else if (("DSAParametersBER".equals(paramString)) || ("DSAParametersX957BER".equals(paramString))) {
      a(paramArrayOfByte);
    } else if ("DSAParametersExtended".equals(paramString)) {
      setExtendedParameters(paramArrayOfByte);
    } else {
      throw new JSAFE_UnimplementedException("Unimplemented DSA parameter format.");
    }
  }
  
  public void setParameterData(byte[][] paramArrayOfByte)
    throws JSAFE_InputException
  {
    a(3, paramArrayOfByte);
    try
    {
      // Codec failures are rewrapped as JSAFE_InputException.
      this.h = ParamsCodec.decodeDomainParams("DSA", paramArrayOfByte, this.c.getKeyBuilder());
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new JSAFE_InputException(localInvalidAlgorithmParameterException);
    }
  }
}
