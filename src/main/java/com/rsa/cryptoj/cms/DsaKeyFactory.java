/*
 * Converts DSA key specs into provider keys and keys back into specs. For plain JCA specs, p, q
 * and g are encoded with BigIntegerCodec into PQGParams, and keyBuilder builds the key. PKCS #11
 * specs are handed to ModuleFactory2.fromSpec together with the crypto module given to the
 * constructor. Both paths finish in ProviderKeyFactory.wrap. keyToSpec reads the JCA DSA
 * interfaces or the PKCS11Key accessors, and supportsKey limits the factory to keys named "DSA".
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

public class DsaKeyFactory extends KeyFactoryBase {

	public DsaKeyFactory(ProviderConfig config, List<ProviderMode> modes, CryptoModule cryptoModule) {
		// Unlike the DH factory, this one hands the base class a caller-supplied crypto module,
		// which the PKCS #11 paths and wrap then receive.
		super("DSA", config, modes, cryptoModule);
	}
  
	
	@Override
	PublicKey generatePublicKey(KeySpec spec) throws InvalidKeySpecException {
		com.rsa.crypto.PublicKey pub;
		if(spec instanceof DSAPublicKeySpec){
		        DSAPublicKeySpec dsa = (DSAPublicKeySpec) spec;
			PQGParams params = keyBuilder.newPQGParams(
					BigIntegerCodec.encode(dsa.getP()), 
					BigIntegerCodec.encode(dsa.getQ()), 
					BigIntegerCodec.encode(dsa.getG()));
			pub = keyBuilder.newDSAPublicKey(BigIntegerCodec.encode(dsa.getY()), params);
		}
		else if(spec instanceof PKCS11KeySpec || spec instanceof PKCS11EncodedKeySpec)
			pub = (com.rsa.crypto.PublicKey)ModuleFactory2.fromSpec(cryptoModule,spec,KeyConverter.BE_INT_2,KeyConverter.BE_INT_1);		
		else
			throw new InvalidKeySpecException("Key spec does not match the key.");		
		
		// PKCS #11 public specs reach here from fromSpec with KeyConverter.BE_INT_2 and BE_INT_1,
		// and generatePrivateKey uses BE_INT_3 with BE_INT_1. The cast requires that fromSpec
		// return a toolkit public key.
		return ProviderKeyFactory.wrap(algorithm, pub, cryptoModule);
	}


	@Override
	KeySpec keyToSpec(Key key, Class keyClass) throws InvalidKeySpecException {
		// Branch order matters here. A key that is both a JCA DSA key and a PKCS11Key is answered
		// by the DSA branches whenever a DSA spec is requested.
		if (key instanceof DSAPrivateKey && keyClass == DSAPrivateKeySpec.class) {
			DSAPrivateKey dsa = (DSAPrivateKey)key;
			return new DSAPrivateKeySpec(dsa.getX(), dsa.getParams().getP(), dsa.getParams().getQ(), dsa.getParams().getG());
		} else if (key instanceof DSAPublicKey && keyClass == DSAPublicKeySpec.class) {
			DSAPublicKey dsa = (DSAPublicKey)key;
			return new DSAPublicKeySpec(dsa.getY(), dsa.getParams().getP(), dsa.getParams().getQ(), dsa.getParams().getG());
		} else if (key instanceof PKCS11Key) {
			PKCS11Key pk = (PKCS11Key)key;
			// A PKCS11Key asked for any other class falls out of this block to the shared throw
			// below.
			if (keyClass == PKCS11KeySpec.class)
				return new PKCS11KeySpec(pk.getManufacturerId(), pk.getKeyId());
			else if (keyClass == PKCS11EncodedKeySpec.class) 
				return new PKCS11EncodedKeySpec(pk.getEncoded());
		} 
		throw new InvalidKeySpecException("Key spec does not match the key.");
	}
	@Override
	protected boolean supportsKey(Key key) {
		// Only the exact, case-sensitive name "DSA" is accepted, and null is rejected before
		// getAlgorithm is called.
		if (null == key)  return  false;
		else if (   key.getAlgorithm().equals("DSA")) return true;
		return false;
	}


	@Override
	PrivateKey generatePrivateKey(KeySpec spec) throws InvalidKeySpecException {
		com.rsa.crypto.PrivateKey priv;
		if(spec instanceof DSAPrivateKeySpec){				
			DSAPrivateKeySpec dsa = (DSAPrivateKeySpec) spec;
			
			PQGParams params = keyBuilder.newPQGParams(
					BigIntegerCodec.encode(dsa.getP()), 
					BigIntegerCodec.encode(dsa.getQ()), 
					BigIntegerCodec.encode(dsa.getG()));
			priv = keyBuilder.newDSAPrivateKey(
					BigIntegerCodec.encode(dsa.getX()), 
					params);
		}
		else if(spec instanceof PKCS11KeySpec || spec instanceof PKCS11EncodedKeySpec)
			priv = (com.rsa.crypto.PrivateKey)ModuleFactory2.fromSpec(cryptoModule,spec,KeyConverter.BE_INT_3,KeyConverter.BE_INT_1);
		else
			throw new InvalidKeySpecException("Key spec does not match the key.");		
		return ProviderKeyFactory.wrap(algorithm, priv, cryptoModule);
	}


}
