/*
 * Holds a PSS parameter spec, either the provider's PSSParameterSpec or the JCA one, and converts
 * between the two on request. BER encoding and decoding both throw "Not supported.", so these
 * parameters exist only as a spec held in memory.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.provider.PSSParameterSpec;

import java.io.IOException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class PssParameters
  extends ParamsBase
{
  private static final String unsupportedMessage = "Not supported.";
  private static final String algorithmName = "PSSParameters";
  private AlgorithmParameterSpec spec;
  
  @Override
  protected String getAlgorithmName()
  {
    return "PSSParameters";
  }
  
  @Override
  void decodeBer(byte[] paramArrayOfByte)
    throws IOException
  {
    throw new IOException("Not supported.");
  }
  
  @Override
  byte[] encodeBer()
    throws IOException
  {
    throw new IOException("Not supported.");
  }
  
  @Override
  void clearSensitive()
  {
    // Only the provider type can be wiped; a JCA spec is left untouched. The spec is the caller's
    // object held by reference, so wiping clears the caller's copy too.
    AlgorithmParameterSpec localAlgorithmParameterSpec = spec;
    if ((localAlgorithmParameterSpec instanceof PSSParameterSpec)) {
      ((PSSParameterSpec)localAlgorithmParameterSpec).clearSensitiveData();
    }
  }
  
  @Override
  protected byte[] engineGetEncoded()
    throws IOException
  {
    // Delegates to the format-taking variant with a null format.
    return engineGetEncoded(null);
  }
  
  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramClass)
    throws InvalidParameterSpecException
  {
    AlgorithmParameterSpec localAlgorithmParameterSpec1 = spec;
    if ((localAlgorithmParameterSpec1 instanceof PSSParameterSpec))
    {
      PSSParameterSpec localPSSParameterSpec = (PSSParameterSpec)localAlgorithmParameterSpec1;
      // Returns the stored provider spec itself, or its JCA form through getJCEParameters.
      if (paramClass == PSSParameterSpec.class) {
        return localPSSParameterSpec;
      }
      if (paramClass == java.security.spec.PSSParameterSpec.class) {
        return localPSSParameterSpec.getJCEParameters();
      }
    }
    else
    {
      AlgorithmParameterSpec localAlgorithmParameterSpec2;
      if ((localAlgorithmParameterSpec1 instanceof java.security.spec.PSSParameterSpec))
      {
        localAlgorithmParameterSpec2 = (java.security.spec.PSSParameterSpec)localAlgorithmParameterSpec1;
        if (paramClass == java.security.spec.PSSParameterSpec.class) {
          return localAlgorithmParameterSpec2;
        }
        if (paramClass == PSSParameterSpec.class) {
          // Converting from the JCA type carries over only the salt length and trailer field.
          return new PSSParameterSpec(((java.security.spec.PSSParameterSpec)localAlgorithmParameterSpec2).getSaltLength(), ((java.security.spec.PSSParameterSpec)localAlgorithmParameterSpec2).getTrailerField());
        }
      }
    }
    // Reached when nothing is stored or the requested class is neither PSS type.
    throw new InvalidParameterSpecException("Could not build an AlgorithmParameterSpec.");
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec)
    throws InvalidParameterSpecException
  {
    if ((paramAlgorithmParameterSpec instanceof KeyAgreementParams))
    {
      // Wipes the current spec but leaves it stored.
      clearSensitive();
      return;
    }
    if (((paramAlgorithmParameterSpec instanceof PSSParameterSpec)) || ((paramAlgorithmParameterSpec instanceof java.security.spec.PSSParameterSpec)))
    {
      // The previous spec is wiped before it is replaced.
      clearSensitive();
      spec = paramAlgorithmParameterSpec;
      return;
    }
    throw new InvalidParameterSpecException("Invalid AlgorithmParameterSpec.");
  }
}
