/*
 * Splits algorithm strings into parts and parses dash-separated integer parameters. parseIntParams
 * wraps parseIntList and turns its DeviceTypeException into JSAFE_InvalidParameterException for
 * callers.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.JSAFE_InvalidParameterException;

import java.util.StringTokenizer;

public class AlgNameParser {
  public AlgNameParser() {
  }

  public static String[] splitAlgorithm(String algName) {
    return splitBy(algName, "/");
  }

  /**
   * delimiter is a regular expression for String.split, so metacharacters would need escaping, and
   * trailing empty parts are dropped.
   */
  public static String[] splitBy(String algName, String delimiter) {
    return algName.split(delimiter);
  }

  public static int[] parseIntParams(String params) throws JSAFE_InvalidParameterException {
    try {
      return parseIntList(params);
    } catch (DeviceTypeException e) {
      throw new JSAFE_InvalidParameterException(e.getMessage());
    }
  }

  // Skips the leading name token; values with a 0x prefix are read as hex.
  public static int[] parseIntList(String list) {
    StringTokenizer tokenizer = new StringTokenizer(list, "-");
    // There is one slot per token after the first. PKCS5V2PBE-0x10-7 gives {16, 7}, and a name
    // with no dash gives an empty array.
    int[] result = new int[tokenizer.countTokens() - 1];
    tokenizer.nextToken();

    for(int i = 0; i < result.length; ++i) {
      int radix = 10;
      String value = tokenizer.nextToken();
      if (value.startsWith("0x") || value.startsWith("0X")) {
        radix = 16;
        value = value.substring(2, value.length());
      }

      try {
        result[i] = Integer.parseInt(value, radix);
      } catch (NumberFormatException e) {
        // Parse failures leave as DeviceTypeException so parseIntParams can convert them.
        throw new DeviceTypeException(e.getMessage());
      }
    }

    return result;
  }
}
