package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.securidlib.android.device.AndroidDeviceIdProvider;
import com.rsa.securidlib.android.logging.Clock;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenValidator;

/**
 * Checks an imported token before it is stored on this device: it must be a 1 to 12 digit serial
 * with 6 or 8 digit codes every 30 or 60 seconds, not expired, and bound to no device or to this
 * one.
 */
public class AndroidTokenStorage implements TokenValidator {
    private final AndroidDeviceIdProvider deviceIdProvider;

    public AndroidTokenStorage(Context context) {
        this.deviceIdProvider = new AndroidDeviceIdProvider(context);
    }

    /**
     * Checks run in the order format, expiry, binding, so the first failing one decides the
     * exception. An expired token with a bad serial reports the format error.
     */
    @Override
    public void validate(EncryptedToken token) throws DeviceIDInaccessibleException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException, UnsupportedTokenFormatException {
        if (token == null) {
            throw new InvalidParameterException();
        }
        TokenMetadata metadata = token.getMetadata();
        String serial = metadata.getSerialNumber();
        // The serial must be 1 to 12 ASCII digits. Length is tested first, and an empty string
        // also fails the pattern.
        if (serial.length() == 0 || serial.length() > 12 || !serial.matches("[0-9]+")) {
            throw new UnsupportedTokenFormatException();
        }
        if ((metadata.getLength() != 6 && metadata.getLength() != 8)
                || (metadata.getInterval() != 30 && metadata.getInterval() != 60)) {
            throw new UnsupportedTokenFormatException();
        }
        // Expiry is judged by Clock's time at the moment of validation, not at import start.
        if (metadata.isTokenExpired(Clock.currentTimeMillis())) {
            throw new ExpiredTokenException();
        }
        String binding = metadata.getDeviceBindingData();
        // An empty binding means an unbound token, accepted anywhere. Otherwise the ids must match
        // ignoring case, and the device id is read only for bound tokens.
        if (binding.length() > 0 && !binding.equalsIgnoreCase(deviceIdProvider.getDeviceId())) {
            throw new InvalidDeviceBindingException();
        }
    }
}
