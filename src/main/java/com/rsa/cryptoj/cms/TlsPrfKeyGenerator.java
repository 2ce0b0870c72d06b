/*
 * Computes a raw TLS PRF output as a JCE key generator. engineInit accepts a JDK-internal TLS PRF
 * parameter spec from the IBM or Sun package, chosen by ArrayUtil.isIbmJvm. It reads the secret,
 * label, seed, output length and optional hash fields by reflection and stores them as a
 * TlsPrfParams. engineGenerateKey encodes the label as UTF-8, calls TlsPrfFunction.prf with the
 * stored secret and seed, and returns the bytes as a "TlsPrf" key. Generation fails until a
 * spec-based init has succeeded.
 */
package com.rsa.cryptoj.cms;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TlsPrfKeyGenerator extends KeyGeneratorSpi
{
	protected static final String charsetName = "UTF8";
	protected static final String algorithmName = "TlsPrf";
	protected static final String prfErrorMsg = "Could not generate PRF.";
	protected static final String keyFormatErrorMsg = "Key encoding format must be RAW.";
	protected static final String initErrorMsg = "TlsPrfGenerator must be initialized using a TlsPrfParameterSpec.";

	/**
	 * Replaced by setParams at the end of a successful parseSpec, and read by engineGenerateKey.
	 */
	protected TlsPrfParams params;
	/**
	 * Becomes true after the first successful non-reset init and is never set back to false here.
	 */
	protected boolean initialized;
	/**
	 * The provider state and device list are only passed through to TlsPrfFunction.prf.
	 */
	protected final FipsContextState provider;
	protected final List<DeviceType> providers;

	public TlsPrfKeyGenerator(FipsContextState provider, List<DeviceType> providers)
	{
		this.provider = provider;
		this.providers = providers;
	}

	/**
	 * Converts the parameter set to a TlsPrfParams, if possible.
	 * Parsing the spec in this "spooky" way allows the generator to use this
	 * parameter set without linking against the specified classes in
	 * sun.security or ibm.security.
	 */
	private void parseSpec(AlgorithmParameterSpec params)
	      throws InvalidAlgorithmParameterException
	{
		Class<?> specClass;
		try
		{
			// The class is loaded by name, so a missing class and a spec of another type both give
			// the same init error.
			specClass = Class.forName(ArrayUtil.isIbmJvm()?"ibm.security.internal.spec.TlsPrfParameterSpec":"sun.security.internal.spec.TlsPrfParameterSpec");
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
		// run cannot throw a checked exception, so errors are returned as objects and thrown after
		// the block. A null result means params has been set.
		Object result = AccessController.doPrivileged(
		      new PrivilegedAction()
		      {
			      public Object run()
			      {
				      try
				      {
					      Method getSecret = null; 
					      Method getLabel = null;
					      Method getSeed = null;
					      Method getOutputLength = null;
					      Method getPRFHashAlg = null; 
					      Method getPRFHashLength = null;
					      Method getPRFBlockSize = null;
					      int prfHash_Len=0;
					      int prfBlock_Size=0;
					      String prfHash_Alg=null;

					      // Each lookup loop stops at the first declared method with the wanted
					      // name. If none exists, the Method stays null and invoking it throws
					      // NullPointerException, which is reported as the init error.
					      for (int e = 0; e < finalSpecClass
					            .getDeclaredMethods().length; e++)
					      {
						      if (finalSpecClass.getDeclaredMethods()[e].
						    		  getName().equals( "getSecret" ) )
						      {
							      getSecret = finalSpecClass.getDeclaredMethods()[e];
							      break;
						      }
					      }
					      SecretKey secret = (SecretKey) getSecret.invoke( params, (Object[])null );						
					      // A null secret is accepted and passed on as null; only a non-null key
					      // whose format is not RAW is rejected.
					      if ((secret!=null)&&(!"RAW".equals(secret.getFormat()))) 
					      {
						      return new InvalidAlgorithmParameterException(keyFormatErrorMsg);
					      }
					      for (int e = 0; e < finalSpecClass
					            .getDeclaredMethods().length; e++)
					      {
						      if (finalSpecClass.getDeclaredMethods()[e].
						    		  getName().equals( "getLabel" ) )
						      {
							      getLabel = finalSpecClass.getDeclaredMethods()[e];
							      break;
						      }
					      }
					      String label = (String) getLabel.invoke( params, (Object[])null );

					      for (int e = 0; e < finalSpecClass.
					    		  getDeclaredMethods().length; e++)
					      {
						      if (finalSpecClass.getDeclaredMethods()[e].
						    		  getName().equals( "getSeed" ) )
						      {
							      getSeed = finalSpecClass.getDeclaredMethods()[e];
							      break;
						      }
					      }
					      byte[] seed = (byte[]) getSeed.invoke( params, (Object[])null );

					      for (int e = 0; e < finalSpecClass
					            .getDeclaredMethods().length; e++)
					      {
						      if (finalSpecClass.getDeclaredMethods()[e].
						    		  getName().equals( "getOutputLength" ) )
						      {
							      getOutputLength = finalSpecClass.getDeclaredMethods()[e];
							      break;
						      }
					      }
					      int outputLength = (Integer) 
					    		  getOutputLength.invoke( params, ( Object[] ) null );
					      
					      for ( int e = 0; e < finalSpecClass
					           .getDeclaredMethods().length; e++ )
					      {
						      if ( finalSpecClass.getDeclaredMethods()[e].
						    		  getName().equals( "getPRFHashAlg" ) )
						      {
							      getPRFHashAlg = finalSpecClass.getDeclaredMethods()[e];
							      break;
						      }
					      }
					      
					      // Hash length and block size are looked up only when the spec declares
					      // getPRFHashAlg. The else branch sets the same defaults the locals
					      // already hold.
					      if ( getPRFHashAlg != null )
					      {
						      prfHash_Alg = (String) getPRFHashAlg.invoke( params, (Object[])null );
						      for ( int e = 0; e < finalSpecClass
						            .getDeclaredMethods().length; e++ )
						      {
							      if ( finalSpecClass.getDeclaredMethods()[e].
							    		  getName().equals( "getPRFHashLength" ) )
							      {
								      getPRFHashLength = finalSpecClass.getDeclaredMethods()[e];
								      break;
							      }
						      }
						      if ( getPRFHashLength != null )
						      {
							      prfHash_Len = (Integer) 
							    		  getPRFHashLength.invoke( params, (Object[])null );
						      }
						      
						      for ( int e = 0; e < finalSpecClass
						            .getDeclaredMethods().length; e++ )
						      {
							      if ( finalSpecClass.getDeclaredMethods()[e].
							    		  getName().equals( "getPRFBlockSize" ) )
							      {
								      getPRFBlockSize = finalSpecClass.getDeclaredMethods()[e];
								      break;
							      }
						      }
						      if ( getPRFBlockSize != null )
						      {
							      prfBlock_Size = (Integer) getPRFBlockSize.invoke(params, (Object[])null);	
						      }
					      } else {
					    	  prfHash_Alg = null;
					    	  prfBlock_Size = 0;
					    	  prfHash_Len = 0;
					      }

						      // The constructor rejects a null label or seed with
						      // NullPointerException, which the catch below turns into the init
						      // error. It rejects a non-positive output length with
						      // IllegalArgumentException, which is not caught and escapes
						      // parseSpec.
						      setParams(new TlsPrfParams( secret, label, 
						    		  seed, outputLength,prfHash_Alg,prfHash_Len,prfBlock_Size ));
					      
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

	void setParams(TlsPrfParams params)
	{
		this.params = params;
	}

	protected SecretKey engineGenerateKey()
	{
		if (!initialized)
		{
			throw new IllegalStateException(initErrorMsg);
		}

		try
		{
			// A null secret key leads to a null secret byte array being passed to the PRF.
			SecretKey sObj = params.getSecret();
			byte[] secret = null;
			if (sObj!=null)
			{
				secret = sObj.getEncoded();
			}
			// An encoding failure here is reported as a ProviderException carrying the PRF error
			// message.
			byte[] label = params.getLabel().getBytes(charsetName);
			// The output length in bytes is scaled by 8, so 12 bytes gives 96. The version value
			// passed is always 769, which is 3 << 8 | 1, and the hash algorithm argument is null.
			byte[] prfOut = TlsPrfFunction.prf(
			      params.getOutputLength() * 8,
			      secret, label, params.getSeed(), 769, null, provider, providers);

			return new SecretKeySpec(prfOut, algorithmName);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new ProviderException(prfErrorMsg);
		}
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

	protected void engineInit(AlgorithmParameterSpec params,
	      SecureRandom random) throws InvalidAlgorithmParameterException
	{
		// A ResetParameterSpec returns at once, leaving params and initialized as they were.
		if (params instanceof ResetParameterSpec)
		{
			return;
		}

		parseSpec(params);
		// This is reached only after parseSpec returns normally, so a failed init never sets the
		// flag.
		initialized = true;
	}

}
