/*
 * Converts between EncryptedToken objects and rows of the token table. On write it encrypts the
 * plain seed with the key from DeviceBinder and wipes the plaintext. It then stores an HMAC-SHA256
 * over the serialized metadata followed by the encrypted seed. On read it takes each column by its
 * TokenColumn position, decrypts the seed and recomputes that HMAC from the rebuilt token and the
 * stored ciphertext, rejecting the row on mismatch. Both directions must serialize metadata the
 * same way, or stored rows fail verification.
 */
package com.rsa.securidlib.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.rsa.securidlib.android.crypto.HmacSha256;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;
import com.rsa.securidlib.tokenstorage.EncryptedToken;
import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.crypto.engine.CryptoEngine;

import java.util.Arrays;
import java.util.Vector;

public class TokenRowMapper
{
    /**
     * Supplies the single key used both to encrypt seeds and to key the HMAC.
     */
    private DeviceBinder keyProvider;

    /**
     * The context is only null-checked and not kept; the key provider is stored without a check.
     */
    public TokenRowMapper(Context context, DeviceBinder keyProvider) throws InvalidParameterException
    {
        if (context == null)
        {
            throw new InvalidParameterException();
        }

        this.keyProvider = keyProvider;
    }

    private EncryptedToken readTokenRow(Cursor cursor) throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException
    {
        // The cursor must sit on a row; callers move it to the first row before calling.
        if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
        {
            throw new InvalidParameterException();
        }

        // Use TokenColumn enum to fetch data
        String nickname = null;
        String serialNumber = null;
        long expirationDate = 0;
        long birthDate = 0;
        long lastTxTime = 0;
        int pinType = 0;
        int prnPeriod = 0;
        int prnLength = 0;
        SecureBuffer rootSeed = null;
        int otpMode = 0;
        String deviceBindingData = null;
        byte[] tokenHash1 = null;
        // A null column leaves its default: 0 for most numbers, -1 for algorithm, maximum count
        // and signature count, and null for text, seed and hash.
        int algorithm = -1;
        int maxTxCount = -1;
        int sigCount = -1;

        if (false == cursor.isNull(TokenColumn.NICKNAME.getPosition()))
        {
            nickname = cursor.getString(TokenColumn.NICKNAME.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.SERIAL_NUMBER.getPosition()))
        {
            serialNumber = cursor.getString(TokenColumn.SERIAL_NUMBER.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.EXPIRATION_DATE.getPosition()))
        {
            expirationDate = cursor.getLong(TokenColumn.EXPIRATION_DATE.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.PIN_TYPE.getPosition()))
        {
            pinType = cursor.getInt(TokenColumn.PIN_TYPE.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.PRN_PERIOD.getPosition()))
        {
            prnPeriod = cursor.getInt(TokenColumn.PRN_PERIOD.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.PRN_LENGTH.getPosition()))
        {
            prnLength = cursor.getInt(TokenColumn.PRN_LENGTH.getPosition());
        }

        byte[] ciphertext = null;

        if (false == cursor.isNull(TokenColumn.ROOT_SEED.getPosition()))
        {
            // Decrypt seed
            ciphertext = cursor.getBlob(TokenColumn.ROOT_SEED.getPosition());
            // Decryption uses the current device key; a row written under another key cannot pass
            // the hash check, since the HMAC uses the same key.
            rootSeed = new SecureBuffer(CryptoEngine.getInstance().decrypt(ciphertext, keyProvider.readKey()));
        }

        if (false == cursor.isNull(TokenColumn.OTP_MODE.getPosition()))
        {
            otpMode = cursor.getInt(TokenColumn.OTP_MODE.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.DEVICE_BINDING_DATA.getPosition()))
        {
            deviceBindingData = cursor.getString(TokenColumn.DEVICE_BINDING_DATA.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.TOKEN_HASH.getPosition()))
        {
            tokenHash1 = cursor.getBlob(TokenColumn.TOKEN_HASH.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.ALGORITHM.getPosition()))
        {
            algorithm = cursor.getInt(TokenColumn.ALGORITHM.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.MAX_TXCOUNT.getPosition()))
        {
            maxTxCount = cursor.getInt(TokenColumn.MAX_TXCOUNT.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.SIGNATURE_COUNT.getPosition()))
        {
            sigCount = cursor.getInt(TokenColumn.SIGNATURE_COUNT.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.BIRTH_DATE.getPosition()))
        {
            birthDate = cursor.getLong(TokenColumn.BIRTH_DATE.getPosition());
        }

        if (false == cursor.isNull(TokenColumn.LAST_TX_TIME.getPosition()))
        {
            lastTxTime = cursor.getLong(TokenColumn.LAST_TX_TIME.getPosition());
        }

        // Build the token
        EncryptedToken token = new EncryptedToken(rootSeed, nickname, serialNumber, birthDate, expirationDate, prnLength, prnPeriod, otpMode, pinType, deviceBindingData, algorithm, maxTxCount, sigCount, lastTxTime);

        // Compute Token hash
        byte[] tokenHash2 = computeHash(token, ciphertext);

        // The hash covers the ciphertext exactly as stored, not the decrypted seed; a row with a
        // null seed column reaches computeHash with null and throws InvalidParameterException. The
        // ciphertext is wiped once the hash no longer needs it.
        SecureBuffer.wipe(ciphertext);

        // Verify token hash
        if (!Arrays.equals(tokenHash1, tokenHash2))
        {
            // A missing stored hash also fails, since Arrays.equals of null and a computed array
            // is false.
            throw new DecryptFailException();
        }

        return token;
    }

    /**
     * Feeds the serialized metadata and then the encrypted seed into one HMAC-SHA256, and write
     * and read must use that same order. A serialization failure becomes
     * InvalidParameterException.
     */
    private byte[] computeHash(EncryptedToken token, byte[] encryptedRootSeed) throws CryptoInitializationException, DecryptFailException, InvalidParameterException
    {
        if (token == null || encryptedRootSeed == null)
        {
            throw new InvalidParameterException();
        }

        byte[] tokenAttributes;
        byte[] tokenHash;
        HmacSha256 hash = new HmacSha256(keyProvider.readKey());

        // Metadata hashing
        try
        {
            tokenAttributes = token.getMetadata().serialize();
            hash.update(tokenAttributes);
        }
        catch (SerializationException e)
        {
            throw new InvalidParameterException();
        }

        // Encrypted seed hashing
        hash.update(encryptedRootSeed);

        tokenHash = hash.doFinal();
        return tokenHash;
    }

    public Vector readAllTokens(Cursor cursor) throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException
    {
        if (cursor == null || cursor.getCount() == 0)
        {
            throw new InvalidParameterException();
        }

        // Reading restarts at the first row whatever the cursor's position; one row that fails
        // decryption or verification aborts the whole list.
        cursor.moveToFirst();

        Vector tokens = new Vector();
        do
        {
            tokens.add(readTokenRow(cursor));
        }
        while (cursor.moveToNext());

        return tokens;
    }

    public EncryptedToken readCurrentToken(Cursor cursor) throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException
    {
        if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast())
        {
            throw new InvalidParameterException();
        }

        return readTokenRow(cursor);
    }

    // This toContentValues will be called by SqliteTokenStorage save and update to push data into values object
    public void toContentValues(EncryptedToken token, ContentValues values) throws CryptoInitializationException, DecryptFailException, EncryptFailException, InvalidParameterException
    {
        if (values == null || token == null)
        {
            throw new InvalidParameterException();
        }

        // Every column is written, the serial included, so update replaces the whole row's
        // contents.
        values.put(TokenColumn.SERIAL_NUMBER.getColumnName(), token.getMetadata().getSerialNumber());
        values.put(TokenColumn.NICKNAME.getColumnName(), token.getMetadata().getNickname());
        values.put(TokenColumn.EXPIRATION_DATE.getColumnName(), token.getMetadata().getExpirationDate());
        values.put(TokenColumn.PIN_TYPE.getColumnName(), token.getMetadata().getType());
        values.put(TokenColumn.PRN_PERIOD.getColumnName(), token.getMetadata().getInterval());
        values.put(TokenColumn.PRN_LENGTH.getColumnName(), token.getMetadata().getLength());

        // Wrap seed
        byte[] plainSeed = token.getSecret().getPlainData();
        byte[] encryptedRootSeed;
        byte[] tokenHash;

        // The plain seed bytes are wiped right after encryption so the plaintext is not kept in
        // this array.
        encryptedRootSeed = CryptoEngine.getInstance().encrypt(plainSeed, keyProvider.readKey());
        SecureBuffer.wipe(plainSeed);

        // Compute Token hash
        tokenHash = computeHash(token, encryptedRootSeed);

        // The stored hash was computed over this exact ciphertext; a new ciphertext stored without
        // a recomputed hash would make readTokenRow reject the row.
        values.put(TokenColumn.ROOT_SEED.getColumnName(), encryptedRootSeed);
        values.put(TokenColumn.OTP_MODE.getColumnName(), token.getMetadata().getMode());
        values.put(TokenColumn.DEVICE_BINDING_DATA.getColumnName(), token.getMetadata().getDeviceBindingData());
        values.put(TokenColumn.ALGORITHM.getColumnName(), token.getMetadata().getAlgorithm());
        values.put(TokenColumn.MAX_TXCOUNT.getColumnName(), token.getMetadata().getMaxTxCount());
        values.put(TokenColumn.SIGNATURE_COUNT.getColumnName(), token.getMetadata().getTxCount());
        values.put(TokenColumn.BIRTH_DATE.getColumnName(), token.getMetadata().getBirthDate());
        values.put(TokenColumn.LAST_TX_TIME.getColumnName(), token.getMetadata().getLastTxTime());
        values.put(TokenColumn.TOKEN_HASH.getColumnName(), tokenHash);
    }
}
