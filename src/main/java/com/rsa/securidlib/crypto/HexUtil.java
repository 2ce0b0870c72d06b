package com.rsa.securidlib.crypto;

/**
 * Nibble and hex-digit helpers for the token code algorithms. Nibble 0 is the high half of byte 0.
 */
final class HexUtil {
    private HexUtil() {
    }

    /**
     * Only the low 8 bits of value are written, into len bytes starting at off.
     */
    static void fillBytes(byte[] buf, int off, int value, int len) {
        for (int i = 0; i < len; i++) {
            buf[off + i] = (byte) value;
        }
    }

    static int getNibble(byte[] buf, int index) {
        int b = buf[index / 2] & 0xFF;
        // Example: for byte 0xA7, nibble 0 is 0xA and nibble 1 is 0x7.
        return (index % 2 == 0) ? (b >>> 4) : (b & 0x0F);
    }

    static void setNibble(byte[] buf, int index, int value) {
        int b = buf[index / 2] & 0xFF;
        if (index % 2 == 0) {
            b = (b & 0x0F) | ((value & 0x0F) << 4);
        } else {
            b = (b & 0xF0) | (value & 0x0F);
        }
        buf[index / 2] = (byte) b;
    }

    /** The nibbles from nibbleOffset on, as a string of count hex digits, e.g. BCD bytes to decimal digits. */
    static String toHexString(byte[] buf, int nibbleOffset, int count) {
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            // forDigit yields lowercase letters for 10 to 15.
            sb.append(Character.forDigit(getNibble(buf, nibbleOffset + i), 16));
        }
        return sb.toString();
    }

    /**
     * Packs the hex digits of s into byteCount bytes; with rightAligned 1 the last digits are kept and
     * the rest is padded in front, otherwise the first digits are kept and the rest is padded behind.
     */
    static byte[] hexToBytes(String s, int byteCount, int rightAligned) {
        return hexToBytesPadded(s, byteCount, rightAligned, 0);
    }

    static byte[] hexToBytesPadded(String s, int byteCount, int rightAligned, int padNibble) {
        byte[] out = new byte[byteCount];
        int nibbles = byteCount * 2;
        // Digits beyond byteCount*2 nibbles are dropped. Example: "123" into 2 bytes gives 0x0123
        // right aligned and 0x1230 otherwise.
        int len = Math.min(s.length(), nibbles);
        int start = (rightAligned == 1) ? nibbles - len : 0;
        String digits = (rightAligned == 1) ? s.substring(s.length() - len) : s.substring(0, len);
        for (int i = 0; i < nibbles; i++) {
            int v = padNibble;
            if (i >= start && i < start + len) {
                // A non-hex character gives -1 here, which setNibble stores as 0xF.
                v = Character.digit(digits.charAt(i - start), 16);
            }
            setNibble(out, i, v);
        }
        return out;
    }
}
