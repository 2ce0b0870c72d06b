/*
 * Backs the JCA key generator interface with a crypto module's KeyGenerator, for several symmetric
 * algorithms and a secret-sharing scheme. The constructor binds one module and its generator:
 * either the module passed in, or the first device type whose module supplies the algorithm. Every
 * size-based engineInit goes through initKeySize, which checks the size with an overridable
 * validateKeySize and stores a random source. engineGenerateKey initializes itself with the
 * default size if no random is stored yet, then generates a key and wraps it according to the
 * module type. Subclasses set the algorithm name and default size and narrow the accepted sizes;
 * the SSS variant instead requires a parameter spec.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.SharedSecretKey;
import com.rsa.jsafe.provider.SSSParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.RC2ParameterSpec;

public abstract class CryptoKeyGenerator extends KeyGeneratorSpi
{
    private static final String ILLEGAL_KEY_SIZE_MSG = "Illegal key size.";
    /**
     * Set as a side effect of createGenerator, so it is non-null once the constructor returns;
     * wrapKey and the SSS parameter setup both read it.
     */
    CryptoModule module;
    /**
     * Holds the validated, possibly normalized size that is passed to generate; it is only written
     * through initKeySize.
     */
    private int keySize;
    /**
     * A null value means not yet initialized, so engineGenerateKey falls back to engineInit(null);
     * reset sets it back to null.
     */
    private SecureRandom random;
    private final FipsContextState providerParams;
    final KeyGenerator generator;
    final int defaultKeySize;

    protected CryptoKeyGenerator(String algName, int defaultKeySize,  FipsContextState providerParams, List<DeviceType> types, CryptoModule module) {
        this.providerParams = providerParams;
        this.defaultKeySize = defaultKeySize;
        // createGenerator also assigns module, which means generator and module always come from
        // the same device.
        this.generator = createGenerator(algName, providerParams, types, module);
    }

    /**
     * A non-null module wins and the device list is ignored. Otherwise each device type is tried
     * in list order, and per-device NoSuchAlgorithmException or ModuleException is swallowed so
     * the next one is tried. An empty list, or one in which no device has the algorithm, ends in
     * SecurityException.
     */
    private KeyGenerator createGenerator(String algName, FipsContextState config, List<DeviceType> types, CryptoModule module){
        if (module != null){
            this.module = module;
            return this.module.newKeyGenerator(algName);
        }
        else {
            // Use the first device that supports the algorithm.
            for (DeviceType type : types) {
                try {
                    CryptoModule temp = ModuleFactory.getModuleFor(config, type);
                    KeyGenerator gen = temp.newKeyGenerator(algName);
                    // module is assigned only after newKeyGenerator succeeds, so a device that
                    // lacks the algorithm never becomes the bound module.
                    this.module = temp;
                    return gen;
                }catch (NoSuchAlgorithmException|ModuleException e) {}
            }
        }
        throw new SecurityException("Algorithm not supported" + algName);
    }

    /**
     * Base rule used by the HMAC generators: only the default size is accepted and returned. For
     * example, with a default of 256, a request for 256 is stored as 256, and a request for 128
     * throws InvalidParameterException.
     */
    int validateKeySize(int keySize){
        int myKeySize = defaultKeySize;
        if( myKeySize != keySize )
        {
            throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+" expected " + defaultKeySize + " actual " + keySize);
        }
        return myKeySize;    
    }
    SecretKey wrapKey(com.rsa.crypto.SecretKey secretKey)
    {
        // Keys from a device module are wrapped as DeviceSecretKey, carrying the algorithm name;
        // all others are wrapped as WrappedSecretKey.
        return (ModuleFactory2.isDeviceModule(module))?new DeviceSecretKey(secretKey,secretKey.getAlg()):new WrappedSecretKey(secretKey);
    }
    
    /**
     * After a reset, random is null, so the next engineGenerateKey reinitializes with the default
     * size before generating.
     */
    void reset(){
        random = null;
        SensitiveData.SecretWiper.clearSensitive(generator);        
    }
    void initKeySize(int keySize, java.security.SecureRandom random){
        // Validation runs first; if it throws, neither keySize nor random is changed by this call.
        this.keySize = validateKeySize(keySize);
        // The caller's random, which may be null, is passed to RandomSource.wrapOrDefault along
        // with the provider parameters, and the result is what generate receives.
        this.random = RandomSource.wrapOrDefault(random, providerParams);
    }
    
    public SecretKey engineGenerateKey()
    {
        if(random == null){
            // Lazy initialization uses the default key size and a null random, the same as an
            // explicit engineInit(null).
            engineInit(null);
        }
        ByteConverter.checkRandom(random);
        return(wrapKey(generator.generate(keySize,random)));
    }
    public void engineInit(int keySize, java.security.SecureRandom random)
    {
        initKeySize(keySize, random);
    }
    public void engineInit(java.security.SecureRandom random)
    {
        initKeySize(defaultKeySize, random);
    }
    
    public void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom random)
            throws InvalidAlgorithmParameterException
    {
         // A KeyAgreementParams spec only resets the generator, leaving it to reinitialize with
         // the default size on the next generate; every other spec type is rejected.
         if (spec instanceof com.rsa.cryptoj.cms.KeyAgreementParams)
         {
            reset();
            return;
         }
         throw new InvalidAlgorithmParameterException ("Initialization with AlgorithmParameterSpec is inappropriate for this key generator.");
    }

	/**
	 * Default 128; accepts 128, 192, 256 or 512 and stores the size unchanged.
	 */
	public static class AesKeyGenerator extends CryptoKeyGenerator
	{
		public AesKeyGenerator(FipsContextState providerParams, List<DeviceType> types, CryptoModule module){
			super("AES",128, providerParams,types,module);
		}
		
		@Override
		int validateKeySize(int keySize) {
			if( keySize != 128 && keySize != 192
					&& keySize != 256 && keySize != 512)
            {
                 throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " expected 128,192,256 or 512; actual " + keySize);
            }
			return keySize;
		}		
	}

	public static class DesEdeKeyGenerator extends CryptoKeyGenerator
	{
		public DesEdeKeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("DESede", 192, providerParams, types, null);
		}
		
		@Override
		int validateKeySize(int keySize) {
			// Six sizes pass; the mapping below normalizes them. For example, 168 passes and falls
			// through to defaultKeySize 192, and 112 becomes 128.
			if(!(
					keySize == 56 || keySize == 64
					|| keySize == 112 || keySize == 128
					|| keySize == 168 || keySize == 192))
            {
                 throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " actual " + keySize);
            }
			// One-, two- and three-key sizes map to 64, 128 and the default 192 bits.
			if( keySize == 56 || keySize == 64 )
			{
				return 64;
			}
			if( keySize == 112 || keySize == 128 )
			{
				return 128;
			}
			return defaultKeySize;
		}		
	}

	public static class DesKeyGenerator extends CryptoKeyGenerator
	{
		public DesKeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("DES", 64, providerParams, types, null);
		}
		
		/**
		 * Accepts 56 or 64 and always stores defaultKeySize, 64.
		 */
		@Override
		int validateKeySize(int keySize) {
			if( keySize != 56 ) {
			     if( keySize != 64 )
			     {
			          throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " actual " + keySize);
			     }
			}
			return defaultKeySize;
		}		
	}

	public static class DesXKeyGenerator extends CryptoKeyGenerator
	{
		public DesXKeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("DESX", 192, providerParams, types, null);
		}
		
		@Override
		int validateKeySize(int keySize) {
			// Accepts 192 or 120 and always stores defaultKeySize, 192.
			if( keySize != 192 ) {
			     if( keySize != 120 ){
			          throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " actual " + keySize);
			     }
			}
			return defaultKeySize;
		}		
	}

	/**
	 * The HMAC generators all pass the name "HMAC" and differ only in default size, which base
	 * validateKeySize makes the only size they accept. The MD5 and SHA-1 variants can also be
	 * given a fixed module.
	 */
	public static class HmacMd5KeyGenerator extends CryptoKeyGenerator
	{
		public HmacMd5KeyGenerator(FipsContextState providerParams, List<DeviceType> types, CryptoModule module){
			super("HMAC", 128, providerParams,types,module);
		}
	}

	public static class HmacSha1KeyGenerator extends CryptoKeyGenerator
	{
		public HmacSha1KeyGenerator(FipsContextState providerParams, List<DeviceType> types, CryptoModule module){
			super("HMAC", 160, providerParams, types, module);
		}
	}

	public static class HmacSha224KeyGenerator extends CryptoKeyGenerator
	{
		public HmacSha224KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("HMAC", 224, providerParams, types, null);
		}
	}

	public static class HmacSha256KeyGenerator extends CryptoKeyGenerator
	{
		public HmacSha256KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("HMAC", 256, providerParams, types, null);
		}
	}

	public static class HmacSha384KeyGenerator extends CryptoKeyGenerator
	{
		public HmacSha384KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("HMAC", 384, providerParams, types, null);
		}
	}

	public static class HmacSha512KeyGenerator extends CryptoKeyGenerator
	{
		public HmacSha512KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("HMAC", 512, providerParams, types, null);
		}
	}

	public static class Rc2KeyGenerator extends CryptoKeyGenerator
	{
		public Rc2KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("RC2", 128, providerParams, types, null);
		}
		
		@Override
		int validateKeySize(int keySize) {
			 // Any size from 1 to 1024 inclusive is accepted and stored unchanged.
			 if(!( keySize >= 1 && keySize <= 1024))
			   {
			        throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " actual " + keySize);
			   }
			return keySize;
		}		
		@Override
		public void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom random)
                throws InvalidAlgorithmParameterException
		{
            // Only RC2ParameterSpec is accepted here, so for RC2 a KeyAgreementParams spec is
            // rejected rather than resetting the generator.
            if ( !(spec instanceof RC2ParameterSpec) ) {
                throw new InvalidAlgorithmParameterException (
                    "RC2 initialization with "
                    + spec.getClass().getName()
                    + " is not supported" );
            }

            RC2ParameterSpec rc2Spec = (RC2ParameterSpec) spec;

			// The effective key bits become the key size and go through validateKeySize. For
			// example, 40 bits is stored as 40, and 2000 throws InvalidParameterException.
			engineInit(rc2Spec.getEffectiveKeyBits(), random);
		}
	}

	public static class Rc4KeyGenerator extends CryptoKeyGenerator
	{
		public Rc4KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("RC4", 128, providerParams, types, null);
		}
		
		@Override
		int validateKeySize(int keySize) {
			// Any size from 1 to 2048 inclusive is accepted unchanged.
			if(!( keySize >= 1 && keySize <= 2048))
            {
                 throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " actual " + keySize);
            }
			return keySize;
		}		
	}

	public static class Rc5KeyGenerator extends CryptoKeyGenerator
	{
		public Rc5KeyGenerator(FipsContextState providerParams, List<DeviceType> types){
			super("RC5", 128, providerParams, types, null);
		}
		
		@Override
		int validateKeySize(int keySize) {
			// Unlike RC2 and RC4, zero is accepted; the upper bound is 2040.
			if(!( keySize >= 0 && keySize <= 2040))
            {
                 throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG+ " actual " + keySize);
            }
			return keySize;
		}		
	}
	/**
	 * The default size is 0, but both size-only engineInit overrides throw, so an SSSParameterSpec
	 * is the only way to initialize this generator. The fields below hold what that spec supplied,
	 * for wrapKey to use.
	 */
	public static class SssKeyGenerator extends CryptoKeyGenerator
	{
	     private int k;
	     private byte secret[];
	     private byte[][] xData;
	     private String digest;
	     /**
	      * Set only after generator.initialize succeeds, and cleared by reset; engineGenerateKey
	      * refuses to run while it is false.
	      */
	     private boolean isInitialized = false;
	     public SssKeyGenerator(FipsContextState providerParams, List<DeviceType> types){
	         super("SSS", 0,providerParams,types,null);
	     }

	    @Override
	    int validateKeySize(int keySize){
	        if( (keySize < 128) || (keySize > 4096) )
	        {
	            throw new InvalidParameterException(ILLEGAL_KEY_SIZE_MSG + " actual " + keySize);
	        }
	        return keySize;
	    }

	    @Override 
	    SecretKey wrapKey(com.rsa.crypto.SecretKey secretKey)
	    {
	        // Copy the shared parameters into a key spec, then wipe the module's copies.
	        com.rsa.crypto.SharedSecretKey key =(SharedSecretKey)secretKey; 
	        // modulus, yData and digestData come from the module's result; k, xData and digest are
	        // the values stored at init.
	        com.rsa.crypto.AlgInputParams sssKey = (AlgInputParams) key.getSharedParams();
	        byte[] modulus = (byte[])sssKey.get("modulus");
	        byte yData[][] = (byte[][])sssKey.get("yData");
	        byte[] data = (byte[])sssKey.get("digestData");
	        SSSSecretKey ssskey = new SSSSecretKey
	                (new com.rsa.jsafe.provider.SSSKeySpec
	                        (k,modulus,xData,yData,digest,data));
	        // Wiping happens only after the SSSKeySpec is built. It clears the module key and then
	        // the yData and modulus arrays.
	        key.clearSensitiveData();
	        SensitiveData.SecretWiper.clearAll(yData);
	        SensitiveData.SecretWiper.clear(modulus); 
	        return ssskey;
	   }
	                
	   @Override 
       void reset()
	   {
	        // super.reset clears random and the generator; this override also drops the threshold
	        // and digest, and wipes and nulls secret and xData.
	        super.reset();
	        isInitialized = false;
	        k = 0;
	        SensitiveData.SecretWiper.clear(secret);
	        secret = null;
	        SensitiveData.SecretWiper.clearAll(xData);
	        xData = null;
	        digest = null;
	   }
	                
	   @Override 
       public SecretKey engineGenerateKey()
	   {
            // This check must come before super.engineGenerateKey, because the base's lazy
            // engineInit(null) throws UnsupportedOperationException here.
            if(!isInitialized) {
                 throw new SecurityException("SSS key generator has not been initialized.");
            }

            try{
    	        return super.engineGenerateKey();
            }
            catch(com.rsa.crypto.InvalidAlgorithmParameterException e){
            	// Module exceptions are rethrown as the unchecked SecurityException, keeping the
            	// message, because engineGenerateKey declares no checked exceptions.
            	throw(new SecurityException(e.getMessage()));
            }
            catch(CryptoException e){
            	throw(new SecurityException(e.getMessage()));
            }
	   }
	                
	   @Override 
       public void engineInit(int keySize, java.security.SecureRandom random) {
            throw new UnsupportedOperationException("Algorithm parameters are required.");
	   }

	   @Override 
       public void engineInit(java.security.SecureRandom random) {
            throw new UnsupportedOperationException("Algorithm parameters are required.");
	   }

	   @Override 
       public void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom random)
	                throws InvalidAlgorithmParameterException
	   {
	        if (spec instanceof SSSParameterSpec)
	        {
	            SSSParameterSpec sssSpec = (SSSParameterSpec)spec;

	            // Runs first, so a size outside 128 to 4096 (for example 64) throws before any
	            // field or parameter is set. It also stores the random that engineGenerateKey will
	            // use.
	            initKeySize( sssSpec.getKeySize(), random );

	            // Parameters come from the module bound in the constructor. The fields k, secret,
	            // xData and digest are stored even if the initialize call below fails.
	            com.rsa.crypto.AlgInputParams params = module.newAlgInputParams();

	            k = sssSpec.getKeyThreshold();

	            params.set("keyThreshold",k);

	            secret = sssSpec.getSecret();
	            params.set("secret", secret);

	            xData = sssSpec.getXData();
	            params.set("xData",xData);

	            digest = sssSpec.getDigest();
	            params.set("digest",digest);
                try{
                    generator.initialize(params);
                }catch(com.rsa.crypto.InvalidAlgorithmParameterException e){
                    // The module's checked exception is converted to the JCA one so the declared
                    // throws clause holds; isInitialized stays false.
                    throw new InvalidAlgorithmParameterException(e.getMessage());
                }

	            isInitialized = true;

	            return;
	        }

	        // Non-SSS specs go to the base handling, where KeyAgreementParams resets the generator
	        // and anything else is rejected.
	        super.engineInit( spec, random );
	   }
	}
}
