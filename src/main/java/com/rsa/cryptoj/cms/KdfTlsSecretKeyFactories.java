/*
 * Derives TLS keys with a TLS key derivation function, and each nested subclass fixes one variant
 * through its algorithm name. engineGenerateSecret accepts only a TLSKDFKeyGenSpec and passes its
 * secret, label, seed and key length to deriveTlsKey. deriveTlsKey gets the KDF together with its
 * module from CryptoFactory, imports the premaster secret into that module, runs the derivation
 * and clears the intermediate state. Key specs cannot be exported, and translation accepts only
 * keys whose algorithm starts with KDFTLS.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;

import javax.crypto.SecretKey;

public class KdfTlsSecretKeyFactories extends AbstractSecretKeyFactory {
	private static final String unsupportedMessage = "Functionality not supported for TLS KDF.";

	public KdfTlsSecretKeyFactories(String algorithm, FipsContextState provider, List<DeviceType> devices) {
		// A null module means the base class never takes its device-module path for these
		// factories.
		super(algorithm, provider, devices, null);
	}

	public static class Tls10 extends KdfTlsSecretKeyFactories {
		public Tls10(FipsContextState provider, List<DeviceType> devices) {
			super("KDFTLS10", provider, devices);
		}
	}

	public static class Tls12Sha256 extends KdfTlsSecretKeyFactories {
		public Tls12Sha256(FipsContextState provider, List<DeviceType> devices) {
			super("KDFTLS12/SHA256", provider, devices);
		}
	}

	public static class Tls12Sha384 extends KdfTlsSecretKeyFactories {
		public Tls12Sha384(FipsContextState provider, List<DeviceType> devices) {
			super("KDFTLS12/SHA384", provider, devices);
		}
	}

	public static class Tls12Sha512 extends KdfTlsSecretKeyFactories {
		public Tls12Sha512(FipsContextState provider, List<DeviceType> devices) {
			super("KDFTLS12/SHA512", provider, devices);
		}
	}

	private SecretKey deriveTlsKey(final int keySizeBits, byte[] premasterSecret, byte[] label, byte[] seed) {
		// One-element out-array that createKdf is expected to fill with the module owning the KDF,
		// so the premaster key and the parameters are built in that same module.
		CryptoModule[] jcmps = new CryptoModule[1];
		KDF tlsKdf = CryptoFactory.createKdf(algorithm, provider, devices, jcmps);
		com.rsa.crypto.SecretKey premasterKey = null;
		try {
		premasterKey = jcmps[0].getKeyBuilder().newSecretKey(premasterSecret, 0,
				premasterSecret.length);

		AlgInputParams params = jcmps[0].newAlgInputParams();
		params.set("label", label);
		params.set("seed", seed);
		// The requested output size in bits, taken from the spec's key length.
		params.set("keyBits", keySizeBits);

		com.rsa.crypto.SecretKey jcmpKey = tlsKdf.generate(premasterKey, params);
		return new WrappedSecretKey(jcmpKey);
		} finally {
			if (premasterKey != null) {
				premasterKey.clearSensitiveData();
			}
			tlsKdf.clearSensitiveData();
		}
	}

	@Override
	public SecretKey engineGenerateSecret(final KeySpec keyGenSpec) throws InvalidKeySpecException {
		final TLSKDFKeyGenSpec spec;
		if (keyGenSpec instanceof TLSKDFKeyGenSpec) {
			spec = (TLSKDFKeyGenSpec) keyGenSpec;
		} else {
			throw new InvalidKeySpecException(invalidSpecMessage);
		}
		return deriveTlsKey(spec.getKeyLength(), spec.getSecret(), spec.getLabel(), spec.getSeed());
	}

	@Override
	protected KeySpec engineGetKeySpec(final SecretKey key, final Class keySpecClass) {
		throw new UnsupportedOperationException(unsupportedMessage);
	}

	@Override
	public SecretKey engineTranslateKey(final SecretKey key) throws InvalidKeyException {
		// Only a prefix check is made here; the base class then requires an exact match, so a
		// KDFTLS10 key is still refused by the KDFTLS12/SHA256 factory.
		if (key == null || !key.getAlgorithm().startsWith("KDFTLS")) {
			throw new InvalidKeyException("Expected a KDFTLS key.");
		}
		return super.engineTranslateKey(key);
	}
}
