/*
 * Static helpers that join algorithm name parts with slashes and test whether one name starts
 * another at a dash boundary.
 */
package com.rsa.cryptoj.cms;

public class AlgMatcher {
  public AlgMatcher() {
  }

  public static String join(String[] parts) {
    StringBuffer buffer = new StringBuffer();

    int i;
    for(i = 0; i < parts.length - 1; ++i) {
      buffer.append(parts[i]);
      buffer.append("/");
    }

    if (i < parts.length) {
      buffer.append(parts[i]);
    }

    return buffer.toString();
  }

  /**
   * For parent AES-CBC, child AES matches but child AE does not.
   */
  public static boolean isSegmentPrefix(String parent, String child) {
    return parent.startsWith(child) && (parent.length() == child.length() || parent.charAt(child.length()) == '-');
  }
}
