package com.rsa.securidlib.ctf;

import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.tokenstorage.TokenValidator;

/**
 * Picks the importer for a CTF string by its version: 81 decimal digits starting with '2' are
 * version 2; a Base64 string of at least 275 characters is version 3.
 */
public final class CtfFactory {
    private CtfFactory() {
    }

    public static int detectVersion(String ctf) throws InvalidCtfFormatException {
        if (ctf == null) {
            throw new InvalidCtfFormatException();
        }
        String s = Ctf3Crypto.normalizeCtfString(ctf);
        if (s.length() == 81 && s.matches("[0-9]+")) {
            if (s.charAt(0) == '2') {
                return 2;
            }
            throw new InvalidCtfFormatException();
        }
        if (s.length() >= 275) {
            return 3;
        }
        throw new InvalidCtfFormatException();
    }

    public static TokenImporter create(String ctf, TokenContext context, DeviceKeyProvider keyProvider, TokenValidator validator)
            throws InvalidCtfFormatException, InvalidParameterException {
        if (detectVersion(ctf) == 2) {
            return new Ctf2TokenImporter("UTF-8", context, keyProvider, validator);
        }
        return new Ctf3TokenImporter("UTF-8", context, keyProvider, validator);
    }
}
