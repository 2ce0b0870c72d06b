/*
 * Derives the 48-byte TLS master secret as a JCE key generator. engineInit takes a JDK-internal
 * master-secret parameter spec from the IBM or Sun package, chosen by ArrayUtil.isIbmJvm. It reads
 * the spec's getters by reflection into a TlsMasterSecretParams and packs the major and minor
 * version into protocolVersion. engineGenerateKey then uses that state: versions of 3.1 and above
 * go through TlsPrfFunction.prf, lower ones through the SSL 3.0 MD5/SHA-1 construction. The
 * provider state and device list given at construction are handed to every digest and PRF
 * creation.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.MessageDigest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TlsMasterSecretKeyGenerator extends KeyGeneratorSpi
{
	private static final String initErrorMsg =
	      "TlsMasterSecretGenerator must be initialized using a TlsMasterSecretParameterSpec.";
	private static final String rawFormatErrorMsg = "Key format must be RAW.";
	/**
	 * Output size in bytes; the SSL 3.0 branch fills it with three 16-byte MD5 digests.
	 */
	private static final int masterSecretLength = 48;
	/**
	 * Set by setParams at the end of a successful parseSpec, then read by engineInit and
	 * engineGenerateKey.
	 */
	private TlsMasterSecretParams params;
	/**
	 * Becomes true only after a non-reset engineInit parses its spec without error;
	 * engineGenerateKey refuses to run while it is false.
	 */
	private boolean initialized;
	/**
	 * Holds (major << 8) | minor, so versions 3 and 1 give 769; engineGenerateKey picks its
	 * derivation branch from this value.
	 */
	private int protocolVersion;
	private final FipsContextState provider;
	private final List<DeviceType> providers;

	/**
	 * Both arguments are kept only to pass along when digests and the PRF are created.
	 */
	public TlsMasterSecretKeyGenerator(FipsContextState provider, List<DeviceType> providers)
	{
		this.provider = provider;
		this.providers = providers;
	}

	/**
	 * Reads the JDK's internal TlsMasterSecretParameterSpec through reflection
	 * and converts it to a TlsMasterSecretParams.
	 */
	private void parseSpec(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException
	{
		Class<?> specClass;
		try
		{
			// The spec class is looked up by name at run time, so neither JDK-internal package is
			// linked at compile time. A missing class and a spec of another type end in the same
			// init error.
			specClass = Class.forName(ArrayUtil.isIbmJvm()?"ibm.security.internal.spec.TlsMasterSecretParameterSpec":"sun.security.internal.spec.TlsMasterSecretParameterSpec");
			if (!specClass.isInstance(params))
			{
				throw new InvalidAlgorithmParameterException(initErrorMsg);
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new InvalidAlgorithmParameterException(initErrorMsg);
		}
		
		Class<?> finalSpecClass = specClass;
		// run cannot throw a checked exception, so failures come back as a returned exception
		// object and are thrown after the block. A null result means params has been set.
		Object result = AccessController.doPrivileged(
		      new PrivilegedAction()
		      {
			      public Object run()
			      {
				      try
				      {
					      Method getPremasterSecret = null;
					      Method getClientRandom = null;
					      Method getServerRandom = null;
					      Method getMajorVersion = null;
					      Method getMinorVersion = null;
					      Method getPRFHashAlg = null;
					      Method getPRFHashLength = null;
					      Method getPRFBlockSize = null;
					      int prfHash_Len=0;
					      int prfBlock_Size=0;
					      String prfHash_Alg=null;
					      
					      // Each getter keeps the first declared method with its name, and
					      // getDeclaredMethods is called again for every check. A getter the class
					      // lacks stays null.
					      for (int e = 0; e < finalSpecClass.getDeclaredMethods().length; e++)
					      {
						      if (getPremasterSecret == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getPremasterSecret"))
						      {
							      getPremasterSecret = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getClientRandom == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getClientRandom"))
						      {
							      getClientRandom = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getServerRandom == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getServerRandom"))
						      {
							      getServerRandom = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getMajorVersion == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getMajorVersion"))
						      {
							      getMajorVersion = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getMinorVersion == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getMinorVersion"))
						      {
							      getMinorVersion = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getPRFHashAlg == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getPRFHashAlg"))
						      {
							      getPRFHashAlg = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getPRFHashLength == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getPRFHashLength"))
						      {
							      getPRFHashLength = finalSpecClass.getDeclaredMethods()[e];
						      }
						      if (getPRFBlockSize == null && finalSpecClass.getDeclaredMethods()[e].getName().equals("getPRFBlockSize"))
						      {
							      getPRFBlockSize = finalSpecClass.getDeclaredMethods()[e];
						      }
					      }
					      // If the spec class has no getPremasterSecret, invoking the null Method
					      // throws NullPointerException, which is caught below as an init error. A
					      // null key, or one whose format is not RAW, gives the RAW-format error
					      // instead.
					      SecretKey premasterSecret = (SecretKey)
					            getPremasterSecret.invoke(params, (Object[])null);
					      if ((premasterSecret==null)||(!"RAW".equals(premasterSecret.getFormat())))
					      {
						      return new InvalidAlgorithmParameterException(rawFormatErrorMsg);
					      }
					   
					      byte[] clientRandom = (byte[]) getClientRandom.invoke(params, (Object[])null);
					      byte[] serverRandom = (byte[]) getServerRandom.invoke(params, (Object[])null);
					      // These casts unbox Integer results. The range 0 to 255 is enforced
					      // later by checkVersion in the TlsMasterSecretParams constructor, and
					      // its IllegalArgumentException is not among the exceptions caught here.
					      int majorVersion = (Integer) getMajorVersion.invoke(params, (Object[])null);
					      int minorVersion = (Integer) getMinorVersion.invoke(params, (Object[])null);
					      
					      // Hash length and block size are read only when the spec declares
					      // getPRFHashAlg; otherwise the algorithm stays null and both sizes stay
					      // 0.
					      if(getPRFHashAlg!=null)
					      {
						      prfHash_Alg=(String)getPRFHashAlg.invoke(params, (Object[])null);
						      if(getPRFHashLength!=null)
						      {
							      prfHash_Len=(Integer) getPRFHashLength.invoke(params, (Object[])null);
						      }
						      if(getPRFBlockSize!=null)
						      {
							      prfBlock_Size=(Integer) getPRFBlockSize.invoke(params, (Object[])null);
						      }
					      }
					      
					      // The cipher name is optional: a spec without getCipherName yields null
					      // rather than an error.
					      Method getCipherName = null;
					      for ( int e = 0; e < finalSpecClass.getDeclaredMethods().length; e++ )
					      {
						      if ( finalSpecClass.getDeclaredMethods()[e].getName().equals( "getCipherName" ) )
						      {
							      getCipherName = finalSpecClass.getDeclaredMethods()[e];
							      break;
						      }
					      }
					      

					      String cipherName = null;
					      if ( getCipherName != null )
					      {
						      cipherName = (String) getCipherName.invoke( params, ( Object[] ) null );
					      }
					      
					      // params is replaced only here, after every read has succeeded, so a
					      // failed parse leaves any earlier parameters in place.
					      setParams(new TlsMasterSecretParams(premasterSecret, majorVersion, minorVersion, clientRandom, serverRandom,prfHash_Alg,prfHash_Len,prfBlock_Size,cipherName));
				      }
				      catch (IllegalAccessException e)
				      {
					      return new InvalidAlgorithmParameterException(initErrorMsg);
				      }
				      catch (InvocationTargetException e)
				      {
					      return new InvalidAlgorithmParameterException(initErrorMsg);
				      }
				      catch (NullPointerException e)
				      {
					      return new InvalidAlgorithmParameterException(initErrorMsg);
				      }
				      return null;
			      }
		      });
		if (result != null)
		{
			throw (InvalidAlgorithmParameterException)result;
		}
	}

	void setParams(TlsMasterSecretParams params)
	{
		this.params = params;
	}

	protected SecretKey engineGenerateKey()
	{
		if (!initialized)
		{
			throw new IllegalStateException(initErrorMsg);
		}
		byte[] premasterSecret = params.getPremasterSecret().getEncoded();
		byte[] clientRandom = params.getClientRandom();
		byte[] serverRandom = params.getServerRandom();
		byte[] masterSecret;
		// For example, versions 3.0 give 768 and take the SSL 3.0 branch, while 3.1 gives 769 and
		// uses the PRF with the spec's hash algorithm.
		if (protocolVersion >= 769)
		{
			// The seed is built from the client random followed by the server random, in that
			// argument order.
			byte[] extPRFSeed = TlsPrfFunction
					.concat(clientRandom, serverRandom);
			// The length is passed as 48 * 8 = 384, the byte count scaled by eight.
			masterSecret = TlsPrfFunction.prf(
					masterSecretLength * 8,
					premasterSecret, TlsPrfFunction.MASTER_SECRET_LABEL,
					extPRFSeed, protocolVersion, 
					params.getPRFHashAlg(),provider,providers);
		}
		else
		{
			// SSL 3.0 master secret derivation from MD5 and SHA-1
			masterSecret = new byte[masterSecretLength];
			MessageDigest md5 = KeyAgreementFactory.createMessageDigest( "MD5", provider, providers );
			MessageDigest sha = KeyAgreementFactory.createMessageDigest( "SHA1", provider, providers );
			// Sized for one SHA-1 digest, which is 20 bytes.
			byte[] shaBuf = new byte[20];

			// Round i hashes SSL3_SALTS[i], the premaster secret and both randoms with SHA-1. It
			// then writes MD5 of the premaster secret and that SHA-1 result at offset i << 4, that
			// is 0, 16 and 32, filling all 48 bytes.
			for (int i = 0; i < 3; i++)
			{
				sha.update(TlsPrfFunction.SSL3_SALTS[i],
				      0,
				      TlsPrfFunction.SSL3_SALTS[i].length);
				sha.update(premasterSecret, 0, premasterSecret.length);
				sha.update(clientRandom, 0, clientRandom.length);
				sha.update(serverRandom, 0, serverRandom.length);
				sha.digest(shaBuf, 0);

				md5.update(premasterSecret, 0, premasterSecret.length);
				md5.update(shaBuf, 0, shaBuf.length);
				md5.digest(masterSecret, i << 4);
			}
		}

		return new SecretKeySpec(masterSecret, "TlsMasterSecret");
	}

	/**
	 * Only engineInit with a parameter spec can initialize this generator; this overload and the
	 * next one always throw.
	 */
	protected void engineInit(int keysize, SecureRandom random)
	{
		throw new InvalidParameterException(initErrorMsg);
	}

	protected void engineInit(SecureRandom random)
	{
		throw new InvalidParameterException(initErrorMsg);
	}

	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
	      throws InvalidAlgorithmParameterException
	{
		// A ResetParameterSpec returns at once and clears none of params, protocolVersion or
		// initialized.
		if (params instanceof ResetParameterSpec)
		{
			return;
		}

		parseSpec(params);
		// This reads this.params, which parseSpec has just replaced. If parseSpec throws, neither
		// protocolVersion nor initialized changes.
		protocolVersion = this.params.getMajorVersion() << 8
		      | this.params.getMinorVersion();
		initialized = true;
	}
}
