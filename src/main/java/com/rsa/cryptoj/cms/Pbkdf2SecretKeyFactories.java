/*
 * Builds PBKDF2 keys, and each nested subclass fixes the digest. A SecretKeySpec is imported as
 * raw PBKDF2 key material, while a PBEKeySpec is run through the KDF named "PBKDF2/" plus the
 * digest. deriveKey tries each configured device in order and returns the first result. Derived
 * keys are returned as PasswordBasedKey objects holding the password key, salt, iteration count
 * and key length, so engineGetKeySpec can turn them back into a PBEKeySpec.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2SecretKeyFactories extends AbstractSecretKeyFactory {
	/**
	 * Appended to the algorithm to name the KDF; for example, Sha256 selects "PBKDF2/SHA256".
	 */
	private final String digestName;
	private static final String unsupportedKeyMessage = "Only JsafeJCE KDF keys supported.";

	public Pbkdf2SecretKeyFactories(final String digestName, FipsContextState provider, List<DeviceType> devices) {
		super("PBKDF2", provider, devices, null);
		this.digestName = digestName;
	}

	public static class Sha1 extends Pbkdf2SecretKeyFactories {
		public Sha1(FipsContextState provider, List<DeviceType> devices) {
			super("SHA1", provider, devices);
		}
	}

	public static class Sha224 extends Pbkdf2SecretKeyFactories {
		public Sha224(FipsContextState provider, List<DeviceType> devices) {
			super("SHA224", provider, devices);
		}
	}

	public static class Sha256 extends Pbkdf2SecretKeyFactories {
		public Sha256(FipsContextState provider, List<DeviceType> devices) {
			super("SHA256", provider, devices);
		}
	}

	public static class Sha384 extends Pbkdf2SecretKeyFactories {
		public Sha384(FipsContextState provider, List<DeviceType> devices) {
			super("SHA384", provider, devices);
		}
	}

	public static class Sha512 extends Pbkdf2SecretKeyFactories {
		public Sha512(FipsContextState provider, List<DeviceType> devices) {
			super("SHA512", provider, devices);
		}
	}

	public static class Sha512_224 extends Pbkdf2SecretKeyFactories {
		public Sha512_224(FipsContextState provider, List<DeviceType> devices) {
			super("SHA512-224", provider, devices);
		}
	}

	public static class Sha512_256 extends Pbkdf2SecretKeyFactories {
		public Sha512_256(FipsContextState provider, List<DeviceType> devices) {
			super("SHA512-256", provider, devices);
		}
	}

	/**
	 * Callers set exactly one input: either keyGenSpec for a raw import, or the password fields
	 * with keyGenSpec null.
	 */
	private SecretKey deriveKey(SecretKeySpec keyGenSpec, char[] password, byte[] salt, int iterCount, int keyLenBits)
			throws InvalidKeySpecException {
		// A device without the algorithm, or whose module fails, is skipped in favour of the next
		// device; parameter and key errors end the loop at once as InvalidKeySpecException.
		for (DeviceType device : devices) {
			try {
				final CryptoModule cryptoModule = ModuleFactory.getModuleFor(provider, device);

				// Raw import: the spec's bytes become the key directly, and no derivation takes
				// place.
				if (keyGenSpec != null) {
					final byte[] encoded = keyGenSpec.getEncoded();
					com.rsa.crypto.SecretKey jcmpKey = cryptoModule.getKeyBuilder()
							.newSecretKey(encoded, 0, encoded.length, algorithm);
					return new WrappedSecretKey(jcmpKey);

				} else {
					// The password key is built inside each device's own module and is kept inside
					// the returned key.
					PasswordKey passKey = cryptoModule.getKeyBuilder().newPasswordKey(password, 0,
							password.length);

					AlgInputParams pbkdf2Params = cryptoModule.newAlgInputParams();
					pbkdf2Params.set("salt", salt);
					pbkdf2Params.set("iterCount", iterCount);
					pbkdf2Params.set("keyBits", keyLenBits);

					com.rsa.crypto.SecretKey result = cryptoModule.newKDF(algorithm + "/" + digestName)
							.generate(passKey, pbkdf2Params);
					// Keeping the inputs alongside the derived key lets engineGetKeySpec rebuild
					// an equivalent PBEKeySpec later.
					return new PasswordBasedKey(result, passKey, salt, iterCount, keyLenBits, algorithm);

				}
			} catch (NoSuchAlgorithmException e1) {
			} catch (ModuleException e2) {
			} catch (InvalidAlgorithmParameterException e) {
				throw new InvalidKeySpecException(e);
			} catch (InvalidKeyException e) {
				throw new InvalidKeySpecException(e);
			}
		}

		throw new InvalidKeySpecException("Key not supported by device type.");
	}

	@Override
	public SecretKey engineGenerateSecret(final KeySpec keyGenSpec) throws InvalidKeySpecException {
		if (keyGenSpec instanceof SecretKeySpec) {
			// The password, salt and count arguments are unused on the raw path.
			return deriveKey((SecretKeySpec) keyGenSpec, null, null, 0, 0);
		} else if (keyGenSpec instanceof PBEKeySpec) {
			final PBEKeySpec spec = (PBEKeySpec) keyGenSpec;
			final char[] password = spec.getPassword();
			final byte[] salt = spec.getSalt();
			final int iterationCount = spec.getIterationCount();
			final int keyLength = spec.getKeyLength();
			// The key length is in bits and must lie between 8 and 4096; a PBEKeySpec built
			// without a length reports 0 and is refused, while 256 passes. The salt is not checked
			// here.
			if (password == null || password.length == 0) {
				throw new InvalidKeySpecException("Password not specified.");
			} else if (keyLength < 8 || keyLength > 4096) {
				throw new InvalidKeySpecException("Illegal key length.");
			}
			return deriveKey(null, password, salt, iterationCount, keyLength);
		}

		throw new InvalidKeySpecException(invalidSpecMessage);
	}

	@Override
	protected KeySpec engineGetKeySpec(final SecretKey key, final Class keySpecClass) throws InvalidKeySpecException {
		if (keySpecClass == SecretKeySpec.class) {
			// A raw spec is exported only for a WrappedSecretKey whose algorithm is exactly
			// "PBKDF2".
			if (key instanceof WrappedSecretKey && key.getAlgorithm().equals(algorithm)) {
				final WrappedSecretKey secretKey = (WrappedSecretKey) key;
				return new SecretKeySpec(secretKey.getEncoded(), algorithm);
			} else {
				throw new InvalidKeySpecException(unsupportedKeyMessage);
			}
		} else if (keySpecClass == PBEKeySpec.class) {
			// A PBEKeySpec is rebuilt from the values stored when the key was derived.
			if (key instanceof PasswordBasedKey) {
				final PasswordBasedKey secretKey = (PasswordBasedKey) key;

				final char[] password = secretKey.getPassword();
				final byte[] salt = secretKey.getSalt();
				final int iterationCount = secretKey.getIterationCount();
				final int keyLength = secretKey.getKeyLength();

				return new PBEKeySpec(password, salt, iterationCount, keyLength);
			} else {
				throw new InvalidKeySpecException(unsupportedKeyMessage);
			}
		} else {
			throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported.");
		}
	}

	@Override
	public SecretKey engineTranslateKey(final SecretKey key) throws java.security.InvalidKeyException {
		// The name must be exactly "PBKDF2"; the base class then rebuilds the key unless it is
		// already a WrappedSecretKey of another algorithm.
		if (key == null || !key.getAlgorithm().equals("PBKDF2")) {
			throw new java.security.InvalidKeyException("Expected a PBKDF2 key.");
		}
		return super.engineTranslateKey(key);
	}
}
