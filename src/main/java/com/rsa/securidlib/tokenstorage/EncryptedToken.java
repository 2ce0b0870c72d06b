package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.crypto2.SecureBuffer;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * This is a data-exchange class that mainly holds <code>SecureBuffer</code>
 * and <code>TokenMetadata</code>.
 */
public class EncryptedToken {

    /** Contains the secret of the token **/
    private SecureBuffer secret;

    /** Metadata of a token. **/
    private TokenMetadata metadata;

    /**
     * Create a token with a birth date of 0, algorithm 1 and no
     * transactions.
     *
     * @param secret
     *            the secret of the token as stored in a SecureBuffer.
     * @param nickname
     *            the name of the token.
     * @param serialNumber
     *            the serial number of the token.
     * @param expirationDate
     *            last valid time of the token
     * @param length
     *            the length of the token code
     * @param interval
     *            the time interval between successive token codes
     * @param mode
     *            the mode of the token
     * @param type
     *            the type of the token
     * @param deviceBindingData
     *            data binding the token to a device.
     */
    public EncryptedToken(
               SecureBuffer secret,
               String nickname,
               String serialNumber,
               long expirationDate,
               int length,
               int interval,
               int mode,
               int type,
               String deviceBindingData) throws InvalidParameterException {
        // Defaults: birth date 0 makes the token alive from the epoch, algorithm 1, zero max and
        // current transactions, last transaction time 0.
        this(secret, nickname, serialNumber, 0L, expirationDate, length,
                interval, mode, type, deviceBindingData, 1, 0, 0, 0);
    }

    /**
     * Create a token from all its parts.
     *
     * @param secret
     *            the secret of the token as stored in a SecureBuffer.
     * @param nickname
     *            the name of the token.
     * @param serialNumber
     *            the serial number of the token.
     * @param birthDate
     *            first valid time of the token
     * @param expirationDate
     *            last valid time of the token
     * @param length
     *            the length of the token code
     * @param interval
     *            the time interval between successive token codes
     * @param mode
     *            the mode of the token
     * @param type
     *            the type of the token
     * @param deviceBindingData
     *            data binding the token to a device.
     * @param algorithm
     *            Hash algorithm used for signature computation
     * @param maxTxCount
     *            Maximum number of transactions
     * @param txCount
     *            Number of transactions done
     * @param lastTxTime
     *            Time of the last transaction
     */
    public EncryptedToken(
               SecureBuffer secret,
               String nickname,
               String serialNumber,
               long birthDate,
               long expirationDate,
               int length,
               int interval,
               int mode,
               int type,
               String deviceBindingData,
               int algorithm,
               int maxTxCount,
               int txCount,
               long lastTxTime) throws InvalidParameterException {
        // The strings are checked here because TokenMetadata stores whatever it receives without
        // validation.
        if (secret == null ||
                nickname == null ||
                serialNumber == null ||
                deviceBindingData == null) {
            throw new InvalidParameterException();
        }
        // The buffer is kept by reference, so destroying it elsewhere also affects this token.
        this.secret = secret;
        this.metadata =
                new TokenMetadata(
                        nickname,
                        serialNumber,
                        birthDate,
                        expirationDate,
                        length,
                        interval,
                        mode,
                        type,
                        deviceBindingData,
                        algorithm,
                        maxTxCount,
                        txCount,
                        lastTxTime);
    }

    public SecureBuffer getSecret() {
        return secret;
    }

    public TokenMetadata getMetadata() {
        return metadata;
    }

    public void setLastTxTime(long lastTxTime) {
        // Metadata is always set by the constructors, so this check only matters if that ever
        // changes.
        if (this.metadata != null) {
            this.metadata.setLastTxTime(lastTxTime);
        }
    }

    public void setTxCount(int txCount) {
        if (this.metadata != null) {
            this.metadata.setTxCount(txCount);
        }
    }

}
