/*
 * Runs a fingerprint check bound to a keystore key and reports the outcome to a FingerprintAuth
 * listener. startFingerprintSensor generates an AES key that needs user authentication,
 * initialises an encrypting cipher with it, wraps the cipher in a CryptoObject and starts the
 * sensor. generateKey must run before cipherInit, because cipherInit reads the keystore that
 * generateKey stores. The framework then calls the overridden callbacks. On success the cipher is
 * used once to prove the key was unlocked, and only then does the listener receive the profile
 * given to setConnection.
 */
package net.obralix.modules.system;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.infra.PSUtils;
import net.obralix.pws.R;

import org.slf4j.Logger;

@TargetApi(23)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    public static final boolean FINGERPRINT_AUTH_ENABLED = false;

    /**
     * Alias of the key in AndroidKeyStore; generateKey writes it and cipherInit reads it back, so
     * both must use the same name.
     */
    private static final String KEY_NAME = "pulse_secure";
    Logger logger = PSUtils.getClassLogger();
    private FingerprintManager mFingerprintManager;
    private Cipher mCipher;
    private
    KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Context mContext;
    private CancellationSignal mCancellationSignal;
    private FingerprintAuth mCallback;
    private FingerprintManager.CryptoObject mCryptoObject;
    /**
     * Profile handed back on success; onAuthenticationSucceeded clears it after delivering it, so
     * it must be set again before the next attempt if the listener needs it.
     */
    private net.jalnero.junos.pulse.android.sql.VpnProfile mConnection;

    public FingerprintHandler(Context context, FingerprintAuth l) {
        mContext = context;
        mCallback = l;
        mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    public void setConnection(net.jalnero.junos.pulse.android.sql.VpnProfile connection) {
        mConnection = connection;
    }

    public boolean startFingerprintSensor() {
        logger.debug("start fingerprint sensor");
        // && short-circuits: a failed key generation skips cipherInit, and any step returning
        // false leaves the sensor unstarted and makes this return false.
        if(generateKey() && cipherInit()) {
            mCryptoObject = new FingerprintManager.CryptoObject(mCipher);
            if(startAuth(mFingerprintManager, mCryptoObject)) {
                return true;
            }
        }
        return false;
    }

    private boolean startAuth(FingerprintManager fpmanager, FingerprintManager.CryptoObject cryptoObject) {
        mCancellationSignal = new CancellationSignal();

        // Without USE_FINGERPRINT granted, authenticate is never called and the caller sees false.
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Flags 0 and a null handler mean the callbacks below arrive on the main looper.
        fpmanager.authenticate(cryptoObject, mCancellationSignal, 0, this, null);
        return true;
    }

    public boolean hasEnrolledFingerprints() {
        if (ContextCompat.checkSelfPermission(mContext,
                Manifest.permission.USE_FINGERPRINT) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (!mFingerprintManager.hasEnrolledFingerprints()) {
            return false;
        }
        return true;
    }

    @TargetApi(23)
    protected boolean generateKey() {
        try {
            mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (Exception e) {
            logger.debug("Failed to get AndroidKeyStore instance " + e);
            return false;
        }

        try {
            mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            logger.debug("Failed to get KeyGenerator instance " + e);
            return false;
        }

        try {
            // AndroidKeyStore must be loaded before use, and null is the usual load argument for
            // this provider.
            mKeyStore.load(null);

            // AES key for CBC with PKCS7 padding; requiring user authentication makes cipher
            // operations with it fail until a fingerprint match unlocks the CryptoObject.
            mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            mKeyGenerator.generateKey();
            return true;
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            logger.debug("Failed to generate key " + e);
            return false;
        }
    }

    @TargetApi(23)
    public boolean cipherInit() {
        try {
            mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            logger.debug("Failed to get Cipher " + e);
            return false;

        }

        try {
            // Reloads the keystore and looks the key up by alias; mKeyStore is assigned in
            // generateKey, so this relies on that method having run first.
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(KEY_NAME, null);
            // Encrypt mode with no IV lets the provider choose one; init succeeds before
            // authentication, and only the later doFinal is gated.
            mCipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            logger.debug("Failed to init Cipher " + e);
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            logger.debug("Failed to init Cipher " + e);
            return false;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        logger.debug("Fingerprint Authentication Failed. "+errMsgId+" "+errString);
        // Errors such as cancellation or lockout end the attempt and reach the listener as a
        // failure carrying the system's message.
        mCallback.onFingerprintAuthenticationFailed(errString.toString());
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        logger.debug("Fingerprint Authentication Failed. "+helpMsgId+" "+helpString);
        // Help hints, like a partial or dirty scan, go through the same failure method, so the
        // listener cannot tell a hint from a final error.
        mCallback.onFingerprintAuthenticationFailed(helpString.toString());
    }

    @Override
    public void onAuthenticationFailed() {
        logger.debug("Fingerprint Authentication Failed." );
        // A finger that did not match; the sensor keeps listening, and the listener gets a
        // localised generic message.
        mCallback.onFingerprintAuthenticationFailed(mContext.getString(R.string.fingerprint_auth_failed_text));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        logger.debug("Fingerprint Authentication Succeeded." );
        FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
        try {
            // Rejects a result whose cipher is missing or is not the very instance this handler
            // initialised, compared by reference.
            if (cryptoObject == null || cryptoObject.getCipher() == null || cryptoObject.getCipher() != mCipher) {
                throw new IllegalStateException("Missing crypto object");
            }
            // Encrypting one 16-byte zero block yields 32 bytes with PKCS7 padding, which are
            // discarded. It succeeds only if authentication unlocked the key, so any exception
            // counts as a failed check.
            cryptoObject.getCipher().doFinal(new byte[16]);
        } catch (Exception e) {
            logger.debug("Fingerprint cipher check failed " + e);
            mCallback.onFingerprintAuthenticationFailed(mContext.getString(R.string.fingerprint_auth_failed_text));
            return;
        }
        // Delivers the stored profile, which is null if setConnection was not called, then clears
        // it so a later success cannot reuse it.
        mCallback.onFingerprintAuthenticated(mConnection);
        setConnection(null);
    }


    /**
     * Each framework callback above ends in exactly one call to this listener.
     */
    public interface FingerprintAuth {
        public void onFingerprintAuthenticated(net.jalnero.junos.pulse.android.sql.VpnProfile connection);

        public void onFingerprintAuthenticationFailed(String errString);
    }

}
