/*
 * Reads a resource of byte arrays once, at class load, and keeps them as static DH parameter
 * parts. When a KeyBuilder asks for a key length of 512, 1024 or 2048, it receives the matching
 * set.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.KeyBuilder;

/**
 * Fixed DH parameter sets loaded from FixedDHParams.bin.
 */

public class FixedDHParamSets {

  /**
   * Entries are taken by position, so the resource must hold at least eleven arrays in this order.
   * A shorter resource makes class initialization fail with an index error.
   */
  private static final byte[][] FIXED_DH_PARAM_DATA = ResourceData.readArrays("FixedDHParams.bin");

  private static final byte[] P_1024 = FIXED_DH_PARAM_DATA[0];

  private static final byte[] G_1024 = FIXED_DH_PARAM_DATA[1];

  private static final int Q_1024_LEN = ByteUtils
      .toInt(FIXED_DH_PARAM_DATA[2]);

  private static final byte[] P_2048 = FIXED_DH_PARAM_DATA[3];

  private static final byte[] G_2048 = FIXED_DH_PARAM_DATA[4];

  private static final byte[] Q_2048 = FIXED_DH_PARAM_DATA[5];

  private static final int Q_2048_LEN = ByteUtils
      .toInt(FIXED_DH_PARAM_DATA[6]);

  private static final byte[] P_512 = FIXED_DH_PARAM_DATA[7];

  private static final byte[] G_512 = FIXED_DH_PARAM_DATA[8];

  private static final byte[] Q_512 = FIXED_DH_PARAM_DATA[9];

  private static final int Q_512_LEN = ByteUtils
      .toInt(FIXED_DH_PARAM_DATA[10]);

  public static final DHParams getDHParams(KeyBuilder KB, int keyLength) {
    // pick appropriate parameters at creation time
    switch (keyLength) {
      case 512: {
        return KB.newDHParams(G_512, Q_512, null, Q_512_LEN);
      }
      case 1024: {
        return KB.newDHParams(P_1024, G_1024, P_2048, Q_1024_LEN);
      }
      case 2048: {
        return KB.newDHParams(G_2048, Q_2048, P_512, Q_2048_LEN);
      }
      // Any other length, including 0 or negative values, yields null rather than an exception, so
      // callers must check the result.
      default:
        return null;
    }
  }
}
