/*
 * Rebuilds a key inside a target CryptoModule by reading its numeric parts as octet strings and
 * passing them, with converted domain parameters, to that module's key builder. convertKey is the
 * entry point: it unwraps MonitoredCryptoModule on both sides, returns null when the key's module
 * already matches the target, and otherwise dispatches on algorithm name and private or public
 * type. Each key converter runs its parameters through the matching params helper. The class also
 * holds four-byte big-endian integer constants and a three-array concatenation helper.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.Key;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;

/**
 * Utility for converting keys to alternate CryptoModules
 */
public final class KeyConverter {
	private KeyConverter()
	{		
	}
	/**
	 * P is required; G, Q and J are each passed as null when absent, and seed and counter are
	 * passed through unchanged.
	 */
	private static DHParams convertDHParams(DHParams from, CryptoModule to)
	{
		DHParams params = from;
	    CryptoModule cm = to; 
	    DHParams newParams = cm.getKeyBuilder().newDHParams(
				params.getP().toOctetString(), 
				(params.getG() != null)?
						params.getG().toOctetString():null, 
				(params.getQ() != null)?
						params.getQ().toOctetString():null, 
				(params.getJ() != null)?
						params.getJ().toOctetString():null, 
				params.getSeed(), params.getCounter());
		return newParams;
	}               
	/**
	 * P and G are required and Q may be null; the digest algorithm travels with the seed and
	 * counter.
	 */
	private static DSAParams convertDSAParams(DSAParams from, CryptoModule to)
	{
		DSAParams params = from;
	    CryptoModule cm = to; 
	    DSAParams newParams = cm.getKeyBuilder().newDSAParams(
				params.getP().toOctetString(), 
				(params.getQ() != null)?
						params.getQ().toOctetString():null,
				params.getG().toOctetString(),
				params.getSeed(), params.getCounter(), params.getDigestAlg());
		return newParams;
	}
        
	/**
	 * A named curve is rebuilt from its name alone. Otherwise field type 0 builds the curve from
	 * the field prime, and any other field type builds it from field size and mid terms. Base
	 * point coordinates, cofactor, seeds and digests are passed as returned, without octet
	 * conversion.
	 */
	private static ECParams convertECParams(ECParams from, CryptoModule to)
	{
		ECParams params = from;	    
	    ECParams newParams;
	    
	    CryptoModule cm = to;
	    if (params.getCurveName() != null) {
	    	newParams = cm.getKeyBuilder().newECParams(params.getCurveName());
	    }
	    else if ( params.getFieldType() == 0 )
	    {
	    	newParams = cm.getKeyBuilder().newECParams(
	    			params.getFieldPrime().toOctetString(),
	    			params.getA().toOctetString(), 
	    			params.getB().toOctetString(),
	    			params.getSeed(),
	    			params.getBase().getX(), 
	    			params.getBase().getY(),
	    			params.getCofactor(), 
	    			params.getOrder().toOctetString(),
	    			params.getDigest(),                                            
	    			params.getVersion(),
	    			params.getBaseSeed(),
	    			params.getBaseDigest());	    	
	    }
	    else
	    {	    
	    	newParams = cm.getKeyBuilder().newECParams(                                            
	    			params.getFieldSize(),
	    			params.getFieldMidTerms(),
	    			params.getA().toOctetString(),
	    			params.getB().toOctetString(),
	    			params.getSeed(),
	    			params.getBase().getX(), 
	    			params.getBase().getY(),
	    			params.getCofactor(), 
	    			params.getOrder().toOctetString(),
	    			params.getDigest(),
	    			params.getVersion(),
	    			params.getBaseSeed(),
	    			params.getBaseDigest());	    					
	    }
		return newParams;
	}
        
	/**
	 * A null key gives null. Module identity is checked on the unwrapped delegates, but the new
	 * key is built through cm exactly as passed, so a monitored target stays monitored.
	 */
	public static Key convertKey(Key key, CryptoModule cm)
	{
	    if (key == null)
	    {
	        return null;
	    }            
	    CryptoModule my_cm = cm;
	    if (my_cm instanceof MonitoredCryptoModule)
	    {
	        my_cm = ((MonitoredCryptoModule) my_cm).getDelegate();
	    }            
	    CryptoModule other_cm = key.getCryptoModule();
	    if (other_cm instanceof MonitoredCryptoModule)
	    {
	        other_cm = ((MonitoredCryptoModule) other_cm).getDelegate();
	    }
	    
	    // For NativeCryptoModules, if they are of the same type, then return null.
	    // Otherwise return null only for the very same module instance.
	    if (other_cm.getClass() == my_cm.getClass())
	    {
	        // Native modules of the same type count as equivalent even as different instances.
	        // When the classes match but neither test passes, conversion goes ahead.
	        if (FipsConfig.isNativeLoaded() && ModuleChecks.isNcmModule(other_cm))
	        {
	            if (ModuleChecks.sameNcmType(other_cm, my_cm))
	            {
	                return null;
	            }
	        }
	        else if (other_cm == my_cm)
	        {
	        	return null;
	        }
	    }

	    // Any key that is not the private type is cast to the public type of its algorithm; an
	    // algorithm other than RSA, EC, DSA or DH ends in a SecurityException.
	    if (key.getAlg().equals("RSA"))
	    {
	        if (key instanceof RSAPrivateKey)
	        {
	            return convertRSAPrivateKey((RSAPrivateKey) key, cm);
	        }
	        else
	        {
	            return convertRSAPublicKey((RSAPublicKey) key, cm);
	        }
	    }
	    else if (key.getAlg().equals("EC"))
	    {
	        if (key instanceof ECPrivateKey)
	        {
	            return convertECPrivateKey((ECPrivateKey) key, cm);
	        }
	        else
	        {
	            return convertECPublicKey((ECPublicKey) key, cm);
	        }
	    }
	    else if (key.getAlg().equals("DSA"))
	    {
	        if (key instanceof DSAPrivateKey)
	        {
	            return convertDSAPrivateKey((DSAPrivateKey) key, cm);
	        }
	        else
	        {
	            return convertDSAPublicKey((DSAPublicKey) key, cm);
	        }
	    }
	    else if (key.getAlg().equals("DH"))
	    {
	        if (key instanceof DHPrivateKey)
	        {
	            return convertDHPrivateKey((DHPrivateKey) key, cm);
	        }
	        else
	        {
	            return convertDHPublicKey((DHPublicKey) key, cm);
	        }
	    }
	    else
	    {
	        throw new SecurityException("Unrecognised key algorithm " + key.getAlg());
	    }      
	}
	/**
	 * Null gives null. DH and DSA parameter objects keep their extra fields by going through their
	 * own converters, and any other PQGParams is rebuilt from P with optional Q and G.
	 */
	private static PQGParams convertPQGParams(PQGParams from, CryptoModule to)
	{
		PQGParams params = from;
	    CryptoModule cm = to;
	    
	    if (params == null)
	    {
	        return null;
	    }

	    if (params instanceof DHParams)
	    {
	        return convertDHParams((DHParams) params, cm);
	    }
	    if (params instanceof DSAParams)
	    {
	        return convertDSAParams((DSAParams) params, cm);
	    }

	    PQGParams newParams = cm.getKeyBuilder().newPQGParams(
	    		params.getP().toOctetString(), 
	    		(params.getQ() != null)?
	    				params.getQ().toOctetString():null,
	    		(params.getG() != null)?
	    				params.getG().toOctetString():null);
	    
	    return newParams;
	}

	/**
	 * The private value X and the converted DH parameters go to the target builder together.
	 */
	private static PrivateKey convertDHPrivateKey(DHPrivateKey from, CryptoModule to)
	{
		DHPrivateKey key = from;
	    CryptoModule cm = to;

	    DHPrivateKey newKey  = cm.getKeyBuilder().newDHPrivateKey(
	            key.getX().toOctetString(), convertDHParams(key.getParams(), cm));

	    return newKey;
	}
        
	/**
	 * A null X is reported as InvalidKeyException with NOT_EXPORTABLE_MESSAGE before any builder
	 * call.
	 */
	private static PrivateKey convertDSAPrivateKey(DSAPrivateKey from, CryptoModule to)
	{
		DSAPrivateKey key = from;
	    CryptoModule cm = to;
	    if (key.getX() == null)
	    {
	        throw new InvalidKeyException(NOT_EXPORTABLE_MESSAGE);
	    }
	    DSAPrivateKey newKey  = cm.getKeyBuilder().newDSAPrivateKey(
	            key.getX().toOctetString(), convertDSAParams(key.getParams(), cm));

	    return newKey;
	}
        
	/**
	 * D and the converted curve parameters go to the target builder together.
	 */
	private static PrivateKey convertECPrivateKey(ECPrivateKey from, CryptoModule to)
	{
		ECPrivateKey key = from;
	    CryptoModule cm = to;            
	    
	    ECPrivateKey newKey  = cm.getKeyBuilder().newECPrivateKey(
	            key.getD().toOctetString(), convertECParams(key.getParams(), cm));

	    return newKey;
	}
    /**
     * Shared by the DSA and RSA private converters when the private value read from the key is
     * null.
     */
    private static final String NOT_EXPORTABLE_MESSAGE = "Private key data not exportable.";
	/**
	 * Without CRT information only N and D are carried over. With it, E, both primes, both CRT
	 * exponents and the coefficient go too, plus the extra prime entries when the key is
	 * multiprime, and null otherwise.
	 */
	private static PrivateKey convertRSAPrivateKey(RSAPrivateKey from, CryptoModule to)
	{
		RSAPrivateKey key = from;
	    CryptoModule cm = to;
	    if (key.getD() == null)
	    {
	        throw new InvalidKeyException(NOT_EXPORTABLE_MESSAGE);
	    }            
	   
	    RSAPrivateKey newKey;            
	    if ( !key.hasCRTInfo() )
	    {
	        newKey = cm.getKeyBuilder().newRSAPrivateKey(
	                key.getN().toOctetString(), key.getD().toOctetString());
	    }
	    else
	    {
	        byte [][] multiprimeInfo = null;
	        if ( key.isMultiprime() )
	        {
	            multiprimeInfo = new byte[key.getOtherMultiPrimeInfo().length][];
	            for(int i = 0; i < key.getOtherMultiPrimeInfo().length; i++ )
	            {
	                multiprimeInfo[i] = key.getOtherMultiPrimeInfo()[i].toOctetString();
	            }
	        }            
	        newKey = cm.getKeyBuilder().newRSAPrivateKey(
	                key.getN().toOctetString(),
	                key.getE().toOctetString(),
	                key.getD().toOctetString(), 
	                key.getP().toOctetString(), 
	                key.getQ().toOctetString(),
	                key.getExpP().toOctetString(), 
	                key.getExpQ().toOctetString(), 
	                key.getCoeff().toOctetString(),
	                multiprimeInfo);                
	    }
	    return newKey;
	}
	/**
	 * Y and the converted DH parameters go to the target builder together.
	 */
	private static PublicKey convertDHPublicKey(DHPublicKey from, CryptoModule to)
	{
		DHPublicKey key = from;
	    CryptoModule cm = to;
	    DHPublicKey newKey  = cm.getKeyBuilder().newDHPublicKey(
	            key.getY().toOctetString(), convertDHParams(key.getParams(), cm));

	    return newKey;
	}
        
        
        /*
         * Round trip a public key to the other CM
         */
	private static PublicKey convertDSAPublicKey(DSAPublicKey from, CryptoModule to)
	{
		DSAPublicKey key = from;
	    CryptoModule cm = to;            
	    // Y and the converted DSA parameters, including the digest algorithm, go to the target
	    // builder together.
	    DSAPublicKey newKey  = cm.getKeyBuilder().newDSAPublicKey(
	            key.getY().toOctetString(), convertDSAParams(key.getParams(), cm));
	    return newKey;
	}
        
	/**
	 * The public point's X and Y are passed as returned, and the curve parameters are converted
	 * the same way as for private keys.
	 */
	private static PublicKey convertECPublicKey(ECPublicKey from, CryptoModule to)
	{
		ECPublicKey key = from;
	    CryptoModule cm = to;
	    ECPublicKey newKey  = cm.getKeyBuilder().newECPublicKey(
	            key.getPublicPoint().getX(), 
	            key.getPublicPoint().getY(),
	            convertECParams(key.getParams(), cm));
	    return newKey;
	}      
	/**
	 * Only the modulus N and exponent E are carried over.
	 */
	private static PublicKey convertRSAPublicKey(RSAPublicKey from, CryptoModule to)
	{
		RSAPublicKey key = from;
	    CryptoModule cm = to;            
	    RSAPublicKey newKey  = cm.getKeyBuilder().newRSAPublicKey(
	            key.getN().toOctetString(), key.getE().toOctetString());

	    return newKey;
	}
	
	/**
	 * Four-byte big-endian encodings of small integers; BE_INT_3_ALT holds the same value as
	 * BE_INT_3 in a separate array.
	 */
	public static final byte[] BE_INT_3 = {0, 0, 0, 3};
	public static final byte[] BE_INT_2 = {0, 0, 0, 2};
	public static final byte[] BE_INT_4 = {0, 0, 0, 4};
	public static final byte[] BE_INT_0 = {0, 0, 0, 0};
	public static final byte[] BE_INT_1 = {0, 0, 0, 1};
	public static final byte[] BE_INT_3_ALT = {0, 0, 0, 3};
	public static final byte[] BE_INT_31 = {0, 0, 0, 31};
	public static final byte[] BE_INT_16 = {0, 0, 0, 16};


	/**
	 * The output order differs from the parameter order: bytes_8 first, then bytes_64, then
	 * bytes_1024. With 8-, 64- and 1024-byte inputs, bytes_64 starts at index 8 and bytes_1024 at
	 * 72, for 1096 bytes in total; no length is checked.
	 */
	public static byte[] concatBytes3(byte [] bytes_1024, byte [] bytes_8, byte [] bytes_64) {
		byte [] result = new byte[bytes_1024.length + bytes_8.length + bytes_64.length];
		System.arraycopy(bytes_8, 0, result, 0, bytes_8.length);
		System.arraycopy(bytes_64, 0, result, bytes_8.length, bytes_64.length);
		System.arraycopy(bytes_1024, 0, result, bytes_8.length + bytes_64.length, bytes_1024.length);
		return result;
	}
	
}
