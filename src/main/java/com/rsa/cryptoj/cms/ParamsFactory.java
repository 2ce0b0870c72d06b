package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_Parameters;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * Factory class to instantiate algorithm params implementations.
 */
public class ParamsFactory
{
  private static final String ALGORITHM_NOT_SUPPORTED = "Algorithm not supported:";
  
   /**
    * Creates an algorithm parameters object based on the CryptoModule
    * supplied.
    * @param algorithm 
    *    The string representation of the algorithm name.    
    * @param cryptoModule
    *    The Crypto Module used to initialize the transform.
    * @return the algorithm parameters class
    * @throws JSAFE_UnimplementedException
    *    If the algorithm is not supported by the parameters factory
    */
  public static JSAFE_Parameters create(DomainParams params, CryptoModule cryptoModule,String algorithm)
      throws JSAFE_UnimplementedException {

    // DH parameters with Q set take priority over every other branch. The name comes from the
    // device type alone: NATIVE gives "DH" and anything else gives "X942DH". The algorithm
    // argument is ignored here. DHParams with a null Q fall through to the checks below.
    if ((params instanceof DHParams && ((DHParams)params).getQ() != null) ) {
      if (cryptoModule.getDeviceType().equals(DeviceType.NATIVE))
        return new DhParameters(cryptoModule, params, "DH");
      else
        return new DhParameters(cryptoModule, params, "X942DH");
    } else if (params instanceof PQGParams && AlgMatcher.isSegmentPrefix(algorithm,"DSA")) {
       return new DSAParametersImpl(cryptoModule, params, algorithm);
    } else if (params instanceof PQGParams && AlgMatcher.isSegmentPrefix(algorithm,"DH") ) {
        return new DhParameters(cryptoModule, params, algorithm);
    } else if (params instanceof ECParams)
        return new EcParameters(cryptoModule, params, algorithm);

    throw new  JSAFE_UnimplementedException(ALGORITHM_NOT_SUPPORTED + algorithm);
    
  }
  
  /**
    * Creates an algorithm parameters object based on 
    * the algorithm name and parameters data.
    * @param algorithm 
    *    The string representation of the algorithm name.    
    * @param params
    *    Parameters data.
    * @param cryptoModule
    *    The Crypto Module used to initialize the transform.
    * @return the algorithm parameters class
    * @throws JSAFE_InvalidParameterException 
    *    If the parameters are invalid
    * @throws JSAFE_UnimplementedException
    *    If the algorithm is not supported by the parameters factory
    */
  public static JSAFE_Parameters create(String algorithm, String params, CryptoModule cryptoModule)
    throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
    
    // Only a single-segment name is accepted; a name with more segments is reported as
    // unimplemented.
    String [] algArray = AlgNameParser.splitAlgorithm(algorithm);
    if (algArray.length != 1) {
      throw new JSAFE_UnimplementedException("Invalid transformation.");
    }
    // Exact EC names are checked before the prefix match, so they keep their name instead of being
    // parsed for integer parameters.
    if (algArray[0].equals("EC") ||
           algArray[0].equals("ECPRIME") ||
           algArray[0].equals("EC2SET") ||
           algArray[0].equals("EC2SETGN") ||
           algArray[0].equals("EC2SETTP") ||
           algArray[0].equals("EC2SETPP") )
      return new EcParameters(cryptoModule, 
          algArray[0]);           

    else if (AlgMatcher.isSegmentPrefix(algArray[0], "EC")) {
      return new EcParameters(cryptoModule, 
          AlgNameParser.parseIntParams(algArray[0]));
    }
    else if (algorithm.equals("DH") ||
             algorithm.equals("X942DH") )
      return new DhParameters(cryptoModule, algorithm);
    else if (algorithm.equals("DSA"))
      return new DSAParametersImpl(cryptoModule, params, algorithm);
    else
      throw new JSAFE_UnimplementedException(ALGORITHM_NOT_SUPPORTED + algorithm);
  }      
}
