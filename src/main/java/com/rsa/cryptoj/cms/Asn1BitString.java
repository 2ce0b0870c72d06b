package com.rsa.cryptoj.cms;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.BitSet;

/**
 * An {@link Asn1Node} that represents a BIT STRING value.
 */
public final class Asn1BitString extends Asn1Parameters {

    /**
     * Constructor for a BIT STRING value containing the specified bytes, considered in MSB format.
     */
    public Asn1BitString(BitStringType t, int padding, byte[] data) {
        // The data is MSB first, and padding is the count of unused low bits in the last byte.
        this(t, buildBits(padding, data, 0, data.length, t.isEmpty()));
    }

    /**
     * Constructor for a bit string holding the bits of the specified value.
     */
    public Asn1BitString(BitStringType t, BigInteger bits) {
        this(t, fromBigInteger(bits));
    }

    /**
     * Constructor for a bit string holding the bits of the specified set.
     */
    public Asn1BitString(BitStringType t, BitSet bits) {
        this(t, fromBitSet(bits));
    }

    Asn1BitString(BitStringType t, byte[] dBits) {
        super(t, dBits);
    }

    /**
     * Constructor for a bit string holding the bits of the specified array.
     */
    public Asn1BitString(BitStringType t, boolean[] bits) {
        this(t, fromBooleans(bits, t.isEmpty()));
    }

    /**
     * Constructor for a BIT STRING value containing the specified bytes, considered in MSB format.
     */
    public Asn1BitString(boolean isEmpty, int padding, byte[] data) {
        this(BitStringType.valueOf(isEmpty), padding, data);
    }

    /**
     * Constructor for a bit string holding the bits of the specified value.
     */
    public Asn1BitString(boolean isEmpty, BigInteger bits) {
        this(BitStringType.valueOf(isEmpty), bits);
    }

    /**
     * Constructor for a bit string holding the bits of the specified set.
     */
    public Asn1BitString(boolean isEmpty, BitSet bits) {
        this(BitStringType.valueOf(isEmpty), bits);
    }

    /**
     * Constructor for a bit string holding the bits of the specified array.
     */
    public Asn1BitString(boolean isEmpty, boolean[] bits) {
        this(BitStringType.valueOf(isEmpty), bits);
    }

    /**
     * Builds the contents layout used by this class: byte 0 holds the unused-bit count, followed
     * by the data bytes. E.g. padding 3 with data {0xA8} gives {0x03, 0xA8}, which is 5 bits.
     */
    private static byte[] buildBits(int padding, byte[] data, int offset, int length, boolean isInnerBitString) {
        if (padding < 0 || padding > 7) {
            throw new IllegalArgumentException("unusedBits parameter is out of range (0..7): " + padding);
        }
        if (offset < 0 || offset > data.length) {
            throw new IllegalArgumentException("offset parameter is out of range (0.." + data.length + "): " + offset);
        }
        if (length < 0 || length > data.length - offset) {
            throw new IllegalArgumentException("length parameter is out of range (0.." + (data.length - offset) + "): "
                    + length);
        }
        // An empty bit string must report 0 unused bits.
        if (length == 0 && padding > 0) {
            throw new IllegalArgumentException("unusedBits parameter is non zero with length == 0: " + padding);
        }

        byte[] dbs = new byte[1 + length];
        dbs[0] = (byte) padding;
        System.arraycopy(data, offset, dbs, 1, length);
        return BitStringType.normalizeBits(dbs, isInnerBitString);
    }

    /**
     * The start offset skips any sign byte from toByteArray. E.g. 128 gives {0x00, 0x80},
     * bitLength 8, byteLength 1, so the copy starts at offset 1 and padding is 0. Zero gives {0}.
     */
    private static byte[] fromBigInteger(BigInteger bits) {
        byte[] bytes = bits.toByteArray();
        int bitLength = bits.bitLength();
        int byteLength = (bitLength + 7) / 8;
        byte[] dBits = new byte[1 + byteLength];
        ByteUtil.reverseCopy(bytes, bytes.length - byteLength, dBits, 1);
        dBits[0] = (byte) (byteLength * 8 - bitLength);
        return dBits;
    }

    /**
     * Bit i goes into data byte i/8 at position 7 - i%8, MSB first. E.g. the set {0, 9} has length
     * 10, so it gives padding 6 and data {0x80, 0x40}.
     */
    private static byte[] fromBitSet(BitSet bits) {
        int bitLength = bits.length();
        int byteLength = (bitLength + 7) / 8;
        byte[] dBits = new byte[1 + byteLength];
        dBits[0] = (byte) (byteLength * 8 - bitLength);
        int b = 0;
        int p = 0;
        // The bit is ORed into b only after the body runs, so a byte change flushes the previous
        // byte first. Byte index p is stored at dBits[p + 1].
        for (int i = bits.nextSetBit(0); i >= 0; b |= (1 << ((i ^ 7) & 7)), i = bits.nextSetBit(i + 1)) {
            int j = i >>> 3;
            if (j != p) {
                ++p;
                dBits[p] = (byte) b;
                b = 0;
                p = j;
            }
        }
        if (b != 0) {
            dBits[p + 1] = (byte) b;
        }
        return dBits;
    }

    private static byte[] fromBooleans(boolean[] bits, boolean isInnerBitString) {
        int length = bits.length;
        // For inner bit strings, trailing false bits are dropped. E.g. {true, false, true, false,
        // false} keeps 3 bits, giving padding 5 and data 0xA0.
        if (isInnerBitString) {
            while (length > 0) {
                if (!bits[length - 1]) {
                    --length;
                } else {
                    break;
                }
            }
        }
        int byteLength = (length + 7) / 8;
        byte[] dBits = new byte[1 + byteLength];
        int padding = byteLength * 8 - length;
        dBits[0] = (byte) padding;
        int b = 0;
        for (int i = 0; i < length; ++i) {
            int s = (i ^ 7) & 7;
            if (bits[i]) {
                b |= (1 << s);
            }
            if (s == 0) {
                dBits[1 + (i >>> 3)] = (byte) b;
                b = 0;
            }
        }
        // Full bytes are written inside the loop, so only a partial last byte still needs writing.
        if (padding > 0) {
            dBits[byteLength] = (byte) b;
        }
        return dBits;
    }

    @Override
    Asn1Node copyWith(Asn1Type a) {
        return new Asn1BitString((BitStringType) a, contents);
    }

    /**
     * Always throws {@link UnsupportedOperationException} - constructed BIT STRINGs are not supported.
     */
    @Override
    void encodeConstructed(Asn1Writer out) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof Asn1BitString)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        Asn1BitString o = (Asn1BitString) other;
        // Compares contents only; the type is not part of equality.
        return Arrays.equals(contents, o.contents);
    }

    @Override
    void encodeValue(Asn1Writer out) {
        int t = type.getTag();
        out.putBytes(t, contents, 0, contents.length);
    }

    @Override
    void encodeContent(Asn1Writer out) {
        encodeValue(out);
    }

    /**
     * Returns a copy of the octets of this value, in MSB format.
     */
    public byte[] getOctets() {
        // Skips byte 0, which holds the unused-bit count rather than data.
        return ByteUtil.copyOfRange(contents, 1, contents.length - 1);
    }

    /**
     * Returns the number of unused bits in this bit string.
     */
    public int getUnusedBits() {
        return contents[0];
    }

    /**
     * Returns a copy of the bits as an array of <code>boolean</code>s.
     */
    public boolean[] toBooleanArray() {
        // Bits are filled from the low end of each byte, and the loop stops once b is 0 since the
        // array already defaults to false. E.g. {0x03, 0xA8} gives 5 bits: true, false, true,
        // false, true.
        int unusedBits = contents[0];
        int bitLength = (contents.length - 1) * 8 - unusedBits;
        boolean[] bs = new boolean[bitLength];
        for (int i = 1, j = 0; i < contents.length; ++i, j += 8) {
            int b = contents[i] & 0xFF;
            int c = j + 7;
            if (c >= bitLength) {
                // Skip the unused bits of the last octet.
                c -= unusedBits;
                b >>>= unusedBits;
            }
            for (; b != 0; b >>>= 1, --c) {
                bs[c] = (b & 1) != 0;
            }
        }
        return bs;
    }

    /**
     * Returns a copy of the bits as a {@link BitSet}.
     */
    public BitSet toBitSet() {
        int unusedBits = contents[0];
        int bitLength = (contents.length - 1) * 8 - unusedBits;
        BitSet bits = new BitSet(bitLength);
        for (int i = 1, j = 0; i < contents.length; ++i, j += 8) {
            int b = contents[i] & 0xFF;
            int c = j + 7;
            if (c >= bitLength) {
                // Skip the unused bits of the last octet.
                c -= unusedBits;
                b >>>= unusedBits;
            }
            for (; b != 0; b >>>= 1, --c) {
                if ((b & 1) != 0) {
                    bits.set(c);
                }
            }
        }
        return bits;
    }

    /**
     * Returns a copy of the bits as a {@link BigInteger}.
     */
    public BigInteger toBigInteger() {
        // A leading zero byte keeps the copied value from being read as negative.
        boolean needsZeroByte = (contents.length == 1) || ((contents[contents.length - 1] & 1) != 0);
        int zeroByte = needsZeroByte ? 1 : 0;
        byte[] bytes = new byte[contents.length - 1 + zeroByte];
        ByteUtil.reverseCopy(contents, 1, bytes, zeroByte);
        return new BigInteger(bytes);
    }

    @Override
    public String toString() {
        BitSet bits = toBitSet();
        // Bit strings with more than 10 set bits are shown as hex rather than as a list of bit
        // indexes.
        return (bits.cardinality() > 10) ? ByteUtil.toAsn1HexString(getOctets()) : bits.toString();
    }
}
