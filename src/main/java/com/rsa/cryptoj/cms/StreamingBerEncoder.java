/*
 * Writes ASN.1 BER elements straight to an output stream while counting every byte written. A
 * constructed element of definite length pushes its absolute end offset onto a stack, and
 * endConstructed checks that the count matches it. An indefinite element pushes -1 and gets two
 * zero end-of-contents bytes on close. A primitive is either written whole with primitive(), or
 * written via beginPrimitive, updatePrimitiveContent and endPrimitive, with the byte count checked
 * against the declared length.
 */
package com.rsa.cryptoj.cms;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;

@SuppressWarnings("PMD")
public final class StreamingBerEncoder implements Asn1Writer {
    /**
     * One identifier byte plus room for up to 5 long-form tag bytes and up to 9 length bytes (a
     * count byte plus 8 length bytes).
     */
    static final int HEADER_BUFFER_SIZE = 1 + 14;
    
    /**
     * Tag numbers of 31 and above set the low five bits to all ones and follow in long form.
     */
    private final static int TAG_LONG_FORM_MARK = 0x1f;
    private final static int CONSTRUCTED_BIT = 0x20;

    /**
     * Lengths up to 127 fit in one byte; larger ones use 0x80 plus a byte count.
     */
    private final static int SHORT_LENGTH_MAX = 0x7f;
    private final static int LONG_LENGTH_FLAG = 0x80;
    private final static int CLASS_SHIFT = 6;
    private final static byte INDEFINITE_LENGTH_BYTE = (byte)0x80;

    private final static int INITIAL_STACK_SIZE = 100;

    private byte[] header = new byte[HEADER_BUFFER_SIZE];

    /**
     * Running total of bytes written. Stack entries and primitiveEnd are absolute values of this
     * counter.
     */
    private long bytesWritten = 0;
    private long primitiveEnd;

    private OutputStream out;
    /**
     * One entry per open constructed element, holding an end offset or -1. The array doubles when
     * it is full.
     */
    private long lengthStack[] = new long[INITIAL_STACK_SIZE];
    private int stackDepth = 0;
    private boolean inPrimitive = false;

    
    public StreamingBerEncoder(OutputStream out) {
        if (out == null) {
            throw new IllegalArgumentException("channel parameter is null.");
        }
        this.out = out;
    }
    
    public StreamingBerEncoder(WritableByteChannel channel) {
        this(Channels.newOutputStream(channel));
    }

    /**
     * Returns the minimum number of big-endian bytes for n, at least 1. For example, 300 gives 2,
     * 0x12345 gives 3 (after shifting by 16, n is 1), and 0x100000000 gives 5.
     */
    static int lengthByteCount(long n) {
        if (n < 0)
            throw new IllegalArgumentException("Parameter n is negative. (n=" + n + ")");

        int n_length = 1;

        // If the number is larger than 4,294,967,295, then handle that separately.
        if (n > 0xffffffffL) {
            n_length += 4;
            n >>>= 32;
        }

        if (n > 0xffff) {
            n_length += 2;
            n >>>= 16;
        }

        if (n > 0xff)
            n_length++;

        return n_length;
    }

    /**
     * The shared header buffer is zeroed before reuse, and only headerSize bytes are written.
     */
    private int writeHeader(boolean constructed, int tag, long length) throws IOException {
        Arrays.fill(header, (byte)0);
        int headerSize = encodeHeader(constructed, tag, length, header);
        out.write(header, 0, headerSize);

        return headerSize;
    }

    /**
     * The first byte is class shifted by 6, the 0x20 constructed bit, and the tag number or 0x1f.
     * Long-form tags follow as big-endian 7-bit groups; for example, tag number 200 encodes as
     * 0x81 0x48. Returns the header length.
     */
    static int encodeHeader(boolean constructed, int tag, long length, byte[] buffer) {
        int offset = 0;
        int tag_class = Asn1Util.tagClass(tag);
        int tag_number = Asn1Util.tagNumber(tag);

        buffer[offset++] = (byte)((tag_class << 6)
                                 | (constructed ? CONSTRUCTED_BIT : 0)
                                 | (tag_number >= TAG_LONG_FORM_MARK
                                           ? TAG_LONG_FORM_MARK
                                           : tag_number));

        /*
         * If the tag_number is in long form, it is not within the range
         * of [0, 30] so we need to encode it in a more complicated way.
         */
        if (tag_number >= TAG_LONG_FORM_MARK) {
            /* 
             * Start with the group at bit 28 and skip groups of 7 that
             * have no units.
             */
            int shift = 28;
 
            /* skip zero groups of 7 */
            while (shift >= 7 && ((tag_number >>> shift) & 0x7f) == 0)
                shift -= 7;
 
            /* Higher groups of 7 bits, each with the continuation bit set */
            while (shift >= 7) {
                // Setting 0x80 marks that more groups follow; the byte cast keeps only the low
                // seven bits of the group below it.
                buffer[offset++] = (byte)((tag_number >>> shift) | 0x80);

                shift -= 7;
            }
 
            /* Least significant group of 7 bits */
            buffer[offset++] = (byte)(tag_number & 0x7f);
        }

        /*
         * Encode the length of the contents.
         */
        if (length == -1L) {
            /*
             * This is the indefinite length case.
             */
            buffer[offset++] = INDEFINITE_LENGTH_BYTE;
        } else if (length > SHORT_LENGTH_MAX) {
            /* 
             * Encode our bit-tagged length and length of length.
             */
            final int n_length = lengthByteCount(length);
            // For example, length 300 gives 0x82 followed by 0x01 0x2C.
            buffer[offset++] = (byte)(n_length | LONG_LENGTH_FLAG);

            /* Encode the length. */
            for (byte b = (byte)((n_length - 1) << 3); b >= 0; b -= 8) {
                // The shift starts at (count-1)*8 and drops by 8, so the bytes come out
                // most-significant first; the loop stops when the shift goes negative.
                buffer[offset++] = (byte)(length >>> b);
            }
        } else {
            /* This is the case covering short definite lengths. */
            buffer[offset++] = (byte)length;
        }

        return offset;
    }

    /**
     * Same encoding as encodeHeader but written into a ByteBuffer. The buffer needs room for up to
     * 15 bytes, or put throws BufferOverflowException.
     */
    static void encodeHeaderToBuffer(boolean constructed, int tag, long length, ByteBuffer buffer) {
        int tag_class = Asn1Util.tagClass(tag);
        int tag_number = Asn1Util.tagNumber(tag);

        buffer.put((byte)((tag_class << 6)
                                 | (constructed ? CONSTRUCTED_BIT : 0)
                                 | (tag_number >= TAG_LONG_FORM_MARK
                                           ? TAG_LONG_FORM_MARK
                                           : tag_number)));

        /*
         * If the tag_number is in long form, it is not within the range
         * of [0, 30] so we need to encode it in a more complicated way.
         */
        if (tag_number >= TAG_LONG_FORM_MARK) {
            /* 
             * Start with the group at bit 28 and skip groups of 7 that
             * have no units.
             */
            int shift = 28;

            /* skip zero groups of 7 */
            while (shift >= 7 && ((tag_number >>> shift) & 0x7f) == 0)
                shift -= 7;

            /* Higher groups of 7 bits, each with the continuation bit set */
            while (shift >= 7) {
                buffer.put((byte)((tag_number >>> shift) | 0x80));

                shift -= 7;
            }

            /* Least significant group of 7 bits */
            buffer.put((byte)(tag_number & 0x7f));
        }

        if (length == -1L) {
            buffer.put(INDEFINITE_LENGTH_BYTE);
        } else if (length > SHORT_LENGTH_MAX) {
            final int n_length = lengthByteCount(length);
            buffer.put((byte)(n_length | LONG_LENGTH_FLAG));
            for (byte b = (byte)((n_length - 1) << 3); b >= 0; b -= 8) {
                buffer.put((byte)(length >>> b));
            }
        } else {
            buffer.put((byte)length);
        }
    }

    /**
     * Returns the content length plus header size for a definite length; -1 is rejected because an
     * indefinite size is unknown. For example, a short tag with length 300 adds 2 + 2 to give 304.
     */
    public static long encodedLength(int tag, long length) {
        long length_length = 0;

        if (length != -1L) {
            final int tagNumber = Asn1Util.tagNumber(tag);
            if (tagNumber < TAG_LONG_FORM_MARK)
                length_length = 2;
            else
                length_length = 2 + (ByteUtil.bitLength(tagNumber) / 7 + 1);

            if (length > SHORT_LENGTH_MAX)
                length_length += lengthByteCount(length);
        } else {
            throw new IllegalArgumentException("The length parameter is invalid.");
        }

        length += length_length;

        return length;
    }

    private void pushLength(long length) {
        // Doubling keeps amortised cost constant for deep nesting beyond 100 levels.
        if (stackDepth == lengthStack.length) {
            long[] oldLengthStack = lengthStack;
            lengthStack = new long[oldLengthStack.length * 2];
            System.arraycopy(oldLengthStack, 0, lengthStack, 0, stackDepth);
        }
        lengthStack[stackDepth++] = length;
    }

    private long popLength() {
        // Popping with nothing open means endConstructed was called more often than
        // beginConstructed.
        if (stackDepth == 0)
            throw new Asn1Exception("Unexpected call to endConstructed().");
        
        return lengthStack[--stackDepth];
    }

    @Override
    public void endConstructed() {
        if (inPrimitive)
            throw new Asn1Exception("Call to endConstructed() while processing a primitive.");

        // Definite-length elements write nothing on close and only verify the running count;
        // indefinite ones emit the two end-of-contents bytes.
        long length = popLength();

        if (length != -1L) {
            if (length != bytesWritten)
                throw new Asn1Exception("Incorrect length supplied for Constructed BER Data Value.");
        } else {
            try {
                out.write(new byte[2]);
                bytesWritten += 2;
            } catch (IOException e) {
                throw new Asn1Exception(e);
            }
        }
    }

    /**
     * Writes only the header. Exactly length content bytes must then arrive via
     * updatePrimitiveContent before endPrimitive.
     */
    @SuppressWarnings("unused")
    public void beginPrimitive(int tag, int length) {
        if (inPrimitive) {
            throw new Asn1Exception("Call to beginPrimitive() while already processing a primitive. (tag: "
                                          + Asn1Util.tagToString(tag) + ", length: " + length + ")");
        }
        try {
            bytesWritten += writeHeader(false, tag, length);
            inPrimitive = true;
            // Stored as an absolute offset so that updatePrimitiveContent and endPrimitive can
            // compare it against bytesWritten.
            primitiveEnd = bytesWritten + length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    @Override
    public void beginConstructed(int tag, long length) {
        if (inPrimitive) {
            throw new Asn1Exception("Call to beginConstructed() while processing a primitive. (tag: "
                    + Asn1Util.tagToString(tag) + ", length: " + length + ")");
        }
        // -1 is the only negative length allowed, and it means indefinite.
        if (length < 0 && length != -1L) {
            throw new IllegalArgumentException("Invalid length: "
                    + length);
        }
        try {
            bytesWritten += writeHeader(true, tag, length);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
        // For example, if the header ends at offset 10 and the length is 50, the expected end
        // pushed is 60.
        pushLength(length != -1L ? bytesWritten + length : -1L);
    }

    @Override
    public void putBuffer(int tag, ByteBuffer buffer) {
        // Copies the buffer's bytes into an array and writes them as one primitive.
        byte[] data = ByteUtil.toBytes(buffer);
        primitive(tag, data, 0, data.length);
    }

    /**
     * The header and content are written in one call, so no inPrimitive state is left behind.
     */
    @Override
    public void primitive(int tag, byte[] content, int offset, int length) {
        if (inPrimitive) {
            throw new Asn1Exception("Call to primitive() while already processing a primitive. (tag: "
                    + Asn1Util.tagToString(tag) + ", length: " + length + ")");
        }
        try {
            bytesWritten += writeHeader(false, tag, length);
            out.write(content, offset, length);
            bytesWritten += length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    public void updatePrimitiveContent(ByteBuffer buffer) {
        // Uses the backing array, so the buffer must be array-backed; the bytes from position()
        // to limit() are written.
        updatePrimitiveContent(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    }

    @Override
    public void preEncoded(byte[] buffer, int offset, int length) {
        if (inPrimitive)
            throw new Asn1Exception("Call to preEncoded() while processing a primitive.");
        try {
            out.write(buffer, offset, length);
            bytesWritten += length;
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }

    /**
     * Fails unless the content written since beginPrimitive exactly reaches primitiveEnd.
     */
    public void endPrimitive() {
        if (!inPrimitive)
            throw new Asn1Exception("Call to endPrimitive() without a previous corresponding call to beginPrimitive().");
        if (bytesWritten != primitiveEnd)
            throw new Asn1Exception("Incorrect number of content bytes provided for primitive BER Data Value.");

        inPrimitive = false;
    }

    /**
     * Bytes are written and counted before the overflow check, so bytes beyond primitiveEnd have
     * already reached the stream when the exception is thrown.
     */
    public void updatePrimitiveContent(byte[] buffer, int offset, int length) {
        if (!inPrimitive)
            throw new Asn1Exception("Call to updatePrimitiveContent() without a previous corresponding call to beginPrimitive().");
        try {
            out.write(buffer, offset, length);
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
        bytesWritten += length;
        if (bytesWritten > primitiveEnd)
            throw new Asn1Exception("Too many content bytes provided in call to updatePrimitiveContent().");
    }

    /**
     * Return the number of bytes written by this object.
     * @return the total number of bytes written to this object.
     */
    public long getBytesWritten() {
        return bytesWritten;
    }
}
