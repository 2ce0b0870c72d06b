package com.rsa.securidlib.ctf;

import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenValidator;

/**
 * Base of the CTF string importers: the device context the token may be bound to, the key provider
 * for the crypto engine and the checks of the imported token.
 */
public abstract class TokenImporter {
    /**
     * The text encoding of the token data. A null given to the constructor becomes "UTF-8".
     */
    protected final String encoding;
    protected final TokenContext tokenContext;
    protected final DeviceKeyProvider keyProvider;
    protected final TokenValidator tokenStore;

    /**
     * Context, key provider and validator are required; only the encoding may be null.
     */
    protected TokenImporter(String encoding, TokenContext tokenContext, DeviceKeyProvider keyProvider, TokenValidator validator)
            throws InvalidParameterException {
        if (tokenContext == null || keyProvider == null || validator == null) {
            throw new InvalidParameterException();
        }
        this.encoding = (encoding == null) ? "UTF-8" : encoding;
        this.tokenContext = tokenContext;
        this.keyProvider = keyProvider;
        // The validator is kept under the name tokenStore.
        this.tokenStore = validator;
    }

    /**
     * Subclasses parse tokenString, and every failure must be one of the declared checked
     * exceptions.
     */
    public abstract EncryptedToken importToken(String tokenString, SecureBuffer passphraseHolder)
            throws DecryptFailException, DeviceIDInaccessibleException, ExpiredTokenException,
            InvalidDeviceBindingException, InvalidParameterException, TokenImportFailureException,
            UnsupportedTokenFormatException;
}
