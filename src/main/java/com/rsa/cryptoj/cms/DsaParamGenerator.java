/*
 * Builds the input sets that drive DSA domain-parameter (P, Q, G) generation. ParamGeneratorBase
 * hands each set to the shared generator's initGen. An int key size is turned into a prime length
 * plus a derived subprime length, while a DSAGenParameterSpec supplies both lengths and a digest
 * name. Size pairs other than 1024/160, 2048/224, 2048/256 and 3072/256 are refused in FIPS mode;
 * outside it, the generator field is replaced with a new "PQG" generator before the input is
 * returned.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.provider.DSAGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

public class DsaParamGenerator
  extends ParamGeneratorBase
{
  private static final String primeLenMessage = "Expected 512 <= PrimePLen <= 4096.";
  
  public DsaParamGenerator(FipsContextState paramFipsContextState, List<DeviceType> paramList)
  {
    super("DSA", "DSA", paramFipsContextState, paramList);
  }
  
  /**
   * Picks the subprime (Q) bit length from the prime (P) bit length by band: below 512 throws, 512
   * to 1024 gives 160, 1025 to 2048 gives 224, and anything larger gives 256. For example, 1536
   * falls in the second band and gets 224.
   */
  private static int subprimeLenFor(int paramInt)
  {
    if (paramInt < 512) {
      throw new SecurityException("Prime len too small.");
    }
    if (paramInt <= 1024) {
      return 160;
    }
    if (paramInt <= 2048) {
      return 224;
    }
    return 256;
  }
  
  /**
   * Returns true only for the listed prime/subprime pairs, so a pair such as 1024/224 or 3072/160
   * counts as non-standard in the spec-based createGenInput.
   */
  private static boolean isValidPrimePair(int paramInt1, int paramInt2)
  {
    if ((paramInt1 == 1024) && (paramInt2 == 160)) {
      return true;
    }
    if ((paramInt1 == 2048) && ((paramInt2 == 224) || (paramInt2 == 256))) {
      return true;
    }
    return (paramInt1 == 3072) && (paramInt2 == 256);
  }
  
  @Override
  AlgInputParams createGenInput(int paramInt, SecureRandom paramSecureRandom)
  {
    // -1 is the size the base class's initDefault passes during construction, so a freshly built
    // generator is set up for 1024-bit primes with 160-bit subprimes.
    if (paramInt == -1) {
      paramInt = 1024;
    }
    if ((paramInt < 512) || (paramInt > 4096)) {
      throw new SecurityException("Expected 512 <= PrimePLen <= 4096.");
    }
    // An in-range size that is not one of the three listed, e.g. 1536, is accepted only outside
    // FIPS mode.
    if ((paramInt != 1024) && (paramInt != 2048) && (paramInt != 3072))
    {
      if (context.isFipsMode()) {
        throw new SecurityException("Invalid DSA FIPS 186 prime size.");
      }
      // The replacement generator is first initialized with a 1024-bit input and the context's
      // default random source; the base engineInit then initializes it again with the input
      // returned below.
      generator = cryptoModule.newAlgParamGenerator("PQG");
      
      AlgInputParams localAlgInputParams2 = cryptoModule.newAlgInputParams();
      
      localAlgInputParams2.set("primeLen", 1024);
      generator.initGen(localAlgInputParams2, RandomSource.getDefault(context));
    }
    AlgInputParams localAlgInputParams1 = cryptoModule.newAlgInputParams();
    
    localAlgInputParams1.set("primeLen", paramInt);
    localAlgInputParams1.set("subprimeLen", subprimeLenFor(paramInt));
    
    return localAlgInputParams1;
  }
  
  @Override
  AlgInputParams createGenInput(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    if (paramAlgorithmParameterSpec == null) {
      // A null spec falls back to the fixed 1024/160 input, skipping the FIPS and range checks.
      return defaultGenInput();
    }
    if (!(paramAlgorithmParameterSpec instanceof DSAGenParameterSpec)) {
      throw new InvalidAlgorithmParameterException("Invalid spec for DSA param gen.");
    }
    DSAGenParameterSpec localDSAGenParameterSpec = (DSAGenParameterSpec)paramAlgorithmParameterSpec;
    if (!isValidPrimePair(localDSAGenParameterSpec.getPrimePLen(), localDSAGenParameterSpec.getPrimeQLen()))
    {
      if (context.isFipsMode()) {
        throw new InvalidAlgorithmParameterException("Invalid DSA FIPS 186 prime size.");
      }
      // Outside FIPS mode a non-standard pair still needs P between 512 and 4096; the Q length is
      // passed on unchecked.
      if ((localDSAGenParameterSpec.getPrimePLen() < 512) || (localDSAGenParameterSpec.getPrimePLen() > 4096)) {
        throw new InvalidAlgorithmParameterException("Expected 512 <= PrimePLen <= 4096.");
      }
      generator = cryptoModule.newAlgParamGenerator("PQG");
    }
    AlgInputParams localAlgInputParams = cryptoModule.newAlgInputParams();
    
    localAlgInputParams.set("primeLen", localDSAGenParameterSpec.getPrimePLen());
    localAlgInputParams.set("subprimeLen", localDSAGenParameterSpec.getPrimeQLen());
    
    localAlgInputParams.set("digest", localDSAGenParameterSpec.getDigestName());
    return localAlgInputParams;
  }
  
  @Override
  protected AlgorithmParameterSpec convertSpec(AlgorithmParams paramAlgorithmParams)
  {
    return paramAlgorithmParams instanceof DSAParams ? CurveParamsFactory.fromDsaParams((DSAParams)paramAlgorithmParams) : CurveParamsFactory.fromPqgParams((PQGParams)paramAlgorithmParams);
  }
  
  AlgInputParams defaultGenInput()
  {
    AlgInputParams localAlgInputParams = cryptoModule.newAlgInputParams();
    
    localAlgInputParams.set("primeLen", 1024);
    localAlgInputParams.set("subprimeLen", 160);
    return localAlgInputParams;
  }
}
