/*
 * Converts Diffie-Hellman key specs into provider keys and keys back into specs. generatePublicKey
 * and generatePrivateKey accept either the X9.42 specs, which carry q plus an optional J, seed and
 * counter, or the plain JCA specs, which carry only p and g. Both paths encode the numbers through
 * BigIntegerCodec, build DHParams and the key with the inherited keyBuilder, and finish with
 * ProviderKeyFactory.wrap. keyToSpec goes the other way: it reads the JCA interfaces directly, and
 * it unwraps toolkit keys for the X9.42 specs. isAlgorithm and supportsKey decide which names and
 * keys this factory answers to.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPublicKey;
import com.rsa.jsafe.provider.X942DHPrivateKeySpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;

import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

public class DiffieHellmanKeyFactory extends KeyFactoryBase {

	private static final String ALIAS_DIFFIE_HELLMAN = "DiffieHellman";
	private static final String ALIAS_DASHED_DIFFIE_HELLMAN =  "Diffie-Hellman";
	
	public DiffieHellmanKeyFactory(ProviderConfig config, List<ProviderMode> modes) {
		super("DH", config, modes, null);
	}

	@Override
	PublicKey generatePublicKey(KeySpec spec) throws InvalidKeySpecException {
		DHPublicKey pub;
		if (spec instanceof X942DHPublicKeySpec) {
			X942DHPublicKeySpec x942 = (X942DHPublicKeySpec) spec;
			// Get the seed.
			byte[] seed = x942.getSeed();
			// J and the counter are optional in the spec. A null J reaches newDHParams as null and
			// a null counter as 0, while a counter of 300 passes as the int 300.
			BigInteger P = x942.getJ();
			BigInteger counter = x942.getPGenCounter();
			
			DHParams params = keyBuilder.newDHParams(
					BigIntegerCodec.encode(x942.getP()), 
					BigIntegerCodec.encode(x942.getG()), 
					BigIntegerCodec.encode(x942.getQ()), 
					P != null ? BigIntegerCodec.encode(P) : null,
					seed,
					counter != null ? counter.intValue() : 0);
			pub = keyBuilder.newDHPublicKey(BigIntegerCodec.encode(x942.getY()), params);
		}
		else if (spec instanceof DHPublicKeySpec) {
			DHPublicKeySpec dh = (DHPublicKeySpec) spec;
			// The plain spec has only p and g, so the remaining two arguments of this overload are
			// null and 0.
			DHParams params = keyBuilder.newDHParams(
					BigIntegerCodec.encode(dh.getP()), 
					BigIntegerCodec.encode(dh.getG()), 
					null, 
					0);
			pub = keyBuilder.newDHPublicKey(BigIntegerCodec.encode(dh.getY()), params);
		}
		else throw new InvalidKeySpecException("Key spec does not match the key.");

		// algorithm and cryptoModule come from KeyFactoryBase, and generatePrivateKey ends with
		// the same wrap call.
		return ProviderKeyFactory.wrap(algorithm, pub, cryptoModule);
	}

	@Override
	KeySpec keyToSpec(Key key, Class keyClass) throws InvalidKeySpecException {
		// Each branch needs both the key type and the requested spec class to match. Any other
		// pairing, such as a DSA key or a request for KeySpec itself, reaches the final throw.
		if (key instanceof DHPrivateKey && keyClass == DHPrivateKeySpec.class) {
			DHPrivateKey dh = (DHPrivateKey) key;
			return new DHPrivateKeySpec(dh.getX(), dh.getParams().getP(), dh.getParams().getG());
		} else if (key instanceof javax.crypto.interfaces.DHPublicKey && keyClass == DHPublicKeySpec.class) {
			// The name is fully qualified because the imported com.rsa.crypto.DHPublicKey holds
			// the simple name.
			javax.crypto.interfaces.DHPublicKey dh = (javax.crypto.interfaces.DHPublicKey) key;
			return new DHPublicKeySpec(dh.getY(), dh.getParams().getP(), dh.getParams().getG());
		} else if (key instanceof PublicKeyWrapper && keyClass == X942DHPublicKeySpec.class) {
			DHPublicKey dh = (DHPublicKey)((PublicKeyWrapper)key).getKey();
			// X9.42 output needs q, so a key whose params are not DHParams or have no q is refused
			// instead of yielding a spec with a null q.
			if (!(dh.getParams() instanceof DHParams) || ((DHParams)dh.getParams()).getQ() == null)
				throw new InvalidKeySpecException("X942DHPublicKeySpec cannot be created with given key, not enough data.");
			DHParams params = (DHParams)dh.getParams();
			// new BigInteger(1, bytes) reads each octet string as unsigned, so a leading byte 0x80
			// yields 128, not -128. A null J stays null, but the counter always comes back as a
			// BigInteger, which is 0 for a key built without one.
			return new X942DHPublicKeySpec(
					new BigInteger(1,dh.getY().toOctetString()),
					new BigInteger(1,params.getP().toOctetString()),
					new BigInteger(1,params.getG().toOctetString()),
					new BigInteger(1,params.getQ().toOctetString()),
					params.getJ() != null ? new BigInteger(1,params.getJ().toOctetString()) : null,
					params.getSeed(),
					BigInteger.valueOf(params.getCounter()));
		} else if (key instanceof AbstractPrivateKeyImpl && keyClass == X942DHPrivateKeySpec.class) {
			// The name is fully qualified because javax.crypto.interfaces.DHPrivateKey holds the
			// simple name here. This branch mirrors the public X9.42 one, with x in place of y.
			com.rsa.crypto.DHPrivateKey dh = (com.rsa.crypto.DHPrivateKey)((AbstractPrivateKeyImpl)key).getKey();
			if (!(dh.getParams() instanceof DHParams) || ((DHParams)dh.getParams()).getQ() == null)
				throw new InvalidKeySpecException("X942DHPublicKeySpec cannot be created with given key, not enough data.");
			DHParams params = (DHParams)dh.getParams();
			return new X942DHPrivateKeySpec(
					new BigInteger(1,dh.getX().toOctetString()),
					new BigInteger(1,params.getP().toOctetString()), 
					new BigInteger(1,params.getG().toOctetString()),
					new BigInteger(1,params.getQ().toOctetString()),
					params.getJ() != null ? new BigInteger(1,params.getJ().toOctetString()) : null,
					params.getSeed(),
					BigInteger.valueOf(params.getCounter()));
		} else throw new InvalidKeySpecException("Key spec does not match the key.");
	}

	@Override
	boolean isAlgorithm(String name) {
		// This is an exact, case-sensitive match on the two names this factory answers to.
		return "X942DH".equals(name) || "DH".equals(name);
	}
	@Override
	protected boolean supportsKey(Key key) {
		// A null key is unsupported. Otherwise the algorithm string must equal "DH" or one of the
		// two aliases, with case included.
		if (null == key)  return  false;
		else if (   key.getAlgorithm().equals("DH")
				 || key.getAlgorithm().equals(ALIAS_DIFFIE_HELLMAN)
				 || key.getAlgorithm().equals(ALIAS_DASHED_DIFFIE_HELLMAN)) return true;
		return false;
	}
	@Override
	PrivateKey generatePrivateKey(KeySpec spec) throws InvalidKeySpecException {
		com.rsa.crypto.DHPrivateKey priv;
		// This takes the same two spec families and the same parameter handling as
		// generatePublicKey, but builds a private key from x.
		if (spec instanceof X942DHPrivateKeySpec) {
			X942DHPrivateKeySpec x942 = (X942DHPrivateKeySpec) spec;
			byte[] seed = x942.getSeed();
			BigInteger P = x942.getJ();
			BigInteger counter = x942.getPGenCounter();
			DHParams params = keyBuilder.newDHParams(
					BigIntegerCodec.encode(x942.getP()), 
					BigIntegerCodec.encode(x942.getG()), 
					BigIntegerCodec.encode(x942.getQ()), 
					P != null ? BigIntegerCodec.encode(P) : null,
					seed,
					counter != null ? counter.intValue() : 0);
			priv = keyBuilder.newDHPrivateKey(BigIntegerCodec.encode(x942.getX()), params);
		} else if (spec instanceof DHPrivateKeySpec) {				
			DHPrivateKeySpec dh = (DHPrivateKeySpec) spec;
			DHParams params = keyBuilder.newDHParams(
					BigIntegerCodec.encode(dh.getP()), 
					BigIntegerCodec.encode(dh.getG()), 
					null, 
					0);
			priv = keyBuilder.newDHPrivateKey(BigIntegerCodec.encode(dh.getX()), params);
		} else throw new InvalidKeySpecException("Key spec does not match the key.");

		return ProviderKeyFactory.wrap(algorithm, priv, cryptoModule);
	}
}
