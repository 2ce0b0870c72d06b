package com.rsa.securidlib;

import com.rsa.securidlib.android.tdp.TdpParser;
import com.rsa.securidlib.crypto.CheckedTokenGenerator;
import com.rsa.securidlib.crypto.ISOTime;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidPinLengthException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenNotFoundException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenStore;

import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Process-wide entry to the stored tokens: listing, adding, renaming and deleting them, and making
 * their one-time passcodes and transaction signatures.
 */
public final class TokenManager {
    /** Token type whose PIN is added, digit by digit, to the token code. */
    private static final int PIN_ADDED_TO_CODE = 33;
    /** Token algorithm that supports transaction signing. */
    private static final int ALG_SIGNING = 4;

    private static TokenManager instance;
    private TokenStore storage;

    private TokenManager() {
    }

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized TokenManager getInstance() {
        if (instance == null) {
            instance = new TokenManager();
        }
        return instance;
    }

    public synchronized void setStorage(TokenStore storage) {
        this.storage = storage;
    }

    /**
     * Until setStorage supplies a store, every operation fails with SecurIDLibException.
     */
    private TokenStore storage() throws SecurIDLibException {
        if (storage == null) {
            throw new SecurIDLibException();
        }
        return storage;
    }

    /** The metadata of every stored token. */
    public Enumeration listTokens() throws SecurIDLibException {
        return storage().listAll();
    }

    public boolean hasToken(String serialNumber) throws SecurIDLibException {
        try {
            // A missing token shows up as TokenNotFoundException, and other load failures
            // propagate. The decrypted secret is destroyed at once, since only existence matters
            // here.
            storage().load(serialNumber).getSecret().destroy();
            return true;
        } catch (TokenNotFoundException e) {
            return false;
        }
    }

    public void addToken(EncryptedToken token) throws SecurIDLibException {
        storage().save(token);
    }

    public void deleteToken(String serialNumber) throws SecurIDLibException {
        storage().remove(serialNumber);
    }

    public void setNickname(String serialNumber, String nickname) throws SecurIDLibException {
        EncryptedToken token = storage().load(serialNumber);
        token.getMetadata().setNickname(nickname);
        storage().update(serialNumber, token);
        // The secret is destroyed only after the renamed token has been written back.
        token.getSecret().destroy();
    }

    /**
     * The passcode of the interval that holds time (or of the next interval). For tokens whose PIN
     * is added to the code, each PIN digit is added modulo 10 to the code digit in the same position
     * from the right.
     */
    public Otp generateOtp(String serialNumber, SecureBuffer pin, long time, boolean nextPasscode) throws SecurIDLibException {
        EncryptedToken token = storage().load(serialNumber);
        TokenMetadata metadata = token.getMetadata();
        byte[] seed = token.getSecret().getPlainData();
        byte[] pinBytes = pin.getPlainData();
        try {
            CheckedTokenGenerator generator = new CheckedTokenGenerator();
            // Stored algorithm 0 keeps generator algorithm 0. Any other value selects 1, which
            // also turns on time-derived seeds.
            int algorithm = (metadata.getAlgorithm() == 0) ? 0 : 1;
            generator.setAlgorithm(algorithm);
            generator.setTimeDerivedSeeds(algorithm == 1);
            generator.setSerialNumber(metadata.getSerialNumber());
            generator.setSeed(seed);
            generator.setDisplayDigits(metadata.getLength());
            generator.setInterval(metadata.getInterval());
            generator.setPin(pin);
            ISOTime start = new ISOTime();
            start.setMillis(time);
            // The generator counts from the start of the interval that holds time.
            start.truncateToInterval(metadata.getInterval());
            generator.setStartTime(start);
            // 1 asks for the next interval's code and 0 for the current one.
            String code = generator.generateToken(nextPasscode ? 1 : 0);
            // Only PIN_ADDED_TO_CODE tokens with a non-empty PIN get the digit-wise addition;
            // other tokens return the bare code.
            if (metadata.getType() == PIN_ADDED_TO_CODE && pinBytes != null && pinBytes.length > 0) {
                code = addPin(code, new String(pinBytes, "US-ASCII"));
            }
            return new Otp(code);
        } catch (IllegalArgumentException e) {
            throw new InvalidParameterException();
        } catch (java.io.UnsupportedEncodingException e) {
            throw new InvalidParameterException();
        } finally {
            // Runs on every exit, failures included, so the plain seed and PIN bytes are wiped and
            // the secret destroyed.
            SecureBuffer.wipe(seed);
            SecureBuffer.wipe(pinBytes);
            token.getSecret().destroy();
        }
    }

    private static String addPin(String code, String pin) throws InvalidPinLengthException {
        // The PIN is aligned to the right of the code, so it cannot be longer than the code.
        if (pin.length() > code.length()) {
            throw new InvalidPinLengthException();
        }
        char[] digits = code.toCharArray();
        for (int i = 1; i <= pin.length(); i++) {
            // A non-digit PIN character is rejected with the same exception as a bad length.
            int p = Character.digit(pin.charAt(pin.length() - i), 10);
            if (p < 0) {
                throw new InvalidPinLengthException();
            }
            int c = digits[digits.length - i] - '0';
            // For example, code 123456 with PIN 789 gives 6+9=15→5, 5+8=13→3 and 4+7=11→1, so the
            // result is 123135.
            digits[digits.length - i] = (char) ('0' + (c + p) % 10);
        }
        return new String(digits);
    }

    /**
     * HMAC-SHA256 of the data under the seed of a signing token; each signature counts against the
     * token's transaction limit.
     */
    public TransactionSignature signTransaction(String serialNumber, SecureBuffer pin, byte[] data) throws SecurIDLibException {
        // data and pin must both be non-null.
        if (data == null || pin == null) {
            throw new InvalidParameterException();
        }
        EncryptedToken token = storage().load(serialNumber);
        TokenMetadata metadata = token.getMetadata();
        // Refused for a non-signing token or once the count reaches the limit. The secret is
        // destroyed here because this path is outside the finally.
        if (metadata.getAlgorithm() != ALG_SIGNING || metadata.getTxCount() >= metadata.getMaxTxCount()) {
            token.getSecret().destroy();
            throw new TransactionSigningException();
        }
        byte[] seed = token.getSecret().getPlainData();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(seed, "HmacSHA256"));
            mac.update(data);
            // The MAC covers data followed by the current count as two big-endian bytes, e.g. 258
            // gives 0x01 0x02; only the low 16 bits are used.
            byte[] signature = mac.doFinal(new byte[] { (byte) (metadata.getTxCount() >>> 8), (byte) metadata.getTxCount() });
            // The signature uses the count before the increment; the new count and the time are
            // stored afterwards.
            token.setTxCount(metadata.getTxCount() + 1);
            token.setLastTxTime(System.currentTimeMillis());
            storage().update(serialNumber, token);
            return new TransactionSignature(signature);
        } catch (GeneralSecurityException e) {
            throw new TransactionSigningException();
        } finally {
            SecureBuffer.wipe(seed);
            token.getSecret().destroy();
        }
    }

    public TransactionSignature signTdp(String serialNumber, SecureBuffer pin, byte[] data, TdpParser parser) throws SecurIDLibException {
        return signTransaction(serialNumber, pin, data);
    }

    /** The fields of the payload, once the token it names is known to be stored. */
    public HashMap readTdpData(String serialNumber, byte[] data, TdpParser parser) throws SecurIDLibException {
        // An unknown serial fails with TokenNotFoundException before the parser is read.
        if (!hasToken(serialNumber)) {
            throw new TokenNotFoundException();
        }
        return parser.getFields();
    }

    private TokenMetadata metadata(String serialNumber) throws SecurIDLibException {
        EncryptedToken token = storage().load(serialNumber);
        // The secret is decrypted only to reach the metadata, and is destroyed before returning.
        token.getSecret().destroy();
        return token.getMetadata();
    }

    public long getLastSignatureDate(String serialNumber) throws SecurIDLibException {
        return metadata(serialNumber).getLastTxTime();
    }

    public int getMaxTxCount(String serialNumber) throws SecurIDLibException {
        return metadata(serialNumber).getMaxTxCount();
    }

    public int getSignatureCount(String serialNumber) throws SecurIDLibException {
        return metadata(serialNumber).getTxCount();
    }
}
