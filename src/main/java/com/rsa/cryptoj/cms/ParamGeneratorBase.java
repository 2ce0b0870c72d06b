/*
 * Base for the JCA AlgorithmParameterGenerator SPIs. It obtains a module parameter generator and
 * its crypto module at construction. The subclass turns an int or an AlgorithmParameterSpec into
 * module input, and the base initializes the generator with that input and a random source
 * converted from the caller's. engineGenerateParameters runs the generator and wraps its output as
 * java.security.AlgorithmParameters through the subclass's convertSpec. A subclass may replace the
 * generator field inside createGenInput, since both init methods read that field only after the
 * call returns.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.ProviderLookup;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

public abstract class ParamGeneratorBase
  extends AlgorithmParameterGeneratorSpi
{
  /**
   * JCA name used to look up the AlgorithmParameters object, kept separate from the generator name
   * passed to CryptoFactory.
   */
  private final String algorithmName;
  final FipsContextState context;
  final CryptoModule cryptoModule;
  private final List<DeviceType> providerModules;
  AlgParamGenerator generator;
  
  public ParamGeneratorBase(String paramString1, String paramString2, FipsContextState paramFipsContextState, List<DeviceType> paramList)
  {
    context = paramFipsContextState;
    algorithmName = paramString2;
    providerModules = paramList;
    // One-slot out-array through which CryptoFactory reports the module that created the
    // generator.
    CryptoModule[] arrayOfCryptoModule = new CryptoModule[1];
    generator = CryptoFactory.createAlgParamGenerator(paramString1, paramFipsContextState, paramList, arrayOfCryptoModule);
    
    cryptoModule = arrayOfCryptoModule[0];
    // Runs after cryptoModule is set, because the default init calls the subclass's
    // createGenInput, which reads it; subclass field initializers have not run yet at this point.
    initDefault();
  }
  
  abstract AlgInputParams createGenInput(int paramInt, SecureRandom paramSecureRandom);
  
  abstract AlgInputParams createGenInput(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException;
  
  /**
   * Looks up AlgorithmParameters for algorithmName from the provider chosen by the context and
   * device list, then initializes it with the converted spec; checked JCA failures become
   * SecurityException.
   */
  protected AlgorithmParameters toAlgorithmParameters(AlgorithmParams paramAlgorithmParams)
  {
    try
    {
      AlgorithmParameterSpec localAlgorithmParameterSpec = convertSpec(paramAlgorithmParams);
      AlgorithmParameters localAlgorithmParameters = AlgorithmParameters.getInstance(algorithmName, ProviderLookup.getProvider(context, providerModules));
      
      localAlgorithmParameters.init(localAlgorithmParameterSpec);
      return localAlgorithmParameters;
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new SecurityException("Could not generate (or verify) parameters.", localInvalidParameterSpecException);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new SecurityException("Could not generate (or verify) parameters.", localNoSuchAlgorithmException);
    }
  }
  
  protected void initDefault()
  {
    engineInit(-1, null);
  }
  
  protected abstract AlgorithmParameterSpec convertSpec(AlgorithmParams paramAlgorithmParams);
  
  void clearGenerator()
  {
    generator = null;
  }
  
  @Override
  protected AlgorithmParameters engineGenerateParameters()
  {
    try
    {
      return toAlgorithmParameters(generator.generate());
    }
    catch (CryptoException localCryptoException)
    {
      throw new SecurityException("Could not generate (or verify) parameters.", localCryptoException);
    }
  }
  
  @Override
  protected void engineInit(int paramInt, java.security.SecureRandom paramSecureRandom)
  {
    try
    {
      com.rsa.crypto.SecureRandom localSecureRandom = RandomConfig.convert(paramSecureRandom, context);
      AlgInputParams localAlgInputParams = createGenInput(paramInt, localSecureRandom);
      
      generator.initGen(localAlgInputParams, localSecureRandom);
    }
    catch (com.rsa.crypto.InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new SecurityException(localInvalidAlgorithmParameterException.getMessage());
    }
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec, java.security.SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    // A KeyAgreementParams spec is a request to drop the generator, not generation input.
    if ((paramAlgorithmParameterSpec instanceof KeyAgreementParams))
    {
      clearGenerator();
      return;
    }
    try
    {
      com.rsa.crypto.SecureRandom localSecureRandom = RandomConfig.convert(paramSecureRandom, context);
      AlgInputParams localAlgInputParams = createGenInput(paramAlgorithmParameterSpec, localSecureRandom);
      
      generator.initGen(localAlgInputParams, localSecureRandom);
    }
    catch (com.rsa.crypto.InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new InvalidAlgorithmParameterException(localInvalidAlgorithmParameterException.getMessage());
    }
  }
}
