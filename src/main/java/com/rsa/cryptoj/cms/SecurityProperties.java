package com.rsa.cryptoj.cms;

import java.io.File;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

public final class SecurityProperties {
  /**
   * 5 minutes in milliseconds: 5 * 60 * 1000 = 300000.
   */
  private static final int DEFAULT_RESEED_TIMEOUT = 5 * 60 * 1000;

  private static final String DEFAULT_PBE = "PBES2";

  private static final String LEVEL_API_ERROR_MSG = "Invalid use of the FIPS140 security level APIs";

  private static final String JCE_INITIAL_MODE_PROPERTY = "com.rsa.cryptoj.jce.fips140initialmode";

  private static final String JSAFE_INITIAL_MODE_PROPERTY = "com.rsa.cryptoj.jsafe.fips140initialmode";

  private static final String INITIAL_MODE_PROPERTY = "com.rsa.cryptoj.fips140initialmode";

  private static final String EVENT_HANDLER_PROPERTY = "com.rsa.cryptoj.eventhandler";

  private static final String LOGGER_PROPERTY = "com.rsa.crypto.logger";

  private static final String AUTH_MODE_PROPERTY = "com.rsa.cryptoj.fips140auth";

  private static final String AUTOGEN_SERIAL_PROPERTY = "com.rsa.cryptoj.autogenserialnum";

  private static final String RESEED_TIMEOUT_PROPERTY = "com.rsa.cryptoj.random.reseedtimeout";

  private static final String DISABLE_CSP_RESEED_PROPERTY = "com.rsa.cryptoj.random.disablecspreseed";

  private static final String DISABLE_PERSONAL_PROPERTY = "com.rsa.cryptoj.random.disablepersonal";

  private static final String DISABLE_SIGN_CHECK_PROPERTY = "com.rsa.cryptoj.signature.rsa.disablesigncheck";

  private static final String DEFAULT_PBE_PROPERTY = "com.rsa.cryptoj.pkcs12.defaultpbe";

  private static final String OUTPUT_MAC_PROPERTY = "com.rsa.cryptoj.pkcs12.outputmac";

  private static final String CONFIG_FILE_PROPERTY = "com.rsa.cryptoj.configfile";

  private static final String STRICT_ENCODING_PROPERTY = "com.rsa.cryptoj.cert.strictencoding";

  private static final String DEFAULT_RANDOM_PROPERTY = "com.rsa.crypto.default.random";

  private static final String NATIVE_PATH_PROPERTY = "com.rsa.cryptoj.native.fips140.path";

  private static final String NAME_CONSTRAINT_PROPERTY = "com.rsa.cryptoj.process.nameconstraint.extn";

  /**
   * Must stay declared before the static block. loadDefaultRandom reads this map, and static
   * initializers run in text order.
   */
  public static final Map<String, String> randomAlgorithms = buildAlgorithmMap();

  /**
   * Requested initial FIPS140 mode.
   */
  public static final String initialMode;

  /**
   * Configured event handler.
   */
  private static final String eventHandler;

  /**
   * Requested FIPS140 authentication level.
   */
  public static final String authMode;

  /**
   * Configured logger name.
   */
  private static final String logger;

  /**
   * Configuration file path.
   */
  public static final String configFile;

  /** Default random algorithm. */
  public static final String defaultRandom;

  /**
   * Native FIPS140 library path.
   */
  private static final String nativePath;

  /**
   * Whether serial numbers should be auto-generated, default is false.
   */
  private static final boolean autoGenSerialNum;

  /** DRBG reseed timeout. */
  private static final int reseedTimeout;

  /** DRBG CSP reseed enabled. */
  private static final boolean cspReseedEnabled;

  /** DRBG personal parameter enabled. */
  private static final boolean personalEnabled;

  /** RSA signature verify check enabled. */
  private static final boolean signCheckEnabled;

  /** Default PBE for PKCS12. */
  private static final String defaultPbe;

  /** Output MAC to PFX. */
  private static final boolean pkcs12OutputMac;

  /** Process name constraint extension. */
  private static final boolean nameConstraintEnabled;

  /** Strict encoding of certificates. */
  private static final boolean strictCertEncoding;

  static {
    // Reads the three named properties from Security only, where a conflict throws. If none is
    // set, it falls back to the first name in the System properties.
    initialMode = getMergedProperty(INITIAL_MODE_PROPERTY,
                                    JSAFE_INITIAL_MODE_PROPERTY,
                                    JCE_INITIAL_MODE_PROPERTY,
                                    "fips140initialmode");
    eventHandler = getSecurityProperty(EVENT_HANDLER_PROPERTY);
    authMode = getSecurityProperty(AUTH_MODE_PROPERTY);
    configFile = getSecurityProperty(CONFIG_FILE_PROPERTY);

    defaultRandom = loadDefaultRandom();

    logger = getSecurityProperty(LOGGER_PROPERTY);

    nativePath = getSecurityProperty(NATIVE_PATH_PROPERTY);

    // parseBoolean(null) is false, so a missing property leaves this off.
    autoGenSerialNum = Boolean.parseBoolean(getSecurityProperty(AUTOGEN_SERIAL_PROPERTY));

    reseedTimeout = getIntProperty(RESEED_TIMEOUT_PROPERTY, DEFAULT_RESEED_TIMEOUT);

    // set to true if NOT set to 'true'
    cspReseedEnabled = !Boolean.parseBoolean(getSecurityProperty(DISABLE_CSP_RESEED_PROPERTY));

    // equals opposite of disablePersonal
    personalEnabled = !Boolean.parseBoolean(getSecurityProperty(DISABLE_PERSONAL_PROPERTY));

    // equals opposite of disableSigCheck
    signCheckEnabled = !Boolean.parseBoolean(getSecurityProperty(DISABLE_SIGN_CHECK_PROPERTY));

    defaultPbe = getPropertyOrDefault(DEFAULT_PBE_PROPERTY, DEFAULT_PBE);

    // These flags default to "true". Any value other than "true", ignoring case, turns them off.
    pkcs12OutputMac = Boolean.parseBoolean(getPropertyOrDefault(OUTPUT_MAC_PROPERTY, "true"));

    nameConstraintEnabled = Boolean.parseBoolean(getPropertyOrDefault(NAME_CONSTRAINT_PROPERTY, "true"));

    strictCertEncoding = Boolean.parseBoolean(getPropertyOrDefault(STRICT_ENCODING_PROPERTY, "true"));

  }

  /**
   * Read an integer property, returning the default value when it is absent or not a number.
   */
  static int getIntProperty(String propertyName, int defaultValue) {
    String propValue = getSecurityProperty(propertyName);
    if (propValue == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(propValue);
    } catch (NumberFormatException nfe) {
      // ignore
    }
    return defaultValue;
  }

  /**
   * Determine the security level from the properties and module config.
   */
  public static int getSecurityLevel(boolean isFips140Compliant) {
    // Applies only to a compliant module. A missing value or LEVEL1 gives 1 and LEVEL2 gives 2,
    // ignoring case. Any other value throws.
    if (isFips140Compliant) {
      if (authMode == null) {
        return 1; // default
      } else if (authMode.equalsIgnoreCase("LEVEL1")) {
        return 1;
      } else if (authMode.equalsIgnoreCase("LEVEL2")) {
        return 2;
      } else {
        throw new SecurityException("Unsupported FIPS140 authentication mode: " + authMode);
      }
    }
    // non-compliant mode ignores auth mode setting
    return 1;
  }

  /**
   * Get the module configuration file
   */
  static File getConfigFile() {
    // Both an unset path and an empty path throw.
    if (configFile == null || configFile.length() == 0) {
      throw new DeviceTypeException(LEVEL_API_ERROR_MSG);
    } else {
      return new File(configFile);
    }
  }

  /**
   * Take a property first from {@link Security#getProperty(String)} and then from
   * {@link System#getProperty(String)}, in that order of search.
   * 
   * @param propertyName
   * @return the value of the first security property defined.
   */
  static String getSecurityProperty(String propertyName) {
    // try java.security file first
    String val = Security.getProperty(propertyName);
    // The Security property wins over the System property with the same name.
    if (val != null) {
      return val;
    }

    // try system property instead, if it is set
    val = System.getProperty(propertyName);
    if (val != null) {
      return val;
    }

    return null;
  }

  static String getPropertyOrDefault(String propertyName, String defaultValue) {
    String val = getSecurityProperty(propertyName);
    if (val == null) {
      val = defaultValue;
    }
    return val;
  }

  static String getMergedProperty(String propertyName1, String propertyName2, String propertyName3,
      String property) {
    String result = resolveConflictingProperty(propertyName1, propertyName2, propertyName3, property);
    if (result != null) {
      return result;
    }
    // The System property is consulted only for the first name. The other two are read from
    // Security alone.
    return System.getProperty(propertyName1);
  }

  // modes: 0 FIPS140, 1 non-FIPS140, 2 FIPS140 SSL
  static int getInitialMode(boolean isFipsCompliant) {
    // Matching ignores case. The ECC variants map to the same mode as their plain forms, and null
    // or unknown values fall through to the compliance default.
    if ("FIPS140_MODE".equalsIgnoreCase(initialMode) || "FIPS140_ECC_MODE".equalsIgnoreCase(initialMode)) {
      return 0;
    }
    if ("NON_FIPS140_MODE".equalsIgnoreCase(initialMode)) {
      return 1;
    }
    if ("FIPS140_SSL_MODE".equalsIgnoreCase(initialMode)
        || "FIPS140_SSL_ECC_MODE".equalsIgnoreCase(initialMode)) {
      return 2;
    }

    // set based on compliance
    return isFipsCompliant ? 0 : 1;
  }

  static String getEventHandler() {
    return eventHandler;
  }

  /**
   * Reads three alternative security properties. If more than one of them is set and the values differ, it is
   * considered a conflict and a security exception is thrown. Otherwise the value that is set is returned, or
   * null if none is set.
   * 
   * @param firstProperty
   * @param secondProperty
   * @param thirdProperty
   * @param description
   */
  private static String resolveConflictingProperty(String firstProperty, String secondProperty,
      String thirdProperty, String description) {
    String firstProp = Security.getProperty(firstProperty);
    String secondProp = Security.getProperty(secondProperty);
    String thirdProp = Security.getProperty(thirdProperty);

    // Unset values are ignored. Every value that is set must be equal to the others, or the call
    // throws. For example, "A", null, "A" returns "A", while "A", "B", null throws.
    if (firstProp == null) {
      if (secondProp == null) {
        return thirdProp;
      } else if (thirdProp == null) {
        return secondProp;
      } else if (secondProp.equals(thirdProp)) {
        return thirdProp;
      } // else fall through to exception
    } else if (secondProp == null) {
      if (thirdProp == null) {
        return firstProp;
      } else if (firstProp.equals(thirdProp)) {
        return thirdProp;
      } // else fall through to exception
    } else {
      boolean aaAreTheSame = firstProp.equals(secondProp);
      if (thirdProp == null) {
        if (aaAreTheSame) {
          return firstProp;
        }
      } else if (aaAreTheSame) {
        if (firstProp.equals(thirdProp)) {
          return thirdProp;
        } // else fall through to exception
      }
    }

    // otherwise
    throw new SecurityException("Conflicting " + description + " security properties are set.");
  }

  /**
   * Whether the name is missing or not a known random algorithm name.
   */
  private static boolean isUnknownRandom(String name) {
    return name == null || !randomAlgorithms.containsKey(name);
  }

  static boolean isAutogenSerialNum() {
    return autoGenSerialNum;
  }

  static String getLoggerName() {
    return logger;
  }

  static String getDefaultRandomAlgorithm() {
    return randomAlgorithms.get(defaultRandom);
  }

  static String getDefaultRandomName() {
    return defaultRandom;
  }

  static String getNativePath() {
    return nativePath;
  }

  static int getReseedTimeout() {
    return reseedTimeout;
  }

  static boolean isCspReseedEnabled() {
    return cspReseedEnabled;
  }

  static boolean isPersonalEnabled() {
    return personalEnabled;
  }

  static boolean isSignCheckEnabled() {
    return signCheckEnabled;
  }

  static String getDefaultPbe() {
    return defaultPbe;
  }

  static boolean isPkcs12OutputMac() {
    return pkcs12OutputMac;
  }

  static boolean isNameConstraintEnabled() {
    return nameConstraintEnabled;
  }

  static boolean isStrictCertEncoding() {
    return strictCertEncoding;
  }

  /**
   * A missing or unknown name falls back to CTRDRBG128, so getDefaultRandomAlgorithm never sees an
   * unknown key.
   */
  private static String loadDefaultRandom() {
    String result = getSecurityProperty(DEFAULT_RANDOM_PROPERTY);
    if (isUnknownRandom(result)) {
      result = "CTRDRBG128";
    }
    return result;
  }

  /**
   * Maps random algorithm names to their DRBG specifications.
   */
  private static Map<String, String> buildAlgorithmMap() {
    Map<String, String> algorithms = new HashMap<String, String>();

    algorithms.put("HMACDRBG256", "HMACDRBG/256/SHA256");

    // The names without a size are aliases for the 128 variants, and FIPS186PRNG is an alias for
    // FIPS186Random. Keys are case sensitive.
    algorithms.put("HMACDRBG", "HMACDRBG/128/SHA1");
    algorithms.put("HMACDRBG128", "HMACDRBG/128/SHA1");

    algorithms.put("HMACDRBG192", "HMACDRBG/192/SHA224");

    algorithms.put("HASHDRBG256", "HASHDRBG/256/SHA256");

    algorithms.put("HASHDRBG", "HASHDRBG/128/SHA1");
    algorithms.put("HASHDRBG128", "HASHDRBG/128/SHA1");

    algorithms.put("HASHDRBG192", "HASHDRBG/192/SHA224");

    algorithms.put("CTRDRBG256", "CTRDRBG/256");

    algorithms.put("CTRDRBG", "CTRDRBG/128");
    algorithms.put("CTRDRBG128", "CTRDRBG/128");

    algorithms.put("CTRDRBG192", "CTRDRBG/192");

    algorithms.put("FIPS186Random", "FIPS186Random");
    algorithms.put("FIPS186PRNG", "FIPS186Random");

    return algorithms;
  }
}
