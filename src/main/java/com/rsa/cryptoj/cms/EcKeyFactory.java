/*
 * Converts elliptic-curve key specs into provider keys and keys back into JCA specs. It also
 * offers static helpers that turn JCA curve parameters into the toolkit's ECParams. toECParams
 * handles both prime and binary fields and picks a seed type and digest names from what the spec
 * carries; both generate methods use it before keyBuilder builds the key. PKCS #11 specs skip it
 * and go through ModuleFactory2.fromSpec instead. Public keys built from a JCA spec pass a check
 * on the raw coordinates and then checkPublicKey on the built key before ProviderKeyFactory.wrap.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.jsafe.provider.ECExtendedParameterSpec;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

public class EcKeyFactory extends  KeyFactoryBase {
    
    /**
     * These are the seed-type codes that toECParams passes to newECParams; the selection rules are
     * given there.
     */
    public final static byte PARAMS_TYPE_NAMED = 1;
    public final static byte PARAMS_TYPE_PRIME = 2;
    public final static byte PARAMS_TYPE_BINARY= 3;
    
    public final static byte POINT_UNCOMPRESSED= 4;    
    
    public final static byte KEY_TYPE_EC = 1;
    /**
     * supportsKey accepts these algorithm names besides "EC": the id-ecPublicKey and SEC id-ecDH
     * object identifiers.
     */
    private static final String OID_EC_PUBLIC_KEY   = "1.2.840.10045.2.1";
    private static final String OID_ECDH = "1.3.132.1.12";
    
    
    /**
     * This constructor leaves the base class's crypto module null, while the overload below
     * supplies one.
     */
    public EcKeyFactory(ProviderConfig config, List<ProviderMode> modes) {
        super("EC", config, modes,null);
    }
    
    public EcKeyFactory(ProviderConfig config, List<ProviderMode> modes,CryptoModule module) {
        super("EC", config, modes, module);
    }    
    public static ECParams toECParamsFromName(ECGenParameterSpec spec ,CryptoModule cryptoModule) {
    	// An unmapped name returns null before cryptoModule is touched, so callers must check for
    	// null. A mapped name is built by the given module's own KeyBuilder rather than by an
    	// instance's keyBuilder.
    	String name = CurveNameMapper.lookup(spec.getName());
    	if(name == null)
    		return null;
        KeyBuilder kb = cryptoModule.getKeyBuilder();
        return kb.newECParams(name);         
    }
    public static ECParams toECParams(ECParameterSpec spec,KeyBuilder kb) {
        
        EllipticCurve curve = spec.getCurve();
        String curveDigest, seedDigest;
        byte[] seedBytes ;
        int seedType ;
        
        // An extended spec with both a generator seed and a curve seed gives PARAMS_TYPE_PRIME
        // (2). A generator seed alone gives PARAMS_TYPE_BINARY (3), and no generator seed gives
        // PARAMS_TYPE_NAMED (1), whatever the field type.
        if ( spec instanceof ECExtendedParameterSpec ) {
            ECExtendedParameterSpec espec = (ECExtendedParameterSpec) spec ;
            seedBytes = espec.getGeneratorVerifiable().getSeed() ;
            seedDigest = espec.getGeneratorVerifiable().getDigest() ;
            curveDigest = espec.getCurveDigest();
            if((seedBytes != null) && (spec.getCurve().getSeed() != null))
                seedType = PARAMS_TYPE_PRIME ;
            else if (seedBytes != null)
                seedType = PARAMS_TYPE_BINARY ;
            else 
                 seedType = PARAMS_TYPE_NAMED ;  
        }
        else {            
            seedBytes = null ;
            seedDigest = null ;
            // A plain JCA spec has no digest names of its own. A curve with a seed is therefore
            // labelled "SHA1", a seedless curve gets null, and the seed type is always NAMED.
            curveDigest = spec.getCurve().getSeed() == null ? null : "SHA1" ;
            seedType = PARAMS_TYPE_NAMED ;                
        }
        byte[] pointFormat = new byte[1];
        
        // Any field that is not ECFieldFp is cast to ECFieldF2m. Both calls share the same
        // trailing arguments after the field description.
        if (curve.getField() instanceof ECFieldFp){
            pointFormat[0] = POINT_UNCOMPRESSED;
            return kb.newECParams(
                BigIntegerCodec.encode(((ECFieldFp)curve.getField()).getP()),
                BigIntegerCodec.encode(curve.getA()),
                BigIntegerCodec.encode(curve.getB()),
                curve.getSeed(),
                BigIntegerCodec.encode(spec.getGenerator().getAffineX()),
                BigIntegerCodec.encode(spec.getGenerator().getAffineY()),
                spec.getCofactor(),
                BigIntegerCodec.encode(spec.getOrder()),
                curveDigest, seedType, seedBytes, seedDigest);
        } else {//Binary field.
            ECFieldF2m f2m = (ECFieldF2m)curve.getField();
            // ECFieldF2m reports the middle terms in descending order, and they pass through
            // ArrayUtil.reverseInts before reaching newECParams along with m.
            int[] k = ArrayUtil.reverseInts(f2m.getMidTermsOfReductionPolynomial());
            return kb.newECParams(
                f2m.getM(), k,
                BigIntegerCodec.encode(curve.getA()),
                BigIntegerCodec.encode(curve.getB()),
                curve.getSeed(),
                BigIntegerCodec.encode(spec.getGenerator().getAffineX()),
                BigIntegerCodec.encode(spec.getGenerator().getAffineY()),
                spec.getCofactor(),
                BigIntegerCodec.encode(spec.getOrder()),
                curveDigest, seedType, seedBytes, seedDigest);
        }
    }
    @Override
    PublicKey generatePublicKey(KeySpec spec) throws InvalidKeySpecException {
        com.rsa.crypto.PublicKey pub;
        if(spec instanceof ECPublicKeySpec){
            ECPublicKeySpec ec = (ECPublicKeySpec) spec;

		// Reject a point whose coordinates' low-order ints are both zero.
		BigInteger x2 = ec.getW().getAffineX();
		BigInteger y2 = ec.getW().getAffineY();
		if (x2.intValue() == 0 && y2.intValue() == 0)
			throw new InvalidKeySpecException("Invalid EC key value.");
            // The params are converted only after the raw coordinate check, and the built key is
            // checked again by checkPublicKey before wrapping.
            ECParams params = EcKeyFactory.toECParams(ec.getParams(),keyBuilder);
            pub = keyBuilder.newECPublicKey( BigIntegerCodec.encode(ec.getW().getAffineX()),
                                      BigIntegerCodec.encode(ec.getW().getAffineY()),
                                      params);
            checkPublicKey(pub);
        }
        else if(spec instanceof PKCS11KeySpec || spec instanceof PKCS11EncodedKeySpec)
            pub = (com.rsa.crypto.PublicKey)ModuleFactory2.fromSpec(cryptoModule,spec,KeyConverter.BE_INT_2,KeyConverter.BE_INT_3_ALT);
        else
            throw new InvalidKeySpecException("Key spec does not match the key.");

        // PKCS #11 public keys reach this wrap straight from fromSpec with KeyConverter.BE_INT_2
        // and BE_INT_3_ALT, and they do not pass through checkPublicKey.
        return ProviderKeyFactory.wrap(algorithm, pub, cryptoModule );
    }

    @Override
    KeySpec keyToSpec(Key key, Class keyClass) throws InvalidKeySpecException {
        // Only the JCA ECPublicKey and ECPrivateKey interfaces are handled, so PKCS #11 keys and
        // any other requested class reach the throw.
        if (key instanceof ECPublicKey  && keyClass == ECPublicKeySpec.class) {
            ECPublicKey ecKey = (ECPublicKey) key;
            return new ECPublicKeySpec(ecKey.getW(), ecKey.getParams());
        } else if (key instanceof ECPrivateKey  && keyClass == ECPrivateKeySpec.class) {
            ECPrivateKey ecKey = (ECPrivateKey) key;
            return new ECPrivateKeySpec(ecKey.getS(), ecKey.getParams());
        } else
            throw new InvalidKeySpecException("KeySpec not valid for given key.");
    }
    
	@Override
	void checkPublicKey(com.rsa.crypto.PublicKey key)throws InvalidKeySpecException{
		int len = 0;
		com.rsa.crypto.ECPublicKey upub = (com.rsa.crypto.ECPublicKey) key;
		// Both coordinates are read as unsigned octet strings. The point (0,0) is refused, as is
		// any coordinate longer than getFieldSize(): with a field size of 256, a 257-bit x fails.
		len = (new BigInteger(1, upub.getPublicPoint().getX())).bitLength();
		int y = (new BigInteger(1, upub.getPublicPoint().getY())).bitLength();
		
		if (len == 0 && y == 0)
			throw new InvalidKeySpecException("Invalid EC public key.");
		if(len > upub.getParams().getFieldSize() || y > upub.getParams().getFieldSize())
			throw new InvalidKeySpecException("Invalid EC public key.");
	}

	@Override
	protected boolean supportsKey(Key key) {
		// "EC" must match exactly, while both object identifiers are compared ignoring case.
		if (null == key)  return  false;
		else if (   "EC".equals(key.getAlgorithm())
				|| key.getAlgorithm().equalsIgnoreCase(OID_EC_PUBLIC_KEY)) 
			return true;
	else if (key.getAlgorithm().equalsIgnoreCase(OID_ECDH)) return true;
		return false;
	}


	@Override
	PrivateKey generatePrivateKey(KeySpec spec) throws InvalidKeySpecException {
		com.rsa.crypto.PrivateKey priv;
		if(spec instanceof ECPrivateKeySpec){
			ECPrivateKeySpec ec = (ECPrivateKeySpec) spec;
			// Private specs get no zero or range check, and only their parameters go through
			// toECParams. PKCS #11 private keys go instead to fromSpec with BE_INT_3 and
			// BE_INT_3_ALT.
			ECParams ecp = EcKeyFactory.toECParams(ec.getParams(),keyBuilder);
			priv = keyBuilder.newECPrivateKey(BigIntegerCodec.encode(ec.getS()) ,ecp);
		}
		else if(spec instanceof PKCS11KeySpec || spec instanceof PKCS11EncodedKeySpec)
			priv =(com.rsa.crypto.PrivateKey)ModuleFactory2.fromSpec(cryptoModule,
                spec,
				KeyConverter.BE_INT_3,
				KeyConverter.BE_INT_3_ALT);
		else
			throw new InvalidKeySpecException("Key spec does not match the key.");		
		return ProviderKeyFactory.wrap(algorithm, priv, cryptoModule);
	}
}
