/*
 * Builds scrypt keys: a SecretKeySpec is imported as raw key material on the first device that
 * accepts it, and a PBEKeySpec is run through the scrypt KDF. The PBEKeySpec iteration count packs
 * the scrypt parameters. deriveWithModule unpacks them, substitutes defaults for zero fields and
 * checks the result before deriving the key. Derived keys are returned as PasswordBasedKey objects
 * carrying a salt copy, so a PBEKeySpec can be exported later. Copies of the password and salt
 * handled here are wiped after use.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class ScryptSecretKeyFactory extends AbstractSecretKeyFactory {
	private static final String unsupportedKeyMessage = "Only JsafeJCE KDF keys are supported.";

	public ScryptSecretKeyFactory(FipsContextState provider, List<DeviceType> devices) {
		super("scrypt", provider, devices, null);
	}

	/**
	 * Values used in place of a zero p, r or log2(N) field in the packed iteration count.
	 */
	private static final int DEFAULT_PARALLELIZATION = 1;
	private static final int DEFAULT_BLOCK_SIZE = 32;
	private static final int DEFAULT_COST_EXPONENT = 14;
	private static final int MAX_PARALLELIZATION = 255;
	private static final int MAX_BLOCK_SIZE = 255;
	private static final int DEFAULT_SALT_LENGTH = 8;
	private static final int DEFAULT_KEY_LENGTH = 16;

	/**
	 * Tries each device in order, skipping devices whose module fails, and wipes the encoded bytes
	 * after each attempt.
	 */
	private SecretKey deriveFromSpec(SecretKeySpec keyGenSpec) throws InvalidKeySpecException {
		for (DeviceType device : devices) {
			byte[] encoded = null;
			try {
				final CryptoModule jcmp = ModuleFactory.getModuleFor(provider, device);
				encoded = keyGenSpec.getEncoded();
				com.rsa.crypto.SecretKey jcmpKey = jcmp.getKeyBuilder()
						.newSecretKey(encoded, 0, encoded.length, algorithm);
				return new WrappedSecretKey(jcmpKey);
			} catch (ModuleException e) {
			} finally {
				Sensitive.Wiper.clear(encoded);
			}
		}

		throw new InvalidKeySpecException("Key not supported by device type.");
	}

	/**
	 * Module or algorithm failures move on to the next device; parameter and key errors stop at
	 * once.
	 */
	private SecretKey deriveFromPassword(char[] password, byte[] salt, int iterCount, int keyLenBits)
			throws InvalidKeySpecException {
		for (DeviceType device : devices) {
			try {
				final CryptoModule jcmp = ModuleFactory.getModuleFor(provider, device);
				return deriveWithModule(password, salt, iterCount, keyLenBits, jcmp);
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

	/**
	 * Worked example: iterCount 0x000E0801 gives p=1, r=8 and log2(N)=14, so N=16384, while
	 * iterCount 0 falls back entirely to p=1, r=32 and log2(N)=14.
	 */
	private SecretKey deriveWithModule(char[] password, byte[] salt, int iterCount, int keyLenBits, final CryptoModule jcmp)
			throws InvalidKeySpecException {
		final KeyBuilder keyBuilder = jcmp.getKeyBuilder();
		// The iteration count packs p (bits 0-7), r (bits 8-15) and log2(N) (bits 16 and up).
		int p = (iterCount & 0xff);
		int r = (iterCount >>> 8) & 0xff;
		int logn = iterCount >>> 16;

		if (p < 1) {
			p = DEFAULT_PARALLELIZATION;
		}
		if (r < 1) {
			r = DEFAULT_BLOCK_SIZE;
		}
		if (logn < 1) {
			logn = DEFAULT_COST_EXPONENT;
		}

		// The product r times N must stay below 2^26, and r=1 is refused from log2(N)=16 upward.
		// With the defaults, 32 < 2^12 passes, while log2(N)=26 always fails because r is at least
		// 1.
		if (logn < 1 || logn > 26 || (r == 1 && logn >= 16)
				|| r >= (1 << (26 - logn))) {
			throw new InvalidKeySpecException("Invalid scrypt parameters. (p=" + p + ", r=" + r + ", log2(N)=" + logn + ")");
		}

		AlgInputParams scryptParams = jcmp.newAlgInputParams();
		scryptParams.set("salt", salt);
		// The KDF takes N itself, not its exponent.
		scryptParams.set("costParameter", 1 << logn);
		scryptParams.set("blockSize", r);
		scryptParams.set("parallelizationParameter", p);
		scryptParams.set("keyBits", keyLenBits);

		KDF d = null;
		PasswordKey passKey = null;
		try {
			try {
				passKey = keyBuilder.newPasswordKey(password, 0, password.length);
				d = jcmp.newKDF(algorithm);
				com.rsa.crypto.SecretKey result = d.generate(passKey, scryptParams);
				// The salt is cloned because engineGenerateSecret wipes its own copy as soon as
				// this call returns.
				return new PasswordBasedKey(result, passKey, salt.clone(), iterCount, keyLenBits, algorithm);
			} catch (RuntimeException e) {
				// The password key is only kept when it ends up in the returned key.
				Sensitive.Wiper.clearSensitive(passKey);
				throw e;
			}
		} finally {
			// The KDF state is cleared on every exit, including a successful return.
			if (d != null) {
				d.clearSensitiveData();
			}
		}
	}

	@Override
	public SecretKey engineGenerateSecret(final KeySpec keyGenSpec) throws InvalidKeySpecException {
		if (keyGenSpec instanceof SecretKeySpec) {
			return deriveFromSpec((SecretKeySpec) keyGenSpec);
		} else if (keyGenSpec instanceof PBEKeySpec) {
			final PBEKeySpec spec = (PBEKeySpec) keyGenSpec;

			// Wipe the copies of the password and salt once done.
			char[] password = null;
			byte[] salt = null;
			try {
				password = spec.getPassword();
				salt = spec.getSalt();
				final int iterationCount = spec.getIterationCount();
				final int keyLength = spec.getKeyLength();
				// These are the same checks as for PBKDF2: a password must be present and the key
				// length must be 8 to 4096 bits, so a key length of 0 is refused.
				if (password == null || password.length == 0) {
					throw new InvalidKeySpecException("Password not specified.");
				} else if (keyLength < 8 || keyLength > 4096) {
					throw new InvalidKeySpecException("Illegal key length.");
				}
				return deriveFromPassword(password, salt, iterationCount, keyLength);
			} finally {
				Sensitive.Wiper.clear(password);
				Sensitive.Wiper.clear(salt);
			}
		} else {
			throw new InvalidKeySpecException(invalidSpecMessage);
		}
	}

	@Override
	protected KeySpec engineGetKeySpec(final SecretKey key, final Class keySpecClass) throws InvalidKeySpecException {
		if (keySpecClass == SecretKeySpec.class) {
			// A raw spec is exported only for a WrappedSecretKey named exactly "scrypt".
			if (key instanceof WrappedSecretKey && key.getAlgorithm().equals(algorithm)) {
				final WrappedSecretKey secretKey = (WrappedSecretKey) key;
				return new SecretKeySpec(secretKey.getEncoded(), algorithm);
			} else {
				throw new InvalidKeySpecException(unsupportedKeyMessage);
			}
		} else if (keySpecClass == PBEKeySpec.class) {
			if (key instanceof PasswordBasedKey) {
				final PasswordBasedKey secretKey = (PasswordBasedKey) key;
				// Wipe the copies of the password and salt once done.
				char[] password = null;
				byte[] salt = null;
				try {
					password = secretKey.getPassword();
					salt = secretKey.getSalt();
					final int iterationCount = secretKey.getIterationCount();
					final int keyLength = secretKey.getKeyLength();
					// The values read from the key are wiped only after the PBEKeySpec has been
					// constructed from them.
					return new PBEKeySpec(password, salt, iterationCount, keyLength);
				} finally {
					Sensitive.Wiper.clear(password);
					Sensitive.Wiper.clear(salt);
				}
			} else {
				throw new InvalidKeySpecException(unsupportedKeyMessage);
			}
		} else {
			throw new InvalidKeySpecException("Only javax.crypto.spec.PBEKeySpec supported.");
		}
	}

	@Override
	public SecretKey engineTranslateKey(SecretKey key) throws java.security.InvalidKeyException {
		// The name must be exactly "scrypt" before the base class translates the key.
		if (key == null || !key.getAlgorithm().equals("scrypt")) {
			throw new java.security.InvalidKeyException("Expected an scrypt key.");
		}
		return super.engineTranslateKey(key);
	}
}
