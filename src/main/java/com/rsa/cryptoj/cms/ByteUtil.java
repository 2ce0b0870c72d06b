package com.rsa.cryptoj.cms;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;

/**
 * Utilities for working with byte arrays.
 * 
 * 
 * This utility class contains various useful utilities. Unless otherwise noted,
 * byte arrays passed as arguments must remain unmodified for the duration of
 * the operation.
 * 
 */
public final class ByteUtil
{
    static final int BUFFER_SIZE = 4096;

    /**
     * Entry b holds b with its eight bits in reverse order.
     */
    static final byte[] BIT_REVERSE_TABLE = new byte[256];
    static {
        for (int i = 0; i < BIT_REVERSE_TABLE.length; ++i) {
            BIT_REVERSE_TABLE[i] = reverseBits ((byte) i);
        }
    }

    private ByteUtil ()
    {
    }

    private static byte reverseBits (byte b)
    {
        // The sign-extended shift is harmless, since only the low eight bits are read back.
        int i = b;
        int j = 0;
        int k = 8;
        do {
            j <<= 1;
            j |= (i & 1);
            i >>= 1;
        } while (--k > 0);
        return (byte) j;
    }

    /**
     * Returns the position of the highest set bit of a positive integer (the
     * floor of its base-2 logarithm). For example, bitLength(1) returns 0,
     * bitLength(2) and bitLength(3) return 1, bitLength(4) returns 2, etc.
     * 
     * @param n
     *            the positive number to compute the bit position for.
     * @return the position of the highest set bit of n.
     */
    public static int bitLength (int n)
    {
        if (n < 1)
            throw new IllegalArgumentException (
                    "Parameter n is not a positive integer. (n=" + n + ")");

        // Binary search over shifts of 16, 8, 4, 2 and 1; for n = 300 it adds 8 (300 > 255) and
        // then 0, giving 8.
        int nextShift = 0x10;
        int lastMask = 0xFFFFFFFF;
        int bitLength = 0;
        do {
            lastMask >>>= nextShift;
            if (n > lastMask) {
                bitLength += nextShift;
                n >>>= nextShift;
            }
            nextShift >>>= 1;
        } while (nextShift > 0);
        return bitLength;
    }

    /**
     * Returns the position of the highest set bit of a positive long (the floor
     * of its base-2 logarithm). For example, bitLength(1) returns 0, bitLength(2)
     * and bitLength(3) return 1, bitLength(4) returns 2, etc.
     * 
     * @param n
     *            the positive number to compute the bit position for.
     * @return the position of the highest set bit of n.
     */
    public static int bitLength (long n)
    {
        if (n < 1)
            throw new IllegalArgumentException (
                    "Parameter n is not a positive integer. (n=" + n + ")");

        // Same search for a long, starting with a shift of 32.
        int nextShift = 0x20;
        long lastMask = 0xFFFFFFFFFFFFFFFFL;
        int bitLength = 0;
        do {
            lastMask >>>= nextShift;
            if (n > lastMask) {
                bitLength += nextShift;
                n >>>= nextShift;
            }
            nextShift >>>= 1;
        } while (nextShift > 0);
        return bitLength;
    }

    private static int readChar (BufferedReader reader)
    {
        try {
            return reader.read ();
        } catch (IOException ex) {
            throw new RuntimeException (ex);
        }
    }

    /**
     * XOR of 31 times each byte, so the byte order does not change the result.
     */
    public static int hashBytes (final byte[] bytes)
    {
        if (bytes == null)
            return 0;

        int result = 0;
        for (int i = 0; i < bytes.length; ++i)
            result ^= 31 * bytes[i];
        return result;
    }

    public static StringBuffer readResource (String asn1resource, Class loadingClass)
    {
        // Without a resource name, the bundled default definitions are read from the classpath.
        if (asn1resource == null) {
            return readClasspathResource ("/com/rsa/asn1x/definitions.asn1");
        }

        try {
            BufferedReader reader = new BufferedReader (
                    new InputStreamReader (
                            loadingClass.getResourceAsStream (asn1resource)));
            StringBuffer definitions = new StringBuffer ();
            for (;;) {
                int c = reader.read ();
                // A NUL character ends the text, just as end of stream does.
                if (c <= 0)
                    break;
                definitions.append ((char) c);
            }
            return definitions;
        } catch (IOException ex) {
            throw new RuntimeException (ex);
        }
    }

    /**
     * Copies the bytes of <code>source</code> from <code>copyOffset</code> on into
     * <code>destination</code> in reverse order, reversing the bits of each byte
     * as well. The last source byte is written to
     * <code>destination[offset]</code>.
     * 
     * @param source
     *            the byte array to copy
     * @param copyOffset
     *            the index in the source array of the first byte to copy.
     * @param destination
     *            the destination array for the reverse copy. It must hold at least
     *            source.length - copyOffset + offset bytes.
     * @param offset
     *            the index in the destination array of the last copied byte.
     */
    public static void reverseCopy (byte[] source, int copyOffset, byte[] destination,
                                    int offset)
    {
        // d starts one past the last destination slot and counts down, so the last source byte
        // lands at destination[offset].
        int d = source.length + offset - copyOffset;
        for (int s = copyOffset; s < source.length; ++s) {
            destination[--d] = BIT_REVERSE_TABLE[source[s] & 0xFF];
        }
    }

    /**
     * Converts a hexadecimal string into a corresponding byte array.
     * 
     * @param hexString
     *            the hexadecimal string containing the byte data to convert. This
     *            should be an even number of characters in the range 0 through 9
     *            or a through f (case-insensitive).
     * @return a byte array of length hexString.length()/2 corresponding to the
     *         bytes represented by the hexadecimal string
     */
    public static byte[] hexToBytes (final String hexString)
    {
        // An odd final character is ignored; a non-hex character gives digit -1, which fills the
        // byte with ones.
        final byte[] result = new byte[hexString.length () / 2];
        for (int i = 0; i < result.length; ++i)
            result[i] = (byte) ((Character.digit (hexString.charAt (i * 2), 16) << 4) | Character
                    .digit (hexString.charAt ((i * 2) + 1), 16));
        return result;
    }

    /**
     * Copies a ByteBuffer to a byte array. The capacity of the target is the number
     * of bytes remaining in the source.
     * 
     * @param source
     *            the buffer to copy
     * @return a new buffer containing the contents of the source buffer
     */
    public static byte[] toBytes (final ByteBuffer source)
    {
        final byte[] buffer = new byte[source.remaining ()];
        // Advances the source position to its limit.
        source.get (buffer);
        return buffer;
    }

    public static byte[] copyOfRange (byte[] content, int position, int length)
    {
        byte[] c = new byte[length];
        System.arraycopy (content, position, c, 0, length);
        return c;
    }

    public static long[] toLongArray (int[] i)
    {
        if (i == null)
            return null;

        long[] result = new long[i.length];
        for (int j = 0; j < result.length; ++j)
            result[j] = i[j];
        return result;
    }

    public static String toHex (byte[] array)
    {
        char[] result = new char[array.length * 2];
        for (int j = 0; j < array.length; ++j) {
            // The mask drops the sign bits that the shift of a negative byte brings in.
            result[j * 2] = Character.forDigit ((array[j] >>> 4) & 0x0F, 16);
            result[(j * 2) + 1] = Character.forDigit ((array[j]) & 0x0F, 16);
        }
        return new String (result);
    }

    public static StringBuffer readClasspathResource (String asn1resource)
    {
        // Same NUL-terminated read as readResource; I/O errors come back as RuntimeException.
        BufferedReader reader = new BufferedReader (new InputStreamReader (
                ByteUtil.class.getResourceAsStream (asn1resource)));
        StringBuffer definitions = new StringBuffer ();
        for (;;) {
            int c = readChar (reader);
            if (c <= 0)
                break;
            definitions.append ((char) c);
        }
        return definitions;
    }

    public static String toAsn1HexString (byte[] content)
    {
        final int copied = Math.min (50, content.length);
        // Two characters per byte shown, plus the quotes and 'H', plus "..." when more than 50
        // bytes are cut off.
        char[] result = new char[copied * 2 + 3 + ((copied < content.length) ? 3 : 0)];
        result[0] = '\'';
        for (int i = 0; i < copied; ++i) {
            result[i * 2 + 1] = Character.forDigit ((content[i] >>> 4) & 0x0F, 16);
            result[i * 2 + 2] = Character.forDigit ((content[i]) & 0x0F, 16);
        }
        if (copied < content.length) {
            result[result.length - 5] = '.';
            result[result.length - 4] = '.';
            result[result.length - 3] = '.';
        }
        result[result.length - 2] = '\'';
        result[result.length - 1] = 'H';
        return new String (result);
    }
}
