/*
 * Wraps the AndroidKeyStore provider to create and look up asymmetric key pairs by alias. The
 * constructor loads the keystore once into mKeyStore; a failure is only printed and leaves that
 * field null. createAndroidKeyStoreAsymmetricKey uses KeyGenParameterSpec on API 23 and above and
 * the older KeyPairGeneratorSpec below it, and the provider keeps the generated pair under the
 * alias. getAndroidKeyStoreAsymmetricKeyPair later rebuilds the pair from the stored private key
 * and the public key of that alias's certificate.
 */
package net.jalnero.junos.pulse.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * KeyStore wrapper class for KeyStore.
 * Provide easy and no-misc behaviors for actual KeyStore.
 *
 */
class KeyStoreWrapper {

    private static final Date DEFAULT_CERT_NOT_BEFORE = new Date(0L); // Jan 1, 1970
    private static final Date DEFAULT_CERT_NOT_AFTER = new Date(2461449600000L); // Jan 1, 2048
    private static final String TAG = "KeyStoreWrapper";
    /**
     * TYPE is used when the constructor gets a null or empty type; the transformation matches the
     * ECB block mode and PKCS1 padding set in the API 23 spec.
     */
    public static final String TYPE = "RSA";
    public static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    Context mContext;
    KeyStore mKeyStore;
    String mType;

    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";

    /**
     * Constructor of KeyStoreWrapper.
     * @param context Current application context.
     * @param type Type of keystore, for example, `RSA`.
     */
    public KeyStoreWrapper(Context context, String type) {
        mContext = context;

        // TextUtils.isEmpty is true for both null and "", so either one falls back to RSA.
        mType = TextUtils.isEmpty(type) ? TYPE : type;
        try {
            // Every failure is only printed, so mKeyStore stays null if loading fails.
            mKeyStore = this.createAndroidKeyStore();

        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private KeyStore createAndroidKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        keyStore.load(null); // Before the keystore can be accessed, it must be loaded.
        return keyStore;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initGeneratorWithKeyGenParameterSpec(KeyPairGenerator generator, String alias) throws
            InvalidAlgorithmParameterException {
        // The alias becomes the certificate's common name, so alias "vpn" gives "CN=vpn".
        String subject = "CN=" + alias;
        // Restricts the key to encryption and decryption with ECB and PKCS1 padding at 3072 bits;
        // the keystore refuses uses outside these.
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(alias,
                android.security.keystore.KeyProperties.PURPOSE_ENCRYPT |
                        android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .setCertificateSubject(new X500Principal(subject))
                .setKeySize(3072)
                .build();
        // Initializing with the spec replaces the earlier initialize(3072), so key size and
        // purposes come from here.
        generator.initialize(keySpec);
	}

	// For devices below API 23
    @SuppressWarnings("deprecation")
	private void initGeneratorWithKeyPairGeneratorSpec(KeyPairGenerator generator, String alias) throws InvalidAlgorithmParameterException {
		String subject = "CN=" + alias;
		// The older spec needs the context and fixes serial number 1 and the validity window for
		// the self-signed certificate.
		KeyPairGeneratorSpec.Builder builder = new KeyPairGeneratorSpec.Builder(mContext)
		.setAlias(alias)
		.setSerialNumber(BigInteger.ONE)
		.setSubject(new X500Principal(subject))
		.setStartDate(DEFAULT_CERT_NOT_BEFORE)
		.setEndDate(DEFAULT_CERT_NOT_AFTER);
		// Key size is only set from KitKat on; below that the provider's default size applies.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			builder.setKeySize(3072);
		}
		KeyPairGeneratorSpec spec = builder.build();
		generator.initialize(spec);
	}
	private boolean isMarshmallowAndAbove() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
	}

    private void removeAndroidKeyStoreKey(String alias) throws KeyStoreException {
        mKeyStore.deleteEntry(alias);
    }

	/**
	 * Returns null for a null or empty alias and for each of the three caught exceptions.
	 */
	public KeyPair createAndroidKeyStoreAsymmetricKey(String alias) {
		KeyPairGenerator generator = null;
		if (!TextUtils.isEmpty(alias)) {
			try {
				// Binding the generator to AndroidKeyStore makes generateKeyPair store the new
				// pair in the keystore under the alias.
				generator = KeyPairGenerator.getInstance(mType, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
				generator.initialize(3072);

				if (isMarshmallowAndAbove()) {
					initGeneratorWithKeyGenParameterSpec(generator, alias);
				} else {
					initGeneratorWithKeyPairGeneratorSpec(generator, alias);
				}
				return generator.generateKeyPair();
			} catch (NoSuchAlgorithmException e) {
				Log.w(TAG, "RSA not supported", e);
			} catch (InvalidAlgorithmParameterException e) {
				Log.w(TAG, "No such provider: AndroidKeyStore");
			} catch (NoSuchProviderException e) {
				Log.w(TAG, "Invalid Algorithm Parameter Exception", e);
			}
		}
		Log.d("alias null");
		return null;
	}

    /**
     * Retrieve existing key from the keystore.
     * @param alias of the key
     * @return KeyPair if it exists in the keystore; otherwise, null.
     */
    public KeyPair getAndroidKeyStoreAsymmetricKeyPair(String alias) {
        final KeyPair keyPair;
        try {
            // AndroidKeyStore entries carry no password, hence the null; an unknown alias gives
            // null here and from getCertificate.
            final Key key = mKeyStore.getKey(alias, null);
            final Certificate certificate = mKeyStore.getCertificate(alias);
            if (certificate == null) {
                return null;
            }

            // The public half comes from the stored certificate, because the key entry yields only
            // the private key.
            final PublicKey publicKey = certificate.getPublicKey();

            if (key == null || publicKey == null) {
                return null;
            }
            // Any key that is not a private key, such as a secret key entry, yields null rather
            // than a pair.
            if (key instanceof PrivateKey) {
                keyPair = new KeyPair(publicKey, (PrivateKey) key);
            } else {
                // not the type we want
                return null;
            }
            return keyPair;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }
        return null;
    }
}
