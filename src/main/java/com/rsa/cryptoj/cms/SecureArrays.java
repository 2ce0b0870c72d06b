/*
 * Zeroes primitive arrays in place by repeated System.arraycopy from static all-zero buffers, one
 * buffer per element type. Each method walks its target in chunks no larger than its buffer, so
 * arrays of any length are cleared while the buffers stay fixed-size. The buffers are only ever
 * read, so they stay zero. Null targets return at once.
 */
package com.rsa.cryptoj.cms;

/**
 * Zero-fills arrays by copying from shared zero buffers.
 * Null arrays are ignored.
 */
public final class SecureArrays
{
    /**
     * Shared zero sources; each buffer's length caps the chunk size for its element type, for
     * example 1024 bytes per copy.
     */
    private static final byte[] ZEROS_BYTES = new byte[1024];
    private static final short[] ZEROS_SHORTS = new short[512];
    private static final int[] ZEROS_INTS = new int[256];
    private static final long[] ZEROS_LONGS = new long[128];
    private static final char[] ZEROS_CHARS = new char[1024];

    private SecureArrays()
    {
    }

    public static void clear(final byte[] list)
    {
        if (list == null)
            return;
        clearRange(list, 0, list.length);
    }

    /**
     * Clears list[start, end); if end <= start, nothing is written. A negative start, or a range
     * past the array's end, makes arraycopy throw IndexOutOfBoundsException, possibly after
     * earlier chunks were already zeroed.
     */
    public static void clearRange(final byte[] list, int start, final int end)
    {
        if (list == null)
            return;
        // Example: start 0 and end 2500 copy 1024, then 1024, then 452 bytes; size is recomputed
        // from end after each pass.
        int size = end - start;
        while (size > 0)
        {
            int chunk = size;
            if (chunk > ZEROS_BYTES.length)
                chunk = ZEROS_BYTES.length;
            System.arraycopy(ZEROS_BYTES, 0, list, start, chunk);
            start += chunk;
            size = end - start;
        }
    }

    /**
     * Same chunked loop as clearRange, run over the whole array with the 1024-element char buffer.
     */
    public static void clear(final char[] list)
    {
        if (list == null)
            return;
        int start = 0;
        int size = list.length - start;
        while (size > 0)
        {
            int chunk = size;
            if (chunk > ZEROS_CHARS.length)
                chunk = ZEROS_CHARS.length;
            System.arraycopy(ZEROS_CHARS, 0, list, start, chunk);
            start += chunk;
            size = list.length - start;
        }
    }

    /**
     * Same chunked loop, at most 256 ints per copy.
     */
    public static void clear(final int[] list)
    {
        if (list == null)
            return;
        int start = 0;
        int size = list.length - start;
        while (size > 0)
        {
            int chunk = size;
            if (chunk > ZEROS_INTS.length)
                chunk = ZEROS_INTS.length;
            System.arraycopy(ZEROS_INTS, 0, list, start, chunk);
            start += chunk;
            size = list.length - start;
        }
    }

    /**
     * Same chunked loop, at most 128 longs per copy.
     */
    public static void clear(final long[] list)
    {
        if (list == null)
            return;
        int start = 0;
        int size = list.length - start;
        while (size > 0)
        {
            int chunk = size;
            if (chunk > ZEROS_LONGS.length)
                chunk = ZEROS_LONGS.length;
            System.arraycopy(ZEROS_LONGS, 0, list, start, chunk);
            start += chunk;
            size = list.length - start;
        }
    }

    /**
     * Same chunked loop, at most 512 shorts per copy.
     */
    public static void clear(final short[] list)
    {
        if (list == null)
            return;
        int start = 0;
        int size = list.length - start;
        while (size > 0)
        {
            int chunk = size;
            if (chunk > ZEROS_SHORTS.length)
                chunk = ZEROS_SHORTS.length;
            System.arraycopy(ZEROS_SHORTS, 0, list, start, chunk);
            start += chunk;
            size = list.length - start;
        }
    }

    /**
     * Zeroes each row through clear(byte[]), which skips null rows; the outer array itself is
     * untouched.
     */
    public static void clearAll(final byte[][] list)
    {
        if (list == null)
            return;

        for (int iter = 0; iter < list.length; iter++)
            clear(list[iter]);
    }
}
