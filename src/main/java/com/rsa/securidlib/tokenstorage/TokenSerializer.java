/*
 * Reads token metadata bytes in either the versioned extended layout or the unversioned one, keeps
 * only the common fields, and writes them back in the unversioned layout. The constructor runs
 * deserialize, which reads the leading UTF string to choose the path. readExtended reads the
 * nickname and then delegates to readCommon. serialize therefore never emits the version string or
 * the extended fields.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeserializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SerializationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TokenSerializer implements ITokenMetadataConstants {

    /**
     * Only the common fields are stored by the serializer:
     * [nickname, serialNumber, length, interval, mode, type, expirationDate,
     * deviceBindingData]. See TokenMetadata for the meanings of these fields.
     */
    private String nickname;
    private String serialNumber;
    private int length;
    private int interval;
    private int mode;
    private int type;
    private long expirationDate;
    private String deviceBindingData;

    public TokenSerializer(byte[] data) throws
            DeserializationException, InvalidParameterException
    {
        this.deserialize(data);
    }

    /**
     * Field order must match what serialize writes after the nickname. Data that ends early throws
     * EOFException, which deserialize turns into DeserializationException.
     */
    private void readCommon(DataInputStream dis) throws IOException {
        this.serialNumber = dis.readUTF();
        this.length = dis.readInt();
        this.interval = dis.readInt();
        this.mode = dis.readInt();
        this.type = dis.readInt();
        this.expirationDate = dis.readLong();
        this.deviceBindingData = dis.readUTF();
    }

    /**
     * The birth date, algorithm, transaction counts and last transaction time that follow in the
     * extended layout are left unread.
     */
    private void readExtended(DataInputStream dis) throws IOException {
        this.nickname = dis.readUTF();
        this.readCommon(dis);
    }

    private void deserialize(byte[] data) throws
            DeserializationException, InvalidParameterException
    {
        if (data == null || data.length <= 0) {
            throw new InvalidParameterException();
        }
        DataInputStream dis =
                new DataInputStream(new ByteArrayInputStream(data));
        try {
            String readString = dis.readUTF();
            // Any leading string starting with "__" counts as a version tag, and only the exact
            // supported tag is accepted, so an unversioned record whose nickname begins with "__"
            // is rejected.
            if (readString.startsWith("__")) {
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
            throw new DeserializationException();
        }
    }

    public byte[] serialize() throws SerializationException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            // Null strings are written as "", so a null field comes back as an empty string after
            // a round trip.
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
}
