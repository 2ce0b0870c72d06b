/*
 * Recovers a secret key from Shamir secret-sharing data supplied in an SSSKeySpec, and always does
 * so in the JAVA device's module. Through the getSpecFromKey hook, an SSSSecretKey can return its
 * stored SSSKeySpec, and other spec classes fall through to the base class. checkAlgorithm here
 * requires the exact name "SSS" and drops the base class's exemptions. The modulus, share data and
 * digest data are wiped after every recovery attempt.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.provider.SSSKeySpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

public class SssSecretKeyFactory extends AbstractSecretKeyFactory {
	/**
	 * This is the only factory here that passes a module, which affects only the device-module
	 * branch of the inherited engineGetKeySpec.
	 */
	public SssSecretKeyFactory(FipsContextState provider, List<DeviceType> devices, CryptoModule cryptoModule) {
		super("SSS", provider, devices, cryptoModule);
	}

	@Override
	protected KeySpec getSpecFromKey(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
		// Requesting an SSSKeySpec from any key that is not an SSSSecretKey is an error; for any
		// other spec class, null hands the request back to the base class.
		if (keySpecClass == SSSKeySpec.class) {
			if (key instanceof SSSSecretKey) {
				return ((SSSSecretKey) key).getSssKeySpec();
			} else {
				throw new InvalidKeySpecException("Key is not an SSSSecretKey.");
			}
		} else {
			return null;
		}
	}

	@Override
	protected void checkAlgorithm(String algorithm) throws InvalidKeyException {
		// Unlike the base version, PBKDF2, scrypt and SSS-labelled keys get no exemption; only an
		// exact "SSS" passes.
		if (!algorithm.equals(this.algorithm)) {
			throw new InvalidKeyException("Invalid key: was " + algorithm + " expected " + this.algorithm);
		}
	}

	@Override
	public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		// Recovery runs only on the JAVA device, so a device list without it is refused even if it
		// names other devices.
		if (!devices.contains(DeviceType.JAVA)) {
			throw new InvalidKeySpecException("Key not supported by device type.");
		}

		if (!(keySpec instanceof SSSKeySpec)) {
			throw new InvalidKeySpecException("Key spec type not supported.");
		}

		SSSKeySpec sssKeySpec = (SSSKeySpec) keySpec;

		int keyThreshold = sssKeySpec.getKeyThreshold();
		byte[] nRaw = sssKeySpec.getModulus();
		byte[][] xs = sssKeySpec.getXData();
		byte[][] ys = sssKeySpec.getYData();
		// At least threshold x and y values are required; for example, a threshold of 3 with 2
		// shares is refused, while extra shares are allowed.
		if (xs.length < keyThreshold || ys.length < keyThreshold) {
			throw new InvalidKeySpecException("Not enough shared data to reconstruct the secret.");
		}
		byte[] salt = sssKeySpec.getDigestData();

		try {
			final CryptoModule jcmp = ModuleFactory.getModuleFor(provider, DeviceType.JAVA);

			com.rsa.crypto.SecretKey jcmpKey = jcmp.getKeyBuilder()
					.recoverShamirSecretKey(nRaw, xs, ys, sssKeySpec.getDigest(), salt);
			return new WrappedSecretKey(jcmpKey);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} catch (CryptoException e) {
			throw new InvalidKeySpecException(e.getMessage());
		} finally {
			// The values read from the spec are wiped whether recovery succeeded or failed.
			Sensitive.Wiper.clear(nRaw);
			Sensitive.Wiper.clearAll(xs);
			Sensitive.Wiper.clearAll(ys);
			Sensitive.Wiper.clear(salt);
		}
	}
}
