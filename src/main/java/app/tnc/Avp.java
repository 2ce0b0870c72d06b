package app.tnc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;
import java.nio.ByteBuffer;

public class Avp {
    /** Data. */
    protected ByteArrayOutputStream data = new ByteArrayOutputStream();

    /** Code. */
    protected int code = 0;

    /** Vendor ID. */
    protected int vendorId = 0;

    /** Flags. */
    protected int flags = 0;

    /**
     * Constructor.
     * @param code AVP code.
     * @param flags AVP flags.
     * @param vendorId AVP vendor.
     * @param data AVP data.
     * @throws IOException Something goes wrong.
     */
    public Avp(int code, int flags, int vendorId, byte[] data) throws IOException {
        this.code = code;
        this.flags = flags;
        this.vendorId = vendorId;

        appendData(data);
    }

    /**
     * Constructor.
     * @param bytes Parsing bytes
     * @throws StreamCorruptedException Exception
     */
    public Avp(byte[] bytes) throws StreamCorruptedException {
        ByteBuffer bb = ByteBuffer.wrap(bytes);

        code = bb.getInt();
        int fieldCode = bb.getInt();
        // Only the top four bits are kept as flags; bits 24 to 27 of the word are dropped here and
        // never reach the length.
        flags = fieldCode & 0xF0000000;
        // Length is the low 24 bits and counts the header plus unpadded data, e.g. 8 + 5 = 13 for
        // a five-byte value without vendor.
        int length = fieldCode & 0xFFFFFF;
        int unprocessed;

        // The high flag bit marks a vendor ID word, which grows the header from 8 to 12 bytes.
        if ((flags & 0x80000000) != 0) {
            vendorId = bb.getInt();
            unprocessed = length - 12;
        }
        else {
            vendorId = 0;
            unprocessed = length - 8;
        }

        // A length smaller than the header cannot describe a valid AVP.
        if (unprocessed < 0) {
            throw new StreamCorruptedException(
                "Invalid AVP length: " + length + ", header length: " + getHeaderLength());
        }

        // The buffer must hold the value rounded up to four bytes, so a truncated trailing pad is
        // rejected even though only the unpadded bytes are copied.
        if (bb.remaining() < padLength(unprocessed)) {
            throw new StreamCorruptedException(
                "Invalid AVP value length. Required: " + padLength(unprocessed) + ", actual: " + bb.remaining());
        }

        // Copies from the backing array at the current position, which works because the buffer
        // wraps the whole input from offset zero.
        data.write(bb.array(), bb.position(), unprocessed);
    }

    /**
     * Appends bytes to the AVP data.
     * @param avpData Bytes to append.
     * @throws IOException Output stream exception.
     */
    public void appendData(byte[] avpData) throws IOException {
        data.write(avpData);
    }

    /**
     * Returns code
     * @return AVP code.
     */
    public int getCode() {
        return code;
    }

    /**
     * Return total length of AVP.
     * @return Total length.
     */
    public int getTotalLength() {
        // Includes the padding, so this is the distance to the next AVP in a list.
        return getHeaderLength() + padLength(getDataLength());
    }

    /**
     * Returns data.
     * @return AVP data.
     */
    public byte[] getData() {
        return data.toByteArray();
    }

    /**
     * Returns header length (8 or 12).
     * @return Header length.
     */
    public int getHeaderLength() {
        return (flags & 0x80000000) == 0 ? 8 : 12;
    }

    /**
     * AVP to byte array.
     * @return Byte transfering.
     */
    public byte[] toBytes() {
        return toBuffer().array();
    }

    /**
     * AVP to ByteBuffer.
     * @return ByteBuffer.
     */
    public ByteBuffer toBuffer() {
        // The length field written carries header plus unpadded data; the padding only comes from
        // the larger allocation below.
        int length = getHeaderLength() + getDataLength();

        // Allocated buffers are zero-filled, so the trailing 0 to 3 pad bytes are zeros.
        ByteBuffer bb = ByteBuffer.allocate(getTotalLength());

        bb.putInt(code);
        // OR-ing assumes length fits in 24 bits and flags hold only the high bits.
        bb.putInt(flags | length);

        if ((flags & 0x80000000) != 0) {
            bb.putInt(vendorId);
        }

        bb.put(data.toByteArray());

        return bb;
    }

    /**
     * Returns data length (without padding).
     * @return Data length.
     */
    public int getDataLength() {
        return data.size();
    }

    /**
     * Return length with padding at the end (32 bit).
     * @param length Require length.
     * @return Padded length.
     */
    protected int padLength(int length) {
        // Rounds up to a multiple of four, e.g. 5 becomes 8 and 8 stays 8.
        return (length + 3) & ~3;
    }
}
