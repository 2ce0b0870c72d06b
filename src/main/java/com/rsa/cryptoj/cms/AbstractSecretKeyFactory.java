/*
 * Implements the JCE secret key factory service for a fixed algorithm name, which each subclass
 * supplies along with optional hooks. engineGenerateSecret either builds the key in a device
 * module or tries each configured device type in list order until one accepts the encoded spec.
 * engineGetKeySpec and engineTranslateKey first call checkAlgorithm, then either map the key to a
 * spec or rebuild its raw bytes through CryptoFactory. Subclasses change the behaviour by
 * overriding getSpecFromKey, checkAlgorithm, checkKeyLength and encodeSpec.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.key.KeyBuilderImpl;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class AbstractSecretKeyFactory extends javax.crypto.SecretKeyFactorySpi {
	/**
	 * Exception messages shared with the subclasses in this package.
	 */
	static final String nullKeyMessage = "key or keySpec class is null";
	static final String invalidKeyMessage = "The specified key is invalid.";
	static final String invalidSpecMessage = "The specified key spec is invalid.";
	/**
	 * Name given to every key this factory builds, and the name checkAlgorithm compares incoming
	 * keys against.
	 */
	final String algorithm;
	final FipsContextState provider;
	/**
	 * When this is a device module, key generation and PKCS#11 spec export go through it instead
	 * of the device list; most subclasses here pass null.
	 */
	private final CryptoModule module;
	/**
	 * Device types tried in list order; with an empty list the non-device path of
	 * engineGenerateSecret always ends in "Key not supported by device type."
	 */
	final List<DeviceType> devices;

	AbstractSecretKeyFactory(String algorithm, FipsContextState provider, List<DeviceType> devices, CryptoModule module) {
		this.algorithm = algorithm;
		this.provider = provider;
		this.module = module;
		this.devices = devices;
	}

	/**
	 * PKCS#11 specs are resolved by ModuleFactory2 against the module; any other spec goes through
	 * encodeSpec and the module's key builder. Either way the result is wrapped as a
	 * DeviceSecretKey named with this factory's algorithm.
	 */
	private SecretKey createKeyFromSpec(final KeySpec keySpec) throws InvalidKeySpecException {
		final com.rsa.crypto.SecretKey jcmpKey;
		if (keySpec instanceof PKCS11KeySpec || keySpec instanceof PKCS11EncodedKeySpec) {
			jcmpKey = (com.rsa.crypto.SecretKey) ModuleFactory2.keyFromSpec(module, keySpec, KeyConverter.BE_INT_4, null);
		} else {
			// When the module is monitored, the key builder is taken from its delegate, because
			// that builder is cast to KeyBuilderImpl on the next line.
			final CryptoModule innerModule = (module instanceof MonitoredCryptoModule)
					? ((MonitoredCryptoModule) module).getDelegate()
					: module;
			final KeyBuilderImpl builder = (KeyBuilderImpl) innerModule.getKeyBuilder();
			final byte[] encoded = encodeSpec(keySpec);
			jcmpKey = builder.newSecretKey(encoded, 0, encoded.length, algorithm);
		}
		return new DeviceSecretKey(jcmpKey, algorithm);
	}

	/**
	 * Hook for subclass-specific spec types; returning null makes engineGetKeySpec fall through to
	 * the generic PKCS#11 and SecretKeySpec cases.
	 */
	protected KeySpec getSpecFromKey(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
		return null;
	}

	protected void checkAlgorithm(String algorithm) throws InvalidKeyException {
		// PBKDF2, scrypt and SSS keys are accepted whatever this factory's algorithm is.
		if (algorithm.equalsIgnoreCase("PBKDF2") || algorithm.equalsIgnoreCase("scrypt") || algorithm.equalsIgnoreCase("SSS")) {
			return;
		}
		// Apart from the three names above, the match is exact and case-sensitive, so an "aes" key
		// is refused by an "AES" factory.
		if (!algorithm.equals(this.algorithm)) {
			throw new InvalidKeyException("Invalid key: was " + algorithm + " expected " + this.algorithm);
		}
	}

	/**
	 * Hook run by engineTranslateKey on the raw key bytes before they are rebuilt; by default it
	 * accepts any length, including zero.
	 */
	protected void checkKeyLength(final byte[] encoded) throws InvalidKeyException {
	}

	/**
	 * Only a SecretKeySpec is accepted by default, and its encoded bytes are passed to the key
	 * builder unchanged.
	 */
	protected byte[] encodeSpec(KeySpec keySpec) throws InvalidKeySpecException {
		if (keySpec instanceof SecretKeySpec) {
			return ((SecretKeySpec) keySpec).getEncoded();
		}

		throw new InvalidKeySpecException(invalidSpecMessage);
	}

	@Override
	public SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
		if (ModuleFactory2.isDeviceModule(module)) {
			return createKeyFromSpec(keySpec);
		}

		// The first device whose module accepts the key wins; a ModuleException moves on to the
		// next device, while an InvalidKeySpecException from encodeSpec ends the whole call.
		for (DeviceType device : devices) {
			byte[] encoded = null;
			try {
				KeyBuilder builder = ModuleFactory.getModuleFor(provider, device).getKeyBuilder();
				encoded = encodeSpec(keySpec);
				com.rsa.crypto.SecretKey jcmpKey = builder.newSecretKey(encoded, 0, encoded.length, algorithm);
				return new WrappedSecretKey(jcmpKey);
			} catch (ModuleException e) {
			} finally {
				// The encoded bytes are wiped after every attempt, whether or not it succeeded.
				Sensitive.Wiper.clear(encoded);
			}
		}

		// Reached when the list is empty or every device threw ModuleException.
		throw new InvalidKeySpecException("Key not supported by device type.");
	}

	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
		if (key == null || keySpecClass == null) {
			throw new InvalidKeySpecException(nullKeyMessage);
		}

		// An algorithm mismatch is reported with the same message, but as the exception type this
		// method declares.
		try {
			checkAlgorithm(key.getAlgorithm());
		} catch (InvalidKeyException e1) {
			throw new InvalidKeySpecException(e1.getMessage());
		}

		KeySpec spec = getSpecFromKey(key, keySpecClass);
		if (spec != null) {
			return spec;
		}

		// For a PKCS#11 key in a device module, only the two PKCS#11 spec classes are served; any
		// other class, SecretKeySpec included, ends at the final throw.
		if (ModuleFactory2.isDeviceModule(module) && key instanceof PKCS11Key) {
			PKCS11Key pkcs11Key = (PKCS11Key) key;
			if (keySpecClass == PKCS11KeySpec.class) {
				return new PKCS11KeySpec(pkcs11Key.getManufacturerId(), pkcs11Key.getKeyId());
			} else if (keySpecClass == PKCS11EncodedKeySpec.class) {
				return new PKCS11EncodedKeySpec(ModuleFactory2.encodeKeyIfEmpty(null, pkcs11Key));
			}
		} else if (keySpecClass == SecretKeySpec.class) {
			// The spec is labelled with this factory's algorithm, not the key's; for example, a
			// "PBKDF2" key passed to the "RC4" factory comes back as an "RC4" SecretKeySpec.
			return new SecretKeySpec(key.getEncoded(), algorithm);
		}

		throw new InvalidKeySpecException(invalidSpecMessage);
	}

	@Override
	public SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException(invalidKeyMessage);
		}

		checkAlgorithm(key.getAlgorithm());

		// A WrappedSecretKey is returned as is unless its algorithm is PBKDF2, scrypt or SSS;
		// those are rebuilt under this factory's algorithm. This comparison is case-sensitive,
		// while checkAlgorithm ignores case.
		if (key instanceof WrappedSecretKey && !"PBKDF2".equals(key.getAlgorithm()) && !"scrypt".equals(key.getAlgorithm()) && !"SSS".equals(key.getAlgorithm())) {
			return key;
		}

		// Only RAW keys can be rebuilt, because the encoded bytes become the new key material.
		if (!"RAW".equalsIgnoreCase(key.getFormat())) {
			throw new InvalidKeyException("Inappropriate key format: " + key.getFormat());
		}

		byte[] keyBytes = key.getEncoded();
		checkKeyLength(keyBytes);
		// CryptoFactory receives the whole device list, so it decides which device holds the
		// rebuilt key.
		com.rsa.crypto.SecretKey jcmpKey = CryptoFactory.createSecretKey(algorithm, keyBytes, 0, keyBytes.length, provider, devices);
		return new WrappedSecretKey(jcmpKey);
	}
}
