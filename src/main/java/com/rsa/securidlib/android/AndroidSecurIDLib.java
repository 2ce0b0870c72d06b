/*
 * Wraps the token library for Android apps: it checks arguments at the public boundary, then hands
 * work to the shared TokenManager singleton, whose storage is set to a SQLite store when this
 * class is built. PINs are copied into a SecureBuffer and the caller's array is wiped before any
 * work begins. Imports follow one route. The token limit is checked first, then the CTF, CTKIP or
 * SDTID importer runs, then duplicates are checked and the token is stored. Signing and TDP
 * queries turn lower-level failures into a small set of library exceptions.
 */
package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.ctkip.client.CryptoProvider;
import com.rsa.ctkip.client.TokenImporter;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.TokenManager;
import com.rsa.securidlib.TransactionSignature;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.CryptoService;
import com.rsa.securidlib.android.crypto.PaddingMode;
import com.rsa.securidlib.android.logging.Clock;
import com.rsa.securidlib.ctf.CtfFactory;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DatabaseException;
import com.rsa.securidlib.exceptions.DatabaseFullException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.DuplicateTokenException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.InvalidTokenOperationException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.sdtid.SdtidImporter;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.android.device.AndroidDeviceIdProvider;
import com.rsa.securidlib.android.database.SqliteTokenStorage;
import com.rsa.securidlib.android.parser.ImportParser;
import com.rsa.securidlib.android.cipher.CipherWrapper;
import com.rsa.securidlib.android.crypto.session.ImportSession;
import com.rsa.securidlib.android.tdp.TdpParser;
import com.rsa.securidlib.android.net.HttpTransport;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

public final class AndroidSecurIDLib {
    public static final int MAJOR_VERSION = 2;
    public static final int MINOR_VERSION = 2;
    public static final int PATCH_VERSION = 4;
    public static final int SECURIDLIB_MAX_FILEPATH_LEN = 256;
    /**
     * Token limit used by isTokenLimitReached, which compares against the literal 10 rather than
     * this constant.
     */
    public static final int SECURIDLIB_MAX_TOKEN_COUNT = 10;
    private Context context;
    private CryptoService cipher;
    private AndroidDeviceIdProvider deviceIdProvider;
    private TokenManager tokenManager;
    private AndroidTokenStorage tokenStorage;

    /**
     * Serial numbers must be 1 to 12 characters long. The expiry check only runs when the serial
     * is found in the token list; an unknown serial is left for TokenManager to reject.
     */
    private Otp generateOtp(String serialNumber, byte[] pin, boolean nextPasscode) throws SecurIDLibException {
        if (serialNumber == null || pin == null || serialNumber.length() == 0 || serialNumber.length() > 12) {
            throw new InvalidParameterException();
        } else if (this.tokenManager == null) {
            throw new SecurIDLibException();
        } else {
            SecureBuffer pinBuffer = new SecureBuffer(pin);
            SecureBuffer.wipe(pin);
            // Listing tokens here can throw DatabaseException before pinBuffer is destroyed.
            Enumeration tokens = getTokenList();
            ArrayList tokenList = Collections.list(tokens);
            for (int i = 0; i < tokenList.size(); i++) {
                if (serialNumber.equals(((TokenMetadata) tokenList.get(i)).getSerialNumber())) {
                    long now = Clock.currentTimeMillis();
                    if (nextPasscode) {
                        // The next passcode is checked against the following interval. For
                        // example, an interval of 60 shifts the expiry test 60000 ms ahead, while
                        // TokenManager still gets the current time and the flag.
                        now += ((TokenMetadata) tokenList.get(i)).getInterval() * 1000L;
                    }
                    if (((TokenMetadata) tokenList.get(i)).isTokenExpired(now)) {
                        throw new ExpiredTokenException();
                    }
                    break;
                }
            }
            Otp otp = this.tokenManager.generateOtp(serialNumber, pinBuffer, Clock.currentTimeMillis(), nextPasscode);
            pinBuffer.destroy();
            return otp;
        }
    }

    /**
     * Compares against 10, the same value as SECURIDLIB_MAX_TOKEN_COUNT. With 9 stored tokens this
     * returns false and one more import is allowed; with 10 it returns true and imports fail with
     * DatabaseFullException.
     */
    private boolean isTokenLimitReached() throws SecurIDLibException {
        ArrayList tokenList = Collections.list(getTokenList());
        if (tokenList.size() >= 10) {
            return true;
        }
        return false;
    }

    private boolean isHttpUrl(String url) {
        String id = url.toLowerCase();
        return id.startsWith("http://") || id.startsWith("https://");
    }

    /**
     * Reads the file line by line and appends "\n" to each line. This turns CRLF endings into LF
     * and always ends the text with a newline, before re-encoding the text with the same charset.
     */
    private byte[] readTokenFile(String fullPath, String encoding) throws TokenImportFailureException {
        try {
            FileInputStream fstream = new FileInputStream(fullPath);
            try {
                String strLine;
                StringBuilder content = new StringBuilder();
                BufferedReader in = null;
                // When the encoding is given, an unknown charset name makes the InputStreamReader
                // constructor throw UnsupportedEncodingException. That is an IOException, so it
                // reaches the outer catch as TokenImportFailureException.
                if (encoding.equals("")) {
                    in = new BufferedReader(new InputStreamReader(fstream));
                } else {
                    in = new BufferedReader(new InputStreamReader(fstream, encoding));
                }
                while (true) {
                    strLine = in.readLine();
                    if (strLine != null) {
                        content.append(strLine).append("\n");
                    } else {
                        String tokenString = content.toString();
                        byte[] tokenBytes = null;
                        try {
                            tokenBytes = tokenString.getBytes(encoding);
                        } catch (UnsupportedEncodingException e) {
                            // If getBytes rejects the encoding name, the platform default charset
                            // is used instead.
                            tokenBytes = tokenString.getBytes();
                        }
                        return tokenBytes;
                    }
                }
            } finally {
                // The stream is closed on both the return path and the exception path; closing it
                // also releases the reader built on top of it.
                fstream.close();
            }
        } catch (IOException e) {
            throw new TokenImportFailureException();
        }
    }

    /**
     * Construction order matters. The crypto service depends on the device ID provider, and
     * CryptoEngine is initialized with it only once per process. Later instances reuse the first
     * instance's cipher in the engine, but each one sets the TokenManager singleton's storage to a
     * new SQLite store.
     */
    public AndroidSecurIDLib(Context context) throws SecurIDLibException {
        if (context == null) {
            throw new InvalidParameterException();
        }
        this.context = context;
        this.deviceIdProvider = new AndroidDeviceIdProvider(context);
        this.tokenStorage = new AndroidTokenStorage(this.context);
        this.cipher = new CryptoService(this.context, this.deviceIdProvider, CipherMode.CBC, PaddingMode.PKCS5Padding);
        CryptoEngine cEngine = CryptoEngine.getInstance();
        if (!cEngine.isInitialized()) {
            cEngine.initialize(this.cipher);
        }
        SqliteTokenStorage sqlStorage = new SqliteTokenStorage(context);
        this.tokenManager = TokenManager.getInstance();
        if (this.tokenManager == null) {
            throw new SecurIDLibException();
        }
        this.tokenManager.setStorage(sqlStorage);
    }

    public void deleteToken(String serialNumber) throws SecurIDLibException {
        if (serialNumber == null || serialNumber.length() <= 0 || serialNumber.length() > 12) {
            throw new InvalidParameterException();
        } else if (this.tokenManager == null) {
            throw new SecurIDLibException();
        } else {
            this.tokenManager.deleteToken(serialNumber);
        }
    }

    /**
     * TransactionSigningException becomes InvalidTokenOperationException, and
     * TokenNotFoundException is thrown again as a new instance. All other exceptions pass through
     * unchanged. The PIN buffer is destroyed in every case once it exists.
     */
    public TransactionSignature generateSignature(String serialNumber, byte[] pin, byte[] data) throws SecurIDLibException {
        SecureBuffer pinBuffer = null;
        try {
            if (this.tokenManager == null) {
                throw new SecurIDLibException();
            }
            pinBuffer = new SecureBuffer(pin);
            SecureBuffer.wipe(pin);
            return this.tokenManager.signTransaction(serialNumber, pinBuffer, data);
        } catch (TransactionSigningException e) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException e) {
            throw new TokenNotFoundException();
        } finally {
            if (pinBuffer != null) {
                pinBuffer.destroy();
            }
        }
    }

    /**
     * The TDP data is parsed without validation only to find its serial number; the full data and
     * parser then go to TokenManager.signTdp. The catch (Exception) also catches
     * SecurIDLibException subclasses not listed above, including the one thrown when tokenManager
     * is missing, and rethrows them as a plain SecurIDLibException.
     */
    public TransactionSignature generateSignatureForTdp(byte[] pin, byte[] data) throws SecurIDLibException {
        SecureBuffer pinBuffer = new SecureBuffer(pin);
        SecureBuffer.wipe(pin);
        try {
            if (this.tokenManager == null) {
                throw new SecurIDLibException();
            }
            TdpParser tdpParser = new TdpParser(data);
            tdpParser.setValidating(false);
            tdpParser.parse();
            String serialNumber = tdpParser.getSerialNumber();
            return this.tokenManager.signTdp(serialNumber, pinBuffer, data, tdpParser);
        } catch (TransactionSigningException e) {
            throw new InvalidTokenOperationException();
        } catch (InvalidPinException e) {
            throw new InvalidPinException();
        } catch (InvalidPinLengthException e) {
            throw new InvalidPinLengthException();
        } catch (InvalidParameterException e) {
            throw new InvalidParameterException();
        } catch (TokenNotFoundException e) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        } finally {
            // Unlike generateSignature, the PIN is wrapped and wiped before the try block, so the
            // finally block can always destroy the buffer.
            pinBuffer.destroy();
        }
    }

    /**
     * A null data argument is rejected before the try block, so that InvalidParameterException
     * reaches the caller as it is. Later failures follow the same mapping as
     * generateSignatureForTdp.
     */
    public HashMap getDataFromTdp(byte[] data) throws SecurIDLibException {
        if (data == null) {
            throw new InvalidParameterException();
        }
        try {
            if (this.tokenManager == null) {
                throw new SecurIDLibException();
            }
            TdpParser tdpParser = new TdpParser(data);
            tdpParser.setValidating(false);
            tdpParser.parse();
            return this.tokenManager.readTdpData(tdpParser.getSerialNumber(), data, tdpParser);
        } catch (TransactionSigningException e) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException e) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        }
    }

    public String getDeviceId() throws DeviceIDInaccessibleException {
        return this.deviceIdProvider.getDeviceId();
    }

    public String getLibraryInfo() {
        // Returns a literal that matches MAJOR_VERSION.MINOR_VERSION.PATCH_VERSION.
        return "2.2.4";
    }

    public Otp getNextOtp(String serialNumber, byte[] pin) throws SecurIDLibException {
        return generateOtp(serialNumber, pin, true);
    }

    public Otp getOtp(String serialNumber, byte[] pin) throws SecurIDLibException {
        return generateOtp(serialNumber, pin, false);
    }

    /**
     * Exceptions are mapped the same way here as in getTokenMaxTxCount and getTokenSignatureCount:
     * signing errors become InvalidTokenOperationException, a missing token stays
     * TokenNotFoundException, and anything else becomes a plain SecurIDLibException.
     */
    public long getTokenLastSignatureDate(String serialNumber) throws SecurIDLibException {
        if (serialNumber == null) {
            throw new InvalidParameterException();
        }
        try {
            if (this.tokenManager == null) {
                throw new SecurIDLibException();
            }
            return this.tokenManager.getLastSignatureDate(serialNumber);
        } catch (TransactionSigningException e) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException e) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        }
    }

    /**
     * Copies TokenManager's enumeration into a new Vector, so callers get a snapshot that is not
     * affected by later changes. Any element that is not a TokenMetadata aborts the whole listing
     * with DatabaseException.
     */
    public Enumeration getTokenList() throws SecurIDLibException {
        if (this.tokenManager == null) {
            throw new SecurIDLibException();
        }
        Enumeration returnList = this.tokenManager.listTokens();
        Vector<TokenMetadata> v = new Vector();
        v.clear();
        while (returnList.hasMoreElements()) {
            Object single = returnList.nextElement();
            if (single instanceof TokenMetadata) {
                v.add((TokenMetadata) single);
            } else {
                throw new DatabaseException();
            }
        }
        return v.elements();
    }

    public int getTokenMaxTxCount(String serialNumber) throws SecurIDLibException {
        if (serialNumber == null) {
            throw new InvalidParameterException();
        }
        try {
            if (this.tokenManager == null) {
                throw new SecurIDLibException();
            }
            return this.tokenManager.getMaxTxCount(serialNumber);
        } catch (TransactionSigningException e) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException e) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        }
    }

    public int getTokenSignatureCount(String serialNumber) throws SecurIDLibException {
        if (serialNumber == null) {
            throw new InvalidParameterException();
        }
        try {
            if (this.tokenManager == null) {
                throw new SecurIDLibException();
            }
            return this.tokenManager.getSignatureCount(serialNumber);
        } catch (TransactionSigningException e) {
            throw new InvalidTokenOperationException();
        } catch (TokenNotFoundException e) {
            throw new TokenNotFoundException();
        } catch (Exception e) {
            throw new SecurIDLibException();
        }
    }

    /**
     * The token limit is checked before the PIN is wrapped. The CTF importer comes from CtfFactory
     * based on the CTF string, and the duplicate check happens only after the import has produced
     * the token and its serial number.
     */
    public String importTokenFromCtf(String ctfData, byte[] pin) throws SecurIDLibException {
        if (ctfData == null || pin == null) {
            throw new InvalidParameterException();
        } else if (this.tokenManager == null) {
            throw new SecurIDLibException();
        } else {
            if (isTokenLimitReached()) {
                throw new DatabaseFullException();
            }
            SecureBuffer pinBuffer = new SecureBuffer(pin);
            SecureBuffer.wipe(pin);
            EncryptedToken ctfToken = CtfFactory.create(ctfData, this.deviceIdProvider, this.cipher, this.tokenStorage)
                    .importToken(ctfData, pinBuffer);
            if (this.tokenManager.hasToken(ctfToken.getMetadata().getSerialNumber())) {
                throw new DuplicateTokenException();
            }
            this.tokenManager.addToken(ctfToken);
            return ctfToken.getMetadata().getSerialNumber();
        }
    }

    public String importTokenFromCtkip(String ctkipUrl, String activationCode, boolean useHttpPost) throws SecurIDLibException {
        if (ctkipUrl == null || activationCode == null) {
            throw new InvalidParameterException();
        } else if (this.tokenManager == null) {
            throw new SecurIDLibException();
        } else {
            if (ctkipUrl.length() == 0 || ctkipUrl.length() > 1024) {
                throw new CtkipInvalidUrlLengthException();
            } else if (activationCode.length() == 0 || activationCode.length() > 40) {
                throw new CtkipInvalidActivationCodeLengthException();
            } else {
                if (!isHttpUrl(ctkipUrl)) {
                    throw new CtkipInvalidUrlException();
                }
                if (isTokenLimitReached()) {
                    throw new DatabaseFullException();
                }
                CryptoProvider provider = CryptoProvider.getInstance();
                ImportParser ctkipParser = new ImportParser();
                HttpTransport ctkipTransport = new HttpTransport(useHttpPost);
                CipherWrapper delegate = new CipherWrapper();
                // The CryptoProvider singleton gets a delegate only the first time it reports
                // itself unavailable; a failure there is reported as TokenImportFailureException.
                if (!provider.isAvailable()) {
                    try {
                        provider.setDelegate(delegate);
                    } catch (CryptoInitializationException e) {
                        throw new TokenImportFailureException();
                    }
                }
                EncryptedToken ctkipToken = new TokenImporter(provider, ctkipParser, ctkipTransport, this.cipher, this.deviceIdProvider, this.tokenStorage)
                        .importToken(ctkipUrl, activationCode);
                // The duplicate check uses the serial number that the import returned, so a
                // duplicate is only found after TokenImporter.importToken has finished.
                if (this.tokenManager.hasToken(ctkipToken.getMetadata().getSerialNumber())) {
                    throw new DuplicateTokenException();
                }
                this.tokenManager.addToken(ctkipToken);
                return ctkipToken.getMetadata().getSerialNumber();
            }
        }
    }

    /**
     * The PIN may be at most 24 bytes, and an empty PIN array is accepted. The two early error
     * paths destroy pinBuffer themselves because they come before the try/finally.
     */
    public String importTokenFromData(byte[] tokenData, byte[] pin) throws SecurIDLibException {
        if (tokenData == null || pin == null || pin.length > 24) {
            throw new InvalidParameterException();
        } else if (tokenData.length == 0) {
            throw new InvalidParameterException();
        } else {
            SecureBuffer pinBuffer = new SecureBuffer(pin);
            SecureBuffer.wipe(pin);
            if (this.tokenManager == null) {
                pinBuffer.destroy();
                throw new SecurIDLibException();
            } else if (isTokenLimitReached()) {
                pinBuffer.destroy();
                throw new DatabaseFullException();
            } else {
                SdtidImporter tokenImporter;
                // One ImportSession is shared by the UTF-8 attempt and the Latin-1 retry.
                ImportSession session = new ImportSession();
                EncryptedToken sdtidToken;
                try {
                    try {
                        ImportParser sdtidParser = new ImportParser("UTF-8");
                        tokenImporter = new SdtidImporter(sdtidParser, session, this.cipher, this.tokenStorage);
                        sdtidToken = tokenImporter.importToken(tokenData, pinBuffer);
                    } catch (DecryptFailException e) {
                        // Retry with Latin-1 when the UTF-8 attempt cannot be decrypted
                        ImportParser sdtidParser2 = new ImportParser("ISO-8859-1");
                        tokenImporter = new SdtidImporter(sdtidParser2, session, this.cipher, this.tokenStorage);
                        sdtidToken = tokenImporter.importToken(tokenData, pinBuffer);
                    }
                    if (this.tokenManager.hasToken(sdtidToken.getMetadata().getSerialNumber())) {
                        throw new DuplicateTokenException();
                    }
                    this.tokenManager.addToken(sdtidToken);
                } finally {
                    pinBuffer.destroy();
                    SecureBuffer.wipe(tokenData);
                }
                return sdtidToken.getMetadata().getSerialNumber();
            }
        }
    }

    public String importTokenFromFile(String filePath, byte[] pin) throws SecurIDLibException {
        // The path length limit of 1 to 256 is checked before trimming, so a path made only of
        // spaces passes here and is rejected once trimmed.
        if (filePath == null || pin == null || pin.length > 24 || filePath.length() <= 0 || filePath.length() > 256) {
            throw new InvalidParameterException();
        }
        SecureBuffer pinBuffer = new SecureBuffer(pin);
        SecureBuffer.wipe(pin);
        if (this.tokenManager == null) {
            throw new SecurIDLibException();
        } else if (isTokenLimitReached()) {
            throw new DatabaseFullException();
        } else {
            filePath = filePath.trim();
            if (filePath.length() == 0) {
                throw new InvalidParameterException();
            } else if (filePath.toLowerCase().endsWith(".sdtid") || filePath.toLowerCase().endsWith(".rsats")) {
                byte[] tokenData = null;
                ImportSession session = new ImportSession();
                SdtidImporter tokenImporter;
                EncryptedToken sdtidToken;
                try {
                    try {
                        tokenData = readTokenFile(filePath, "UTF-8");
                        ImportParser sdtidParser = new ImportParser("UTF-8");
                        tokenImporter = new SdtidImporter(sdtidParser, session, this.cipher, this.tokenStorage);
                        sdtidToken = tokenImporter.importToken(tokenData, pinBuffer);
                    } catch (DecryptFailException e) {
                        // Retry with Latin-1 when the UTF-8 attempt cannot be decrypted
                        tokenData = readTokenFile(filePath, "ISO-8859-1");
                        ImportParser sdtidParser2 = new ImportParser("ISO-8859-1");
                        tokenImporter = new SdtidImporter(sdtidParser2, session, this.cipher, this.tokenStorage);
                        sdtidToken = tokenImporter.importToken(tokenData, pinBuffer);
                    }
                    if (this.tokenManager.hasToken(sdtidToken.getMetadata().getSerialNumber())) {
                        throw new DuplicateTokenException();
                    }
                    this.tokenManager.addToken(sdtidToken);
                } finally {
                    pinBuffer.destroy();
                    // tokenData is null only when the first readTokenFile call threw.
                    if (tokenData != null) {
                        SecureBuffer.wipe(tokenData);
                    }
                }
                return sdtidToken.getMetadata().getSerialNumber();
            } else {
                throw new TokenImportFailureException();
            }
        }
    }

    /**
     * A null argument is treated as an empty string, and a string that is not a valid URI returns
     * false instead of throwing. Both the URI shape and its query must pass
     * TokenImportDataValidator.
     */
    public boolean isValidCtfFormat(String ctfUri) {
        if (ctfUri == null) {
            ctfUri = "";
        }
        URI uri = null;
        try {
            uri = new URI(ctfUri);
            if (TokenImportDataValidator.isValidCtfUri(uri) && TokenImportDataValidator.isValidCtfQuery(uri.getQuery())) {
                return true;
            }
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Handles null and malformed URIs the same way as isValidCtfFormat, but uses the CTKIP
     * validators.
     */
    public boolean isValidCtkipFormat(String ctkipUri) {
        if (ctkipUri == null) {
            ctkipUri = "";
        }
        URI uri = null;
        try {
            uri = new URI(ctkipUri);
            if (TokenImportDataValidator.isValidCtkipUri(uri) && TokenImportDataValidator.isValidCtkipQuery(uri.getQuery())) {
                return true;
            }
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * The nickname is trimmed before the 1 to 32 character check, so "  work  " is stored as
     * "work". The expiry test only applies when the serial is found in the token list.
     */
    public void setTokenNickname(String serialNumber, String nickname) throws SecurIDLibException {
        if (serialNumber == null || serialNumber.length() == 0 || serialNumber.length() > 12 || nickname == null) {
            throw new InvalidParameterException();
        }
        nickname = nickname.trim();
        if (nickname.length() == 0 || nickname.length() > 32) {
            throw new InvalidParameterException();
        } else if (this.tokenManager == null) {
            throw new SecurIDLibException();
        } else {
            Enumeration tokens = getTokenList();
            ArrayList tokenList = Collections.list(tokens);
            for (int i = 0; i < tokenList.size(); i++) {
                if (serialNumber.equals(((TokenMetadata) tokenList.get(i)).getSerialNumber())) {
                    if (((TokenMetadata) tokenList.get(i)).isTokenExpired(Clock.currentTimeMillis())) {
                        throw new ExpiredTokenException();
                    }
                    break;
                }
            }
            this.tokenManager.setNickname(serialNumber, nickname);
        }
    }

    /**
     * Unlike the other methods, this does not use TokenManager directly: the first token whose
     * serial matches decides the result. It returns true only when getAlgorithm() returns 4, and
     * an unknown serial returns false rather than throwing.
     */
    public boolean supportsTransactionSigning(String serialNumber) throws SecurIDLibException {
        if (serialNumber == null) {
            throw new InvalidParameterException();
        }
        Enumeration<TokenMetadata> tokens = getTokenList();
        while (tokens.hasMoreElements()) {
            TokenMetadata tm = tokens.nextElement();
            if (tm.getSerialNumber().equals(serialNumber)) {
                if (4 == tm.getAlgorithm()) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }
}
