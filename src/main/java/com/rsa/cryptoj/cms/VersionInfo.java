package com.rsa.cryptoj.cms;

/**
 * This class contains version info used by CryptoJ.
 */
public final class VersionInfo
{
  /**
   * Constants only, so the class is never instantiated.
   */
  private VersionInfo() {}

  // CryptoJ version info.
  static final String VERSION_STRING = "6.2.1";
  /**
   * This is the numeric form of VERSION_STRING and should be updated together with it.
   */
  static final double VERSION_NUMBER = 6.2100;
  static final String BUILD_DATE     = "20151210";
  static final String BUILD_TIME     = "1450"; // 24-hr frmt
}
