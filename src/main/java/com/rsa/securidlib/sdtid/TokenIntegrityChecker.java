package com.rsa.securidlib.sdtid;

import android.util.Base64;

import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Checks a .sdtid record and recovers its seed. All keys come from the batch key: the header's
 * Secret xor the CBC-MAC (zero key) of the file password. With mac(k, m) the AES CBC-MAC of m under
 * k (zero IV, zero padding) and sub(label) = mac(batchKey, label):
 * <ul>
 * <li>HeaderMAC = mac(sub("HeaderMAC"), the "name=value" lines of the TKNHeader fields);</li>
 * <li>TokenMAC = mac(sub("TokenMAC"), the "name=value" lines of the TKN fields);</li>
 * <li>seed = AES-CTR under mac(sub("Seed"), SN) from counter mac(sub("SeedIV"), SN), over the
 * Base64 Seed.</li>
 * </ul>
 */
public class TokenIntegrityChecker {
    private final TokenRecordReader reader;
    private final SdtidParams params;
    /**
     * Null until verifyWithSecret runs. verifySignature and computeSecretBytes throw
     * TokenImportFailureException while it is null, so verifyWithSecret must run first.
     */
    private byte[] batchKey;

    public TokenIntegrityChecker(TokenRecordReader reader, SdtidParams params) throws InvalidParameterException {
        if (reader == null || params == null) {
            throw new InvalidParameterException();
        }
        this.reader = reader;
        this.params = params;
    }

    private byte[] mac(byte[] key, byte[] data) throws EncryptFailException, InvalidParameterException {
        // Uses a fresh calculator per call with a zero IV of one block, so MACs share no state.
        CbcMacCalculator calculator = new CbcMacCalculator(params);
        calculator.init(key, new byte[params.getBlockSize()]);
        calculator.update(data, data.length);
        // The clone gives the caller its own array.
        return calculator.finish().clone();
    }

    private byte[] sub(String label) throws EncryptFailException, InvalidParameterException {
        return mac(batchKey, bytes(label));
    }

    private byte[] bytes(String s) throws InvalidParameterException {
        try {
            // Labels, field text and serial numbers all use the document's declared encoding, so
            // the MACs depend on it.
            return s.getBytes(reader.getEncoding());
        } catch (UnsupportedEncodingException e) {
            throw new InvalidParameterException();
        }
    }

    /** "name=value" lines of the leaves below the element, in document order, MAC fields left out. */
    private byte[] fieldText(String element) throws InvalidParameterException {
        StringBuilder sb = new StringBuilder();
        // For leaves A=1 and B=2 the input is "A=1\nB=2\n", trailing newline included. No leaves
        // give an empty input.
        Vector leaves = reader.findValues("", new String[] { element }, false);
        for (int i = 0; i < leaves.size(); i++) {
            Attribute2 leaf = (Attribute2) leaves.get(i);
            sb.append(leaf.getName()).append('=').append(leaf.getValue()).append('\n');
        }
        return bytes(sb.toString());
    }

    private static byte[] decode(String base64) throws TokenImportFailureException {
        try {
            // Android's decoder throws IllegalArgumentException on bad Base64, and any runtime
            // failure here becomes an import failure.
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (RuntimeException e) {
            throw new TokenImportFailureException();
        }
    }

    /**
     * Makes the batch key from the password and checks the header MAC with it; a wrong password or
     * an altered header gives DecryptFailException.
     */
    public void verifyWithSecret(SecureBuffer password)
            throws DecryptFailException, EncryptFailException, InvalidParameterException, TokenImportFailureException {
        String secretText = reader.getSecret();
        String headerMac = reader.getHeaderMac();
        if (secretText == null || headerMac == null) {
            throw new TokenImportFailureException();
        }
        byte[] secret = decode(secretText);
        // The secret is xored byte for byte with the password hash, so it must be exactly one key
        // long.
        if (secret.length != params.getKeyLength()) {
            throw new TokenImportFailureException();
        }
        byte[] pw = password.getPlainData();
        // A null password reads as empty.
        byte[] pwHash = mac(new byte[params.getKeyLength()], pw == null ? new byte[0] : pw);
        // The plaintext password is wiped as soon as it is hashed.
        SecureBuffer.wipe(pw);
        batchKey = new byte[secret.length];
        // Works byte by byte; for example, 0x0F xor 0xF0 gives 0xFF.
        for (int i = 0; i < secret.length; i++) {
            batchKey[i] = (byte) (secret[i] ^ pwHash[i]);
        }
        // A wrong password and an altered header both end here and cannot be told apart.
        if (!Arrays.equals(mac(sub("HeaderMAC"), fieldText("TKNHeader")), decode(headerMac))) {
            throw new DecryptFailException();
        }
    }

    /** Checks the token MAC; an altered token record gives TokenImportFailureException. */
    public void verifySignature() throws EncryptFailException, InvalidParameterException, TokenImportFailureException {
        String tokenMac = reader.getTokenMac();
        // The null checks come first, so sub() never runs without a batch key.
        if (batchKey == null || tokenMac == null
                || !Arrays.equals(mac(sub("TokenMAC"), fieldText("TKN")), decode(tokenMac))) {
            throw new TokenImportFailureException();
        }
    }

    /** The token's seed, decrypted from its Base64 Seed field. */
    public byte[] computeSecretBytes(String seed, String sn, SecureBuffer password)
            throws DecryptFailException, EncryptFailException, InvalidParameterException, TokenImportFailureException {
        if (seed == null || sn == null || batchKey == null) {
            throw new TokenImportFailureException();
        }
        // Both key and counter come from the serial number, so each token's seed has its own key
        // and counter.
        byte[] key = mac(sub("Seed"), bytes(sn));
        byte[] counter = mac(sub("SeedIV"), bytes(sn));
        byte[] secret = params.createKeyedEngine(key, counter).decrypt(decode(seed));
        // The derived key is wiped once the engine has it. The caller owns the returned seed.
        SecureBuffer.wipe(key);
        return secret;
    }
}
