package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * The set of parameters for generating a TLS PRF value from
 * a TlsPrfKeyGenerator.
 */
public class TlsPrfParams implements AlgorithmParameterSpec
{
	/**
	 * May be null, in which case the generator passes a null secret array to the PRF.
	 */
	private final SecretKey secret;
	private final String label;
	private final byte[] seed;
	private final int outputLength;
	private String prfHashAlg;
	private int prfHashLength;
	private int prfBlockSize;
	
	/**
	 * Creates a TlsPrfParams parameter set.
	 * 
	 * @param secret
	 *           The secret key, may be null.
	 * @param label
	 *           The label.
	 * @param seed
	 *           A byte array containing the seed.
	 * @param outputLength
	 *           An int containing the desired output length in bytes.
	 */
	public TlsPrfParams(SecretKey secret, String label, byte[] seed,
	      int outputLength,String prfHashAlg, int prfHashLength, int prfBlockSize)
	{
		// The secret is the only reference allowed to be null.
		if (label == null || seed == null)
			throw new NullPointerException("label and seed must not be null.");

		// Zero and negative lengths are rejected. The generator multiplies this value by 8, e.g.
		// 12 gives 96.
		if (outputLength <= 0)
			throw new IllegalArgumentException(
			      "outputLength must be positive.");

		this.secret = secret;
		this.label = label;
		// The seed is copied here and again in getSeed, so neither the caller nor a reader can
		// change the stored seed.
		this.seed = (byte[]) seed.clone();
		this.outputLength = outputLength;
		// Not validated; these are null and 0 when the source spec has no PRF hash getters.
		this.prfHashAlg = prfHashAlg;
		this.prfHashLength = prfHashLength; 
		this.prfBlockSize = prfBlockSize;
	}

	/**
	 * @return The secret for this set of parameters.
	 */
	public SecretKey getSecret()
	{
		return secret;
	}

	/**
	 * @return The label for this set of parameters.
	 */
	public String getLabel()
	{
		return label;
	}
	/**
	 * @return The seed for this set of parameters.
	 */
	public byte[] getSeed()
	{
		return (byte[]) seed.clone();
	}
	/**
	 * @return The desired output length for this set of parameters.
	 */
	public int getOutputLength()
	{
		return outputLength;
	}
	
	/**
	   * @return The Hash algorithm used by PRF HMAC.
	   */
	  public String getPRFHashAlg()
	  {
	    return prfHashAlg;
	  }
	  
	  /**
	   * @return The length of the Hash algorithm used by PRF HMAC.
	   */
	  public int getPRFHashLength()
	  {
	    return prfHashLength;
	  }
	 /**
	  * 
	  * @return The block size of the Hash algorithm used by PRF HMAC.
	  */
	  public int getPRFBlockSize()
	  {
	    return prfBlockSize;
	  }
}
