/*
 * Writes longs big-endian into arrays and compares byte ranges.
 */
package com.rsa.cryptoj.cms;

public class LongByteWriter {

  public static void writeLong(long value, byte[] dst, int offset) {
    // Stores eight bytes starting at dst[offset], highest byte first.
    dst[offset + 7] = (byte) (value);
    dst[offset + 6] = (byte) (value >> 8);
    dst[offset + 5] = (byte) (value >> 16);
    dst[offset + 4] = (byte) (value >> 24);
    dst[offset + 3] = (byte) (value >> 32);
    dst[offset + 2] = (byte) (value >> 40);
    dst[offset + 1] = (byte) (value >> 48);
    dst[offset] = (byte) (value >> 56);
  }

  public static boolean regionMatches(byte[] a1, int a1Offset, int a1Len, byte[] a2, int a2Offset,
      int a2Len) {
    // Ranges of different lengths never match; equal lengths are compared byte by byte, and two
    // zero-length ranges match.
    if (a1Len != a2Len) {
      return false;
    }
    for (int i = 0; i < a1Len; i++) {
      if (a1[i + a1Offset] != a2[i + a2Offset]) {
        return false;
      }
    }
    return true;
  }
}
