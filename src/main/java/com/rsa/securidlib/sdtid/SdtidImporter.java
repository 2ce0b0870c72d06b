package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.android.AndroidTokenStorage;
import com.rsa.securidlib.android.crypto.CryptoService;
import com.rsa.securidlib.android.crypto.session.ImportSession;
import com.rsa.securidlib.android.parser.ImportParser;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * The .sdtid importer as the Android library assembles it: its XML parser, the AES engines of the
 * import session, the device crypto service and the token checks of this device.
 */
public class SdtidImporter extends TokenImporter {
    /**
     * With no import, TokenImporter here is the one in this package, not the CTF one. All four
     * arguments go up unchanged.
     */
    public SdtidImporter(ImportParser parser, ImportSession session, CryptoService cipher, AndroidTokenStorage storage)
            throws InvalidParameterException {
        super(parser, session, cipher, storage);
    }
}
