package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

/**
 * Parameter class for the creation of an authenticated enveloped-data message
 */
public class EnvelopedParameters implements CMSParameters
{
	private String algorithm;
	private final RecipientInfo[] recipientInfos;
	private final int tagLength;
	private final CertStore certStore;
	private final Attribute[] authAttributes;
	private final Attribute[] unauthAttributes;
	private final SecureRandom random;

	/**
	 * Creates a new EnvelopedParameters object
	 * 
	 * @param recip
	 *            Not null, recipient info objects
	 * @param algo
	 *            Not null, Algorithm
	 * @param len
	 *            Tag length
	 * @param store
	 *            Certificate store
	 * @param auth
	 *            List of authenticated attributes
	 * @param unauth
	 *            List of non-authenticated attributes
	 * @param rn
	 *            SecureRandom object
	 */
	public EnvelopedParameters(RecipientInfo[] recip, String algo, int len, CertStore store,
			Attribute[] auth, Attribute[] unauth, SecureRandom rn)
	{

		// Validation runs before any field is set, so an invalid object is never built.
		validate(recip, algo);
		algorithm = algo;
		recipientInfos = recip;
		tagLength = len;
		certStore = store;
		authAttributes = auth;
		unauthAttributes = unauth;
		random = rn;
	}

	/*
	 * Checks the algorithm, Recipient Info
	 */
	private void validate(RecipientInfo[] recip, String algo)
	{

		if (recip == null || recip.length < 1)
		{
			throw new IllegalArgumentException("At least one recipient info object expected.");
		}

		// algo must not be null; a null value fails here with a NullPointerException. Matching
		// ignores case, so "aes/gcm/nopadding" is accepted.
		if (!algo.equalsIgnoreCase("AES/GCM/NoPadding")
				&& !algo.equalsIgnoreCase("AES/CCM/NoPadding"))
		{
			throw new IllegalArgumentException("Encryption algo " + algo + " not supported.");
		}

	}

	/**
	 * Retrieves the recipient info objects
	 * 
	 * @return RecipientInfo objects
	 */
	public RecipientInfo[] getRecipientInfos()
	{
		return recipientInfos;
	}

	/**
	 * Returns the algorithm
	 * 
	 * @return Algorithm
	 */
	public String getAlgorithm()
	{
		return algorithm;
	}

	/**
	 * Returns the tag length for the MAC algorithm
	 * 
	 * @return Tag length
	 */
	public int getTagLength()
	{
		return tagLength;
	}

	/**
	 * Retrieves non authenticated attributes
	 * 
	 * @return Array of attributes
	 */
	public Attribute[] getUnauthAttributes()
	{
		return unauthAttributes;
	}

	/**
	 * Returns the authenticated attribute roster
	 * 
	 * @return Authenticated attribute roster
	 */
	public Attribute[] getAuthAttributes()
	{
		return authAttributes;
	}

	/**
	 * Returns the certificate store
	 * 
	 */
	public CertStore getCertStore()
	{
		return certStore;
	}

	/**
	 * Retrieves the secure random object
	 * 
	 */
	public SecureRandom getRandom()
	{
		return random;
	}
}
