/*
 * Renders a byte range as a hex dump of 16 bytes per line. Each line starts with a four-digit hex
 * offset and ends with the line's printable characters in brackets. toString runs formatDump,
 * which walks whole lines and appends to output, while asciiBuffer collects the current line's
 * characters.
 */
package com.rsa.cryptoj.cms;

public final class KeyIdentifierFormatter {

    private static final int BYTES_PER_LINE = 16;

    private final int offset;

    private final int length;

    private final byte[] data;

    private int position;

    private StringBuffer output;

    private StringBuffer asciiBuffer;

    public KeyIdentifierFormatter(byte[] data) {
        this(data, 0, data.length);
    }

    public KeyIdentifierFormatter(byte[] data, int offset) {
        // The range runs from offset to the end of data.
        this(data, offset, data.length - offset);
    }

    private KeyIdentifierFormatter(byte[] data, int offset, int length) {
        asciiBuffer = new StringBuffer("                ");
        output = new StringBuffer();
        this.offset = offset;
        this.length = length;
        this.data = data;
    }

    private String formatHex(int num, int minDigits) {

        // Keep only the low minDigits hex digits.

        num = (num & ((1 << minDigits * 4) - 1));

        String str = Integer.toHexString(num);

        if (str.length() < minDigits) {
            StringBuffer buf = new StringBuffer(str);
            for (int i = 0; i < minDigits - str.length(); i++) {
                buf.insert(0, '0');
            }
            str = buf.toString();
        }

        return str;
    }

    private void formatDump() {
        // Start and end are aligned to line boundaries: offset 5 with length 3 walks positions 0
        // to 15, leaving 0–4 and 8–15 blank.
        position = offset - offset % BYTES_PER_LINE;
        int toPosition = offset + length;
        int mod = toPosition % BYTES_PER_LINE;
        if (mod != 0) {
            toPosition += (BYTES_PER_LINE - mod);
        }

        while (position < toPosition) {
            if (position % BYTES_PER_LINE == 0) {
                appendOffset();
            }

            if (position >= offset && position < offset + length) {
                appendByte();
            } else {
                // Three spaces keep the columns aligned for bytes outside the range.
                output.append("   ");
            }

            if ((position + 1) % BYTES_PER_LINE == 0) {
                appendAsciiLine();
            }

            position++;
        }
    }

    private void appendOffset() {
        int base = position - position % BYTES_PER_LINE;
        output.append("  ").append(formatHex(base, 4)).append(": ");
    }

    private void appendByte() {
        output.append(formatHex(data[position], 2)).append(" ");

        // Only values 32 through 126 are shown as characters; all others appear as a dot.
        if (data[position] >= 32 && data[position] < 0x7F) {
            asciiBuffer.setCharAt(position % BYTES_PER_LINE, (char) data[position]);
        } else {
            asciiBuffer.setCharAt(position % BYTES_PER_LINE, '.');
        }
    }

    private void appendAsciiLine() {
        output.append("[").append(asciiBuffer).append("]\n");
        for (int i = 0; i < BYTES_PER_LINE; i++) {
            // Clears the line so that blank positions on the next line show as spaces.
            asciiBuffer.setCharAt(i, ' ');
        }
    }

    @Override
    public String toString() {
        formatDump();
        return output.toString();
    }

}
