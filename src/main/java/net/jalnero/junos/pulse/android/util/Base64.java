/*
 * Converts between bytes and the standard Base64 alphabet with '=' padding. decode needs a length
 * that is a multiple of four and sizes its output from that length, less any trailing '='. It
 * returns null on a bad length or character. encode sizes a buffer and writes through encodeMime
 * with an empty newline, so its output is one unbroken line.
 */
package net.jalnero.junos.pulse.android.util;

import java.io.IOException;

/**
 * A set of utilities to encode and decode Base64 data.
 */
public class Base64 {
	public static byte[] decode(String s) {
		try {
			// An empty string passes this check, skips the padding test below and decodes to an
			// empty array.
			if (s.length() % 4 != 0)
				return null;

			// Four characters carry three bytes, so 8 characters give 6; for "TQ==" this starts at
			// 3, and the two '=' below drop it to 1.
			int bytes = decodeSize(s.length());
			if (s.length() >= 4) {
				if (s.charAt(s.length() - 1) == '=') {
					if (bytes > 0)
						--bytes;
				}

				if (s.charAt(s.length() - 2) == '=') {
					if (bytes > 0)
						--bytes;
				}
			}

			byte[] buf = new byte[bytes];
			int j = 0;
			int i = 0;
			while (i != s.length()) {
				byte c0, c1, c2, c3;

				c0 = decodeChar(s.charAt(i++));
				c1 = decodeChar(s.charAt(i++));
				char d = s.charAt(i++);
				if (d == '=') {
					// An '=' in the third slot ends with one byte, built from c0's six bits plus
					// c1's top two. For example, "TQ" gives (19 << 2) | (16 >>> 4) = 77, and the
					// byte cast drops any bits shifted past eight.
					buf[j++] = (byte) ((c0 << 2) | (c1 >>> 4));
					break;
				}
				
				c2 = decodeChar(d);
				d = s.charAt(i++);
				if (d == '=') {
					buf[j++] = (byte) ((c0 << 2) | (c1 >>> 4));
					buf[j++] = (byte) ((c1 << 4) | (c2 >>> 2));
					break;
				}

				c3 = decodeChar(d);
				
				buf[j++] = (byte) ((c0 << 2) | (c1 >>> 4));
				buf[j++] = (byte) ((c1 << 4) | (c2 >>> 2));
				buf[j++] = (byte) ((c2 << 6) | (c3));
			}

			return buf;

		} catch (Exception e) {
			// A character outside the alphabet makes decodeChar throw, and any such failure
			// becomes null here.
			return null;
		}
	}

	
	private static byte decodeChar(char c) throws Exception {
		if ('A' <= c && c <= 'Z')
			return (byte) (c - 'A');
		else if ('a' <= c && c <= 'z')
			return (byte) (c - 'a' + 26);
		else if ('0' <= c && c <= '9')
			return (byte) (c - '0' + 52);
		else if (c == '+')
			return 62;
		else if (c == '/')
			return 63;

		throw new Exception("Invalid Base64 character");
	}

	
	private static int decodeSize(int size) {
		// Rounds up to whole four-character groups, e.g. 5 gives 6, though decode only passes
		// multiples of four.
		return (size + 3) / 4 * 3;
	}

	/**
	 * Encodes a byte array into Base64.
	 * 
	 * @param buf
	 *            a byte array
	 * @return a string of base64-encoded characters
	 */
	public static String encode(byte[] buf) {
		int outputSize = encodeSize(buf.length);
		StringBuffer sb = new StringBuffer(outputSize);

		try {
			encodeMime(sb, buf, "");

		} catch (IOException e) {
			return null;
		}

		return sb.toString();
	}

	/**
	 * Encode base64 data.
	 * 
	 * @param out
	 *            The appendable to which the base64 encoded byte array is
	 *            written.
	 * @param in
	 *            An array containing the data bytes to be encoded.
	 * @param newline
	 *            The newline-sequence inserted after every 76 characters.
	 * @throws IOException
	 *             Thrown if the Appendable thrown an IOException.
	 */
	public static void encodeMime(Appendable out, byte[] in, String newline) throws IOException {
		// linecount tracks characters since the last newline; a newline is written once 76 are
		// reached and more input remains, so none trails the output.
		int linecount = 0;
		int i = 0;

		while (in.length - i >= 3) {
			byte b0 = in[i++];
			byte b1 = in[i++];
			byte b2 = in[i++];

			// The three bytes form 24 bits cut into four 6-bit indices. Masking with 0xff stops
			// negative bytes from sign-extending, so bytes FF 00 00 give 63, 48, 0, 0.
			int i1 = (b0 & 0xff) >>> 2;
			int i2 = ((b0 & 0x03) << 4) | ((b1 & 0xff) >>> 4);
			int i3 = ((b1 & 0x0F) << 2) | ((b2 & 0xff) >>> 6);
			int i4 = b2 & 0x3f;

			out.append(encodeByte(i1));
			out.append(encodeByte(i2));
			out.append(encodeByte(i3));
			out.append(encodeByte(i4));

			linecount += 4;
			if (linecount >= 76 && in.length - i > 0) {
				out.append(newline);
				linecount = 0;
			}

		}

		// One leftover byte yields two characters and "==", and two yield three and "=", so 4
		// input bytes give 8 characters, matching encodeSize.
		if (in.length - i == 1) {
			byte b0 = in[i++];

			int i1 = (b0 & 0xff) >>> 2;
			int i2 = ((b0 & 0x03) << 4);

			out.append(encodeByte(i1));
			out.append(encodeByte(i2));
			out.append("==");

		} else if (in.length - i == 2) {
			byte b0 = in[i++];
			byte b1 = in[i++];

			int i1 = (b0 & 0xff) >>> 2;
			int i2 = ((b0 & 0x03) << 4) | ((b1 & 0xff) >>> 4);
			int i3 = (b1 & 0x0F) << 2;

			out.append(encodeByte(i1));
			out.append(encodeByte(i2));
			out.append(encodeByte(i3));
			out.append('=');
		}
	}

	
	private static int encodeSize(int size) {
		return ((size + 2) / 3) * 4;
	}

	public static String encodeString(String s) {
		return encode(s.getBytes());
	}

	
	private static char encodeByte(int i) {
		if (i < 0 || i > 63)
			return '?';

		if (i < 26)
			return (char) ('A' + i);
		else if (i < 52)
			return (char) ('a' + i - 26);
		else if (i < 62)
			return (char) ('0' + i - 52);
		else {
			if (i == 62)
				return '+';
			else
				return '/';
		}
	}
}
