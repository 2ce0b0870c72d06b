package com.rsa.cryptoj.cms;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

/**
 * The set of parameters for generating a TlsMasterSecret with the
 * TlsMasterSecretKeyGenerator.
 */

public class TlsMasterSecretParams implements AlgorithmParameterSpec
{
	private final SecretKey premasterSecret;
	private final int majorVersion;
	private final int minorVersion;
	private final byte[] clientRandom;
	private final byte[] serverRandom;
	private String prfHashAlg;
	private int prfHashLength;
	private int prfBlockSize;
	private String cipherName;

	/**
	 * Creates a TlsMasterSecretParams parameter set.
	 * 
	 * @param premasterSecret
	 *            The PreMasterSecret key
	 * @param majorVersion
	 *            An integer containing the major version of the protocol
	 * @param minorVersion
	 *            An integer containing the minor version of the protocol
	 * @param clientRandom
	 *            A byte array containing the ClientRandom data
	 * @param serverRandom
	 *            A byte array containing the ServerRandom data
	 */
	public TlsMasterSecretParams(SecretKey premasterSecret, int majorVersion,
	      int minorVersion, byte[] clientRandom, byte[] serverRandom,String prfHashAlg,int prfHashLength ,int prfBlockSize,String cipherName)
	{
		// Only the premaster secret is null-checked. Null random arrays fail with
		// NullPointerException at clone.
		if (premasterSecret == null)
			throw new NullPointerException("premasterSecret must not be null.");

		this.premasterSecret = premasterSecret;
		// Versions are limited to 0..255 so that major << 8 | minor fits in 16 bits, e.g. 3 and 1
		// give 769.
		this.majorVersion = checkVersion(majorVersion);
		this.minorVersion = checkVersion(minorVersion);

		// Copying keeps later changes to the caller's arrays out of these params. The getters copy
		// again on the way out.
		this.clientRandom = (byte[]) clientRandom.clone();
		this.serverRandom = (byte[]) serverRandom.clone();
		// The PRF fields are not validated. They are null or 0 when the source spec lacks the
		// matching getters.
		this.prfHashAlg = prfHashAlg;
		this.prfHashLength = prfHashLength;
		this.prfBlockSize = prfBlockSize;
		this.cipherName = cipherName;
	}

	/**
	 * Simply checks that the version is a valid number.
	 */
	static int checkVersion(int version)
	{
		if (version < 0 || version > 0xFF)
			throw new IllegalArgumentException(
			      "Version must be between 0 and 255.");
		return version;
	}

	/**
	 * 
	 * @return The PreMasterSecret for this set of parameters.
	 */
	public SecretKey getPremasterSecret()
	{
		return premasterSecret;
	}

	/**
	 * 
	 * @return The major version of this set of parameters.
	 */
	public int getMajorVersion()
	{
		return majorVersion;
	}

	/**
	 * 
	 * @return The minor version of this set of parameters.
	 */
	public int getMinorVersion()
	{
		return minorVersion;
	}

	/**
	 * 
	 * @return The byte array containing the ClientRandom data.
	 */
	public byte[] getClientRandom()
	{
		return (byte[]) clientRandom.clone();
	}

	/**
	 * 
	 * @return The byte array containing the ServerRandom data
	 */
	public byte[] getServerRandom()
	{
		return (byte[]) serverRandom.clone();
	}

	public String getPRFHashAlg()
	{
		return prfHashAlg;
	}

	public int getPRFHashLength()
	{
		return prfHashLength;
	}

	public int getPRFBlockSize() 
	{
		return prfBlockSize;
	}
	
	public String getCipherName()
	{
		return cipherName;
	}
}
