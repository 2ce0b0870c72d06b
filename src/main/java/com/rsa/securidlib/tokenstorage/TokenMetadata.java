package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains meta-data associated with a token and provides the serialization
 * logic. Modification of the transaction fields is only possible among
 * classes in the same package.
 */
public class TokenMetadata implements ITokenMetadataConstants {

    /**
     * Name of the token.
     */
    private String nickname;

    /**
     * Serial number of the token.
     */
    private String serialNumber;

    /**
     * Number of digits in the token code.
     */
    private int length;

    /**
     * Time interval between successive token codes.
     */
    private int interval;

    /**
     * Mode of the token code.
     */
    private int mode;

    /**
     * Last valid time of the token. The token is alive only between the
     * birth date and the expiration date (see {@link #birthDate} and
     * {@link #expirationDate}).
     */
    private long expirationDate;

    /**
     * Type of the token.
     */
    private int type;

    /**
     * Data binding the token to a device.
     */
    private String deviceBindingData;

    /**
     * First valid time of the token.
     */
    private long birthDate;

    /**
     * Hash algorithm used for signature computation.
     */
    private int algorithm;

    /**
     * Number of transactions done with the token.
     */
    private int txCount;

    /**
     * Maximum number of transactions.
     */
    private int maxTxCount;

    /**
     * Time of the last transaction.
     */
    private long lastTxTime;

    /**
     * Creates the metadata from all its fields.
     * 
     * @param nickname
     *            nickname of the token
     * @param serialNumber
     *            serial number of the token
     * @param birthDate
     *            first valid time of the token
     * @param expirationDate
     *            last valid time of the token
     * @param length
     *            number of digits of the token code
     * @param interval
     *            time interval between successive token codes
     * @param mode
     *            mode of the token code
     * @param type
     *            type of the token
     * @param deviceBindingData
     *            data binding the token to a device
     * @param algorithm
     *            hash algorithm used for signature computation
     * @param maxTxCount
     *            maximum number of transactions
     * @param txCount
     *            number of transactions that have occurred
     * @param lastTxTime
     *            time of the last transaction
     */
    TokenMetadata(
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
            long lastTxTime)
    {
        // Stores the values as given; no null check is made here, so callers such as
        // EncryptedToken must reject null strings before constructing.
        this.nickname = nickname;
        this.serialNumber = serialNumber;
        this.length = length;
        this.interval = interval;
        this.mode = mode;
        this.expirationDate = expirationDate;
        this.type = type;
        this.deviceBindingData = deviceBindingData;
        this.birthDate = birthDate;
        this.algorithm = algorithm;
        this.txCount = txCount;
        this.maxTxCount = maxTxCount;
        this.lastTxTime = lastTxTime;
    }

    /**
     * Recreates a TokenMetadata from its binary representation. The extended
     * format is read in this order:
     * a) Version (String)
     * b) Nickname (String)
     * c) SerialNumber (String)
     * d) Token length (Integer -- 32 bits)
     * e) Interval (Integer -- 32 bits)
     * f) Mode (Integer -- 32 bits)
     * g) Type (Integer -- 32 bits)
     * h) Expiration date (Long -- 64 bits)
     * i) Device binding data (String)
     * j) Birth date (Long -- 64 bits)
     * k) Hash Algorithm (Integer -- 32 bits)
     * l) Max tx count (Integer -- 32 bits)
     * m) Tx count (Integer -- 32 bits)
     * n) Last tx time (Long -- 64 bits)
     * If no version string is found, only the fields b) to i) are read.
     * 
     * @param data the raw bytes to deserialize
     * @throws DeserializationException
     * @throws InvalidParameterException
     */
    public TokenMetadata(byte[] data) throws
            DeserializationException,
            InvalidParameterException
    {
        // All fields come from the byte stream; fields absent from the short format keep their
        // Java defaults of 0.
        this.deserialize(data);
    }

    /**
     * Reads the fields from the serial number to the device binding data.
     * @param dis
     * @throws IOException
     */
    private void readCommon(DataInputStream dis) throws IOException {
        // Field order must match serializeV2 and the middle of serialize exactly, since the stream
        // carries no field tags.
        this.serialNumber = dis.readUTF();
        this.length = dis.readInt();
        this.interval = dis.readInt();
        this.mode = dis.readInt();
        this.type = dis.readInt();
        this.expirationDate = dis.readLong();
        this.deviceBindingData = dis.readUTF();
    }

    /**
     * Reads all the fields following the version string.
     * @param dis
     * @throws IOException
     */
    private void readExtended(DataInputStream dis) throws IOException {
        // The nickname precedes the common block in the extended format, so it is read here rather
        // than in readCommon.
        this.nickname = dis.readUTF();
        this.readCommon(dis);
        // These five fields exist only after the version string; reordering them breaks every
        // stored extended record.
        this.birthDate = dis.readLong();
        this.algorithm = dis.readInt();
        this.maxTxCount = dis.readInt();
        this.txCount = dis.readInt();
        this.lastTxTime = dis.readLong();
    }

    /**
     * General TokenMetadata deserialization method. First reads a UTF string.
     * If it starts with the version prefix, it must be the supported version
     * string and the extended format is read; otherwise the string is taken
     * as the nickname and the common fields are read.
     * @param data
     * @throws DeserializationException
     * @throws InvalidParameterException
     */
    private void deserialize(byte[] data) throws
            DeserializationException, InvalidParameterException
    {
        // An empty array is rejected up front, so a stream error here means truncated or malformed
        // content rather than no input.
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException();
        }
        DataInputStream dis =
                new DataInputStream(new ByteArrayInputStream(data));
        try {
            String readString = dis.readUTF();
            // A leading "__" marks a versioned record, so a short-format nickname that itself
            // starts with "__" cannot be read back.
            if (readString.startsWith("__")) {
                // Only one version string is accepted; any other "__" prefix fails rather than
                // being guessed at.
                if (readString.equals("__2.00_201302__")) {
                    this.readExtended(dis);
                }
                else {
                    throw new DeserializationException();
                }
            }
            else {
                this.nickname = readString;
                this.readCommon(dis);
            }
        }
        catch (IOException e) {
            // Truncated input surfaces as EOFException and is reported as a deserialization
            // failure; fields already read stay set.
            throw new DeserializationException();
        }
    }

    /**
     * @return The members hash algorithm
     */
    public int getAlgorithm() {
        return this.algorithm;
    }

    public long getBirthDate() {
        return this.birthDate;
    }

    public String getDeviceBindingData() {
        return this.deviceBindingData;
    }

    public long getExpirationDate() {
        return this.expirationDate;
    }

    public int getInterval() {
        return this.interval;
    }

    public long getLastTxTime() {
        return this.lastTxTime;
    }

    public int getLength() {
        return this.length;
    }

    public int getMaxTxCount() {
        return this.maxTxCount;
    }

    public int getMode() {
        return this.mode;
    }

    public String getNickname() {
        return this.nickname;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public int getTxCount() {
        return this.txCount;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Check if the token is usable at the given time.
     *
     * @return true if the token is not expired and the time is not before
     *         the birth date, false otherwise.
     */
    public boolean isTokenAlive(long currentTime) {
        // Both bounds are inclusive: a time equal to the birth date or to the expiration date
        // counts as alive.
        return !isTokenExpired(currentTime) && (currentTime >= getBirthDate());
    }

    /**
     * Check if the given time is later than the expiration date
     *
     * @return true if the given time is later than the expiration date.
     */
    public boolean isTokenExpired(long currentTime) {
        // Strictly greater, so the expiration instant itself is still valid.
        return (currentTime > getExpirationDate());
    }

    /**
     * Builds the binary representation of the metadata. Current serialization
     * order is:
     * a) Version (String)
     * b) nickname (String)
     * c) serialNumber (String)
     * d) length (Integer -- 32 bits)
     * e) interval (Integer -- 32 bits)
     * f) mode (Integer -- 32 bits)
     * g) type (Integer -- 32 bits)
     * h) expirationDate (Long -- 64 bits)
     * i) deviceBindingData (String)
     * j) birthDate (Long -- 64 bits)
     * k) algorithm (Integer -- 32 bits)
     * l) maxTxCount (Integer -- 32 bits)
     * m) txCount (Integer -- 32 bits)
     * n) lastTxTime (Long -- 64 bits)
     * @return raw bytes containing the serialized metadata
     * @throws SerializationException
     */
    public byte[] serialize() throws SerializationException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // The version string must be written first and equal the one checked in deserialize,
            // or the record is read as short format.
            dos.writeUTF("__2.00_201302__");
            // Null strings are written as empty, so a null nickname reads back as "" rather than
            // null.
            dos.writeUTF((this.nickname == null) ? "" : this.nickname);
            dos.writeUTF((this.serialNumber == null) ? "" : this.serialNumber);
            dos.writeInt(this.length);
            dos.writeInt(this.interval);
            dos.writeInt(this.mode);
            dos.writeInt(this.type);
            dos.writeLong(this.expirationDate);
            // writeUTF throws if a string's modified UTF-8 form exceeds 65535 bytes, which becomes
            // a SerializationException.
            dos.writeUTF((this.deviceBindingData == null) ? "" : this.deviceBindingData);
            dos.writeLong(this.birthDate);
            dos.writeInt(this.algorithm);
            dos.writeInt(this.maxTxCount);
            dos.writeInt(this.txCount);
            dos.writeLong(this.lastTxTime);
            dos.flush();
            return baos.toByteArray();
        }
        catch (IOException e) {
            throw new SerializationException();
        }
    }

    /**
     * Serializes the common fields of TokenMetadata without the version
     * string. Metadata is serialized in this order:
     * a) Name (String)
     * b) Serial number (String)
     * c) Token length (Integer -- 32 bits)
     * d) Interval (Integer -- 32 bits)
     * e) Mode (Integer -- 32 bits)
     * f) Type (Integer -- 32 bits)
     * g) Expiration date (Long -- 64 bits)
     * h) Device binding data (String)
     *
     * @return the serialized bytes
     * @throws SerializationException
     */
    public byte[] serializeV2() throws SerializationException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // No version string here; deserialize reads this as the short format, using the first
            // string as the nickname.
            dos.writeUTF((this.nickname == null) ? "" : this.nickname);
            dos.writeUTF((this.serialNumber == null) ? "" : this.serialNumber);
            dos.writeInt(this.length);
            dos.writeInt(this.interval);
            dos.writeInt(this.mode);
            dos.writeInt(this.type);
            dos.writeLong(this.expirationDate);
            dos.writeUTF((this.deviceBindingData == null) ? "" : this.deviceBindingData);
            dos.flush();
            return baos.toByteArray();
        }
        catch (IOException e) {
            throw new SerializationException();
        }
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * Protected so only this package and subclasses change transaction state; EncryptedToken
     * forwards to these.
     */
    protected void setLastTxTime(long lastTxTime) {
        this.lastTxTime = lastTxTime;
    }

    protected void setTxCount(int txCount) {
        this.txCount = txCount;
    }

}
