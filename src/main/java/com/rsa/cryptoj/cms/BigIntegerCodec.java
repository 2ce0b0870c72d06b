/*
 * Converts between ints, longs, big integers, hex text, chars and big-endian byte arrays. Every
 * multi-byte conversion puts the most significant byte first. The reading methods build their
 * result by shifting left eight bits per byte.
 */
package com.rsa.cryptoj.cms;

import java.math.BigInteger;

public abstract class BigIntegerCodec {

  public static int bytesToInt(byte[] b, int offset, int length) {
    int rv = 0;
    for (int i = 0; i < length; i++) {
      // Big-endian: bytes {0x01, 0x02} give 258; with more than four bytes, the earliest ones
      // shift out of the int.
      rv = (rv << 8) + (b[i + offset] & 0xFF);
    }
    return rv;
  }

  public static String toHex(byte[] b) {
    if (null == b) {
      return "null";
    }

    StringBuffer rv = new StringBuffer();
    int len = b.length;
    String hex = "";
    int i = 0;
    while (len > 0) {
      // Each byte becomes two lowercase hex digits, so 0x05 appends "05" and -1 appends "ff".
      hex = Integer.toHexString(b[i] & 0xff);
      if (hex.length() == 1) {
        rv.append("0");
      }
      rv.append(hex);
      len--;
      i++;
    }

    return rv.toString();
  }

  /**
   * Fills dst[offset] through dst[offset + 3], highest byte first.
   */
  public static void writeInt(int value, byte[] dst, int offset) {
    dst[offset + 3] = (byte) (value);
    dst[offset + 2] = (byte) (value >> 8);
    dst[offset + 1] = (byte) (value >> 16);
    dst[offset] = (byte) (value >> 24);
  }

  public static void writeLong(long value, byte[] dst, int offset) {
    dst[offset + 7] = (byte) (value);
    dst[offset + 6] = (byte) (value >> 8);
    dst[offset + 5] = (byte) (value >> 16);
    dst[offset + 4] = (byte) (value >> 24);
    dst[offset + 3] = (byte) (value >> 32);
    dst[offset + 2] = (byte) (value >> 40);
    dst[offset + 1] = (byte) (value >> 48);
    dst[offset] = (byte) (value >> 56);
  }

  public static byte[] intToBytes(int n) {
    byte[] b = new byte[Integer.SIZE / Byte.SIZE];
    b[0] = (byte) (n >>> 24);
    b[1] = (byte) ((n >> 16) & 0xFF);
    b[2] = (byte) ((n >> 8) & 0xFF);
    b[3] = (byte) ((n) & 0xFF);
    return b;
  }

  public static byte[] longToBytes(long n) {
    byte[] b = new byte[Long.SIZE / Byte.SIZE];
    b[0] = (byte) (n >>> 56);
    b[1] = (byte) ((n >> 48) & 0xFF);
    b[2] = (byte) ((n >> 40) & 0xFF);
    b[3] = (byte) ((n >> 32) & 0xFF);
    b[4] = (byte) ((n >> 24) & 0xFF);
    b[5] = (byte) ((n >> 16) & 0xFF);
    b[6] = (byte) ((n >> 8) & 0xFF);
    b[7] = (byte) ((n) & 0xFF);
    return b;
  }

  public static byte[] toUnsignedBytes(BigInteger value) {
    if (value == null) {
      return null;
    }
    // toByteArray adds a leading zero sign byte to a positive value whose top bit is set; 255
    // gives {0x00, 0xFF}, which is trimmed to {0xFF}.
    byte[] bytes = value.toByteArray();
    if (bytes[0] != 0) {
      return bytes;
    }
    // Zero encodes as the single byte {0x00}, which is returned unchanged.
    if (bytes.length == 1) {
      return bytes;
    }
    byte[] unsigned = new byte[bytes.length - 1];
    System.arraycopy(bytes, 1, unsigned, 0, unsigned.length);
    return unsigned;
  }

  public static byte[] toFixedBytes(BigInteger value, int fixedLength) {
    byte[] bytes = toUnsignedBytes(value);
    // Fails when the magnitude needs more bytes than fixedLength.
    if (bytes.length > fixedLength) {
      throw new DeviceTypeException("Length Too Small For Fixed Length Octet String.");
    }
    byte[] fixed = new byte[fixedLength];
    // Left-pads with zeros: value 1 with fixedLength 4 gives {0, 0, 0, 1}.
    System.arraycopy(bytes, 0, fixed, fixedLength - bytes.length, bytes.length);
    return fixed;
  }

  public static byte[] charsToBytes(char[] pwd) {
    byte[] rv = new byte[pwd.length];
    for (int i = 0; i < pwd.length; i++) {
      // Keeps only the low eight bits of each char.
      rv[i] = (byte) pwd[i];
    }
    return rv;
  }

  public static int[] hexToInts(String hex) {
    int[] rv = null;
    // Null, empty or odd-length input yields null; "0aff" yields {10, 255}.
    if ((null != hex) && (0 != hex.length()) && (0 == (hex.length() % 2))) {
      rv = new int[hex.length() / 2];
      for (int i = 0; i < rv.length; i++) {
        int z = i * 2;
        rv[i] = Integer.parseInt(hex.substring(z, z + 2), 16);
      }
    }
    return rv;
  }

  public static long bytesToLong(byte[] b, int offset, int length) {
    long rv = 0;
    for (int i = 0; i < length; i++) {
      rv = (rv << 8) + (b[i + offset] & 0xFF);
    }
    return rv;
  }

  public static byte[] intToMinimalBytes(int n) {
    int size = 4;
    int mask = 0xFFFFFF;
    // Picks the fewest bytes for a non-negative n: 0x1234 passes the three-byte and two-byte masks
    // but not the one-byte mask, giving {0x12, 0x34}; 0 gives {0x00}.
    if (n <= mask) {
      size = 3;
      mask = mask >> 8;
      if (n <= mask) {
        size = 2;
        mask = mask >> 8;
        if (n <= mask) {
          size = 1;
        }
      }
    }
    byte[] b = new byte[size];
    for (int i = 0; i < size; i++) {
      b[i] = (byte) (n >>> (size - i - 1) * 8);
    }
    return b;
  }

  public static char[] bytesToChars(byte[] input) {
    char[] output = new char[input.length];
    for (int i = 0; i < input.length; i++) {
      // Masking maps each byte to a char from 0 to 255.
      output[i] = (char) (0xff & input[i]);
    }
    return output;
  }

  public static int bytesToInt(byte[] b) {
    return bytesToInt(b, 0, b.length);
  }

  public static int[] bytesToIntArray(byte[] b, int offset, int length) {
    // Returns null unless length is a multiple of 4; each group of four bytes is read big-endian.
    if ((length % 4) != 0) {
      return null;
    }
    int[] rv = new int[length / 4];
    for (int i = 0; i < rv.length; i++) {
      rv[i] = bytesToInt(b, (i * 4) + offset, 4);
    }
    return rv;
  }

  public static long bytesToLong(byte[] b) {
    return bytesToLong(b, 0, b.length);
  }
}
