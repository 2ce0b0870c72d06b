package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;

/**
 * <code>TokenValidator</code> is used to validate a token.
 */
public interface TokenValidator {

    /**
     * Validates the token.
     *
     * @throws InvalidParameterException
     * @throws UnsupportedTokenFormatException
     * @throws ExpiredTokenException
     * @throws InvalidDeviceBindingException
     * @throws DeviceIDInaccessibleException
     */
    public void validate(EncryptedToken abreoToken) throws
        DeviceIDInaccessibleException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException,
            UnsupportedTokenFormatException;
}
