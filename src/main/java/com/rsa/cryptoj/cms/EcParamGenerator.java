/*
 * Sets up three kinds of work: full EC domain-parameter generation, base-point generation for a
 * loaded curve, or verification of a loaded curve. A state field records which init call came
 * last. An ECParameterSpec, or an ECGenParameterSpec naming a standard curve, loads fixed domain
 * parameters and waits in state 4. From there, init(strength, random) prepares verification (state
 * 2), or a "generatebase" name prepares base-point generation (state 3). Any other
 * ECGenParameterSpec is parsed as a "generate-..." string and handed to the base class for full
 * generation (state 1).
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.SecureRandom;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

public class EcParamGenerator
  extends ParamGeneratorBase
{
  private static final String nullSpecMessage = "Algorithm parameter spec cannot be null.";
  private static final String illegalSpecMessage = "Illegal parameter generation spec string.";
  private static final int STATE_GENERATE = 1;
  private static final int STATE_VERIFY = 2;
  private static final int STATE_GENERATED = 3;
  private static final int STATE_VERIFY_PENDING = 4;
  /**
   * Curve loaded for verification or base-point generation; createBaseGenInput and the int
   * createGenInput both read it, so an init that loaded a curve must come first.
   */
  private ECParams domainParams;
  /**
   * Starts at 0 because initDefault does nothing here, so engineGenerateParameters throws "Object
   * not initialized" until an init call succeeds. The values 1 to 4 match the STATE_ constants,
   * though the checks below use them as literals.
   */
  private int state;
  
  public EcParamGenerator(FipsContextState paramFipsContextState, List<DeviceType> paramList)
  {
    super("EC", "EC", paramFipsContextState, paramList);
  }
  
  /**
   * Parses "generatebase[-digest[-seedhex]]". The field size sets a byte length, e.g. 256 bits
   * gives (256+7)/8 = 32 and 521 bits gives 66. That length sizes a random seed and picks the
   * default digest through DigestUtil.digestForLength.
   */
  private AlgInputParams createBaseGenInput(String paramString, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    String[] arrayOfString = paramString.split("-");
    if ((arrayOfString.length < 1) || (arrayOfString.length > 3)) {
      throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.");
    }
    if (!"generatebase".equalsIgnoreCase(arrayOfString[0])) {
      throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.");
    }
    AlgInputParams localAlgInputParams = cryptoModule.newAlgInputParams();
    
    int i = (domainParams.getFieldSize() + 7) / 8;
    
    String str = null;
    if (arrayOfString.length < 2) {
      str = DigestUtil.digestForLength(i);
    } else if (DigestUtil.lookupDigest(arrayOfString[1]) != -1) {
      str = arrayOfString[1];
    } else {
      throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.: invalid digest.");
    }
    byte[] arrayOfByte = null;
    // Without a third token the seed is fresh random bytes of the field byte length; with one, it
    // is decoded from hex, and a null result from fromHex is rejected.
    if (arrayOfString.length < 3)
    {
      arrayOfByte = new byte[i];
      
      paramSecureRandom.nextBytes(arrayOfByte);
    }
    else
    {
      arrayOfByte = ArrayUtil.fromHex(arrayOfString[2]);
      if (arrayOfByte == null) {
        throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string. invalid hex string for seed bytes");
      }
    }
    localAlgInputParams.set("domainParams", domainParams);
    localAlgInputParams.set("seed", arrayOfByte);
    localAlgInputParams.set("digest", str);
    
    return localAlgInputParams;
  }
  
  /**
   * Maps a security strength in bits to a digest: up to 80 gives SHA224, up to 112 SHA256, up to
   * 128 SHA384, higher SHA512. For example, 96 gives SHA256.
   */
  private static String digestForStrength(int paramInt)
  {
    if (paramInt <= 80) {
      return "SHA224";
    }
    if (paramInt <= 112) {
      return "SHA256";
    }
    if (paramInt <= 128) {
      return "SHA384";
    }
    return "SHA512";
  }
  
  @Override
  AlgInputParams createGenInput(int paramInt, SecureRandom paramSecureRandom)
  {
    AlgInputParams localAlgInputParams = cryptoModule.newAlgInputParams();
    
    localAlgInputParams.set("domainParams", domainParams);
    localAlgInputParams.set("securityStrength", paramInt);
    return localAlgInputParams;
  }
  
  @Override
  AlgInputParams createGenInput(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    if (paramAlgorithmParameterSpec == null) {
      throw new InvalidAlgorithmParameterException("Algorithm parameter spec cannot be null.");
    }
    if (!(paramAlgorithmParameterSpec instanceof ECGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Invalid spec for EC param gen.");
    }
    ECGenParameterSpec localECGenParameterSpec = (ECGenParameterSpec)paramAlgorithmParameterSpec;
    
    AlgInputParams localAlgInputParams = cryptoModule.newAlgInputParams();
    
    // Expects 5 to 7 tokens:
    // "generate-strength-type-mode-trialDivisionBound[-maxCofactor[-useTables]]". For example,
    // "generate-128-prime-2-1000" gives strength 128, a prime curve, a random curve and point,
    // bound 1000 and useTables false.
    String[] arrayOfString = localECGenParameterSpec.getName().split("-");
    if ((arrayOfString.length >= 5) && (arrayOfString.length <= 7))
    {
      int i;
      if (!"generate".equalsIgnoreCase(arrayOfString[0])) {
        throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.");
      }
      try
      {
        i = Integer.parseInt(arrayOfString[1]);
      }
      catch (NumberFormatException localNumberFormatException1)
      {
        throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.", localNumberFormatException1);
      }
      localAlgInputParams.set("securityStrength", Integer.parseInt(arrayOfString[1]));
      
      if ((!arrayOfString[2].equalsIgnoreCase("prime")) && (!arrayOfString[2].equalsIgnoreCase("binary")) && (!arrayOfString[2].equalsIgnoreCase("onb"))) {
        throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.");
      }
      localAlgInputParams.set("curveType", arrayOfString[2]);
      try
      {
        int j = Integer.parseInt(arrayOfString[3]);
        
        // Mode 1 makes only the curve verifiably random, 2 both curve and point, and 3 only the
        // point; any other integer, such as 0, sets neither.
        localAlgInputParams.set("verifiablyRandomCurve", (j == 1) || (j == 2));
        
        int k = (j == 2) || (j == 3) ? 1 : 0;
        
        localAlgInputParams.set("verifiablyRandomPoint", (j == 2) || (j == 3));
        // A verifiably random point needs a seed as long as the output of the digest chosen from
        // the strength, so strength 128 draws an SHA384-length seed.
        if (k != 0)
        {
          String str = digestForStrength(i);
          int m = DigestUtil.getDigestLength(str);
          localAlgInputParams.set("digest", str);
          
          byte[] arrayOfByte = new byte[m];
          
          paramSecureRandom.nextBytes(arrayOfByte);
          localAlgInputParams.set("seed", arrayOfByte);
        }
      }
      catch (NumberFormatException localNumberFormatException2)
      {
        throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.", localNumberFormatException2);
      }
      try
      {
        localAlgInputParams.set("trialDivisionBound", Integer.parseInt(arrayOfString[4]));
      }
      catch (NumberFormatException localNumberFormatException3)
      {
        throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.", localNumberFormatException3);
      }
      if (arrayOfString.length >= 6) {
        try
        {
          localAlgInputParams.set("maxCofactor", Integer.parseInt(arrayOfString[5]));
        }
        catch (NumberFormatException localNumberFormatException4)
        {
          throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.", localNumberFormatException4);
        }
      }
      if (arrayOfString.length == 7) {
        try
        {
          int n = Integer.parseInt(arrayOfString[6]);
          localAlgInputParams.set("useTables", n != 0);
        }
        catch (NumberFormatException localNumberFormatException5)
        {
          throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.", localNumberFormatException5);
        }
      } else {
        localAlgInputParams.set("useTables", false);
      }
      return localAlgInputParams;
    }
    throw new InvalidAlgorithmParameterException("Illegal parameter generation spec string.");
  }
  
  @Override
  protected void initDefault() {}
  
  @Override
  protected AlgorithmParameterSpec convertSpec(AlgorithmParams paramAlgorithmParams)
  {
    return CurveParamsFactory.toEcExtendedSpec((ECParams)paramAlgorithmParams);
  }
  
  @Override
  protected AlgorithmParameters engineGenerateParameters()
  {
    // States 1 and 3 both generate through the shared generator. State 2 runs the verification
    // prepared by init(int) and, if it passes, returns the loaded curve itself.
    switch (state)
    {
    case 3: 
    case 1: 
      return super.engineGenerateParameters();
    case 2: 
      if (!generator.verify()) {
        throw new SecurityException("Verification of EC parameters failed.");
      }
      return toAlgorithmParameters(domainParams);
    case 4: 
      throw new SecurityException("Verification initialization incomplete, a call init(strength, random) is required.");
    }
    throw new SecurityException("Object not initialized");
  }
  
  @Override
  protected void engineInit(int paramInt, java.security.SecureRandom paramSecureRandom)
  {
    // Allowed once a curve is loaded (4) and again after an earlier verification init (2), so the
    // strength can be reset.
    if ((state == 4) || (state == 2))
    {
      com.rsa.crypto.SecureRandom localSecureRandom = RandomConfig.convert(paramSecureRandom, context);
      AlgInputParams localAlgInputParams = createGenInput(paramInt, localSecureRandom);
      
      generator.initVerify(localAlgInputParams, localSecureRandom);
      state = 2;
    }
    else
    {
      throw new SecurityException("Could not initialize for verification, parameters to verify have not been set. ");
    }
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec, java.security.SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    if (state != 4)
    {
      if (!(paramAlgorithmParameterSpec instanceof ECGenParameterSpec))
      {
        if ((paramAlgorithmParameterSpec instanceof ECParameterSpec))
        {
          ECParams localECParams = EcKeyFactory.toECParams((ECParameterSpec)paramAlgorithmParameterSpec, cryptoModule.getKeyBuilder());
          
          domainParams = localECParams;
          state = 4;
        }
        else
        {
          throw new InvalidAlgorithmParameterException("Invalid algorithm parameters for EC param gen (or verification)");
        }
      }
      else
      {
        // toStandardName returns null for names it does not know, and such names go to the
        // generation-string parser instead.
        String str1 = CurveNames.toStandardName(((ECGenParameterSpec)paramAlgorithmParameterSpec).getName());
        if (str1 != null)
        {
          ECParams localECParams = cryptoModule.getKeyBuilder().newECParams(str1);
          
          domainParams = localECParams;
          state = 4;
        }
        else
        {
          // The base call runs before the fields change, so if it throws, the previous state and
          // curve stay as they were.
          super.engineInit(paramAlgorithmParameterSpec, paramSecureRandom);
          domainParams = null;
          state = 1;
        }
      }
    }
    else
    {
      // In state 4 only an ECGenParameterSpec is accepted, and its name must be a "generatebase"
      // string; the loaded curve stays in place.
      if (!(paramAlgorithmParameterSpec instanceof ECGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("Expected ECGenParameterSpec for base point generation, or a call to init(int strength, random) for verification.");
      }
      com.rsa.crypto.SecureRandom localSecureRandom = RandomConfig.convert(paramSecureRandom, context);
      
      String str2 = ((ECGenParameterSpec)paramAlgorithmParameterSpec).getName();
      
      AlgInputParams localAlgInputParams = createBaseGenInput(str2, localSecureRandom);
      try
      {
        generator.initGen(localAlgInputParams, localSecureRandom);
        state = 3;
      }
      catch (com.rsa.crypto.InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
      {
        throw new InvalidAlgorithmParameterException(localInvalidAlgorithmParameterException.getMessage());
      }
    }
  }
}
