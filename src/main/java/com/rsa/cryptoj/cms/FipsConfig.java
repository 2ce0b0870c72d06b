package com.rsa.cryptoj.cms;

import com.rsa.crypto.ModuleConfig;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Provides a single location for centralized access to configuration data 
 * and module information related to FIPS140.  Centralizes the loading and
 * initialization of the underlying module.
 */
public final class FipsConfig {

  /** Error message for failure to initialize valid CryptoJ FIPS140 context. */
  public static final String INVALID_AUTH_MODE_MSG = "Invalid FIPS140 authentication mode for requested operation.";
  private static final String MODULE_LOAD_ERROR_MSG = "Problem Loading Module.";
  private static final String ANDROID_LOADER_ERROR_MSG = "Problem loading AndroidFips140Loader.";
  private static final String NCM_LIBRARY = "ncm";
  private static final String NCM_FIPS_LIBRARY = "ncm_fips140";
  private static final String CONNECT_TIMEOUT_PROPERTY = "com.rsa.cryptoj.connect.timeout";

  /**
   * -1 means not yet read. Once read, the timeout stays 0 or greater.
   */
  private static int connectTimeout = -1;
  private static Class<?> moduleClass;

  public static boolean isPkcs12OutputMac() {
    return SecurityProperties.isPkcs12OutputMac();
  }

  public static boolean isNameConstraintEnabled() {
    return SecurityProperties.isNameConstraintEnabled();
  }

  public static boolean isStrictCertEncoding() {
    return SecurityProperties.isStrictCertEncoding();
  }
  
  /**
   * Get the connect timeout value, if present or default value.
   *   
   * @return the timeout, 0 when unset, invalid or negative.
   */
  public static int getConnectTimeout() {
    // Parses lazily and caches the result. A missing, unparsable or negative value becomes 0, so
    // "abc" and "-5" both give 0. There is no locking, so racing threads may each parse the value,
    // but they reach the same result.
    if (connectTimeout == -1) {
      String timeout = getSecurityProperty(CONNECT_TIMEOUT_PROPERTY);
      if (timeout != null) {
        try {
          connectTimeout = Integer.parseInt(timeout);
          if (connectTimeout < 0) {
            connectTimeout = 0;
          }
        } catch (Exception ex) {
          connectTimeout = 0;
        }
      } else {
        connectTimeout = 0;
      }
    }
    return connectTimeout;
  }

  /**
   * FIPS version value.
   */
  private static final double FIPS_VERSION = 6.2;

  /**
   * Expected version of the JCM module.
   */
  private static final double MODULE_VERSION = 6.2;

  /** Implies using Android. */
  private static final boolean isAndroid = isAndroidPresent();

  /** Implies running in Webstart/JNLP mode. */
  private static final boolean isJnlp = isJnlpPresent();

  /** Class loader used to load the JCM module loader. */
  private static ClassLoader classLoader;

  /** Location of the JCM jar file. */
  private static final File jarFile;

  /** JCM module configuration, supplies information about the FIPS140 module. */
  private static ModuleConfig moduleConfig;

  /** Whether the loaded module is FIPS140 compliant. */
  private static final boolean fips140Compliant;

  /** Native library loaded successfully. */
  private static final boolean nativeLoaded;

  static {

    // work out jar file if not running in Android, otherwise it will come
    // from the android loader
    File jarFileLocal;
    // On Android, the class loader and jar come from the Android loader, but only when it is
    // present and reports isLoaded. Otherwise there is no jar file at all.
    if (isAndroid) {
      Class<?> loaderClazz = findAndroidLoader0();
      if (loaderClazz != null && (Boolean) invokeStaticLoaderMethod(loaderClazz, "isLoaded")) {
        classLoader = (ClassLoader) invokeStaticLoaderMethod(loaderClazz, "getClassLoader");
        jarFileLocal = (File) invokeStaticLoaderMethod(loaderClazz, "getJarFile");
      } else {
        classLoader = FipsConfig.class.getClassLoader();
        jarFileLocal = null;
      }
    } else {
      classLoader = FipsConfig.class.getClassLoader();
      // Off Android, the jar must be found. Otherwise ModuleJarLocator throws, and class init
      // fails.
      jarFileLocal = ModuleJarLocator.locateJarFile();
    }
    jarFile = jarFileLocal;

    // load module configuration class
    moduleConfig = loadModuleConfig();
    // fips140Compliant must be set before the library load just below, because it picks between
    // the ncm and ncm_fips140 libraries.
    fips140Compliant = moduleConfig.isFIPS140Compliant();

    // load native library if we have it
    nativeLoaded = loadNativeLibrary();

    // save default entropy source
    moduleConfig.setEntropySource(EntropySourceFactory.getDefault());
  }

  /**
   * Load the NCM native library.
   */
  private static boolean loadNativeLibrary() {
    // Any Throwable, including UnsatisfiedLinkError, counts only as "not loaded". Native paths
    // then throw ModuleException later.
    boolean loadResult = false;
    String libName = fips140Compliant ? NCM_FIPS_LIBRARY : NCM_LIBRARY;
    try {
      System.loadLibrary(libName);
      loadResult = true;
    } catch (Throwable t) {
      // ignore
    }
    return loadResult;
  }

  /**
   * Find the Android loader class reflectively, or null if it isn't on the classpath.
   */
  private static Class<?> findAndroidLoader0() {
    try {
      return Class.forName("com.rsa.jsafe.android.AndroidFips140Loader");
    } catch (ClassNotFoundException ex) {
      // ignore
    }
    return null;
  }

  /**
   * Find the JCM module loader class, failing if the JCM jar is missing.
   */
  private static Class<?> findModuleLoaderClass() {
    try {
      // Uses the class loader chosen in the static block. A missing class is a fatal Error, not a
      // checked failure.
      return Class.forName("com.rsa.crypto.jcm.ModuleLoader", true, classLoader);
    } catch (ClassNotFoundException cnf) {
      throw new Error("Required JCM jar not found.", cnf);
    }
  }

  /**
   * Determine if Android is present on this runtime.
   */
  private static boolean isAndroidPresent() {
    try {
      Class.forName("android.app.Activity");
      return true;
    } catch (ClassNotFoundException ex) {
      // ignore
    }
    return false;
  }

  /**
   * Determine if Java WebStart/JNLP is present.
   */
  private static boolean isJnlpPresent() {
    try {
      Class.forName("javax.jnlp.ServiceManager");
      return true;
    } catch (ClassNotFoundException ex) {
      // ignore
    }
    return false;
  }

  /**
   * Load the Module Configuration data. This is supplied by the JCM and defines the CryptoModule and
   * how it is configured.
   */
  private static ModuleConfig loadModuleConfig() {
    Class<?> clazz = getModuleClass();
    try {
      Method m = clazz.getDeclaredMethod("load");
      ModuleConfig jcmconfig = (ModuleConfig) m.invoke(null);
      // The version must match 6.2 exactly, or loading stops with an Error.
      if (jcmconfig.getVersionDouble() != getModuleVersion()) {
        throw new Error(MODULE_LOAD_ERROR_MSG + " JCM " + jcmconfig.getVersionDouble()
            + " is the wrong version, should be " + getModuleVersion() + ".");
      }

      // This reads fips140Compliant while the static block is still running, before that field is
      // assigned. It therefore sees false, and getSecurityLevel(false) returns 1, so this test
      // cannot fire during class init.
      if (!isFips140Compliant() && getSecurityLevel() == 2) {
        throw new Error("Invalid security level for non-FIPS140 toolkit.");
      }
      return jcmconfig;
    } catch (NoSuchMethodException ns) {
      throw new Error(MODULE_LOAD_ERROR_MSG + "1", ns);
    } catch (IllegalArgumentException ia) {
      throw new Error(MODULE_LOAD_ERROR_MSG + "2", ia);
    } catch (IllegalAccessException ia) {
      throw new Error(MODULE_LOAD_ERROR_MSG + "3", ia);
    } catch (InvocationTargetException ia) {
      throw new Error(MODULE_LOAD_ERROR_MSG + "4", ia);
    }
  }

  /** Module configuration. */
  public static ModuleConfig getModuleConfig() {
    return moduleConfig;
  }

  /**
   * Invoke a static no-argument method of the Android loader class reflectively.
   */
  private static Object invokeStaticLoaderMethod(Class<?> clazz, String methodName) {
    try {
      Method m = clazz.getDeclaredMethod(methodName);
      return m.invoke(null);
    } catch (NoSuchMethodException ns) {
      throw new Error(ANDROID_LOADER_ERROR_MSG, ns);
    } catch (IllegalArgumentException ia) {
      throw new Error(ANDROID_LOADER_ERROR_MSG, ia);
    } catch (IllegalAccessException ia) {
      throw new Error(ANDROID_LOADER_ERROR_MSG, ia);
    } catch (InvocationTargetException ia) {
      throw new Error(ANDROID_LOADER_ERROR_MSG, ia);
    }
  }

  /**
   * Generally the security access for CryptoJ and JSAFE is from the main java.security config file, but
   * if not set there will also check System.properties. This method wraps {@link Security#getProperty(String)}
   * and provides that logic.
   */
  static String getSecurityProperty(String property) {
    return SecurityProperties.getSecurityProperty(property);
  }

  /**
   * Determine if the backend CryptoModule has been successfully loaded.
   */
  public static boolean isModuleLoaded() {
    // The static block assigns moduleConfig and would fail class init if loading failed, so this
    // is true for any caller that can reach it.
    return moduleConfig != null;
  }

  /**
   * Jar file from which the currently loaded JCM jar file was loaded.
   */
  public static File getJarFile() {
    return jarFile;
  }

  /**
   * The JCM ModuleLoader class that loads the CryptoModule.
   */
  public static synchronized Class<?> getModuleClass() {
    // Synchronized so the loader class is looked up at most once.
    if (moduleClass == null) {
      moduleClass = findModuleLoaderClass();
    }
    return moduleClass;
  }

  /**
   * Determine if the provider is operating in an Android system.
   */
  public static boolean isAndroid() {
    return isAndroid;
  }

  /**
   * Is the CryptoModule loaded a FIPS140 compliant CryptoModule.
   */
  public static boolean isFips140Compliant() {
    return fips140Compliant;
  }

  /**
   * Is this application executed under Webstart/JNLP.
   */
  public static boolean isJnlp() {
    return isJnlp;
  }

  /**
   * Config file supplied by {@link Security#getProperty(String)} or {@link System#getProperty(String)}
   */
  public static File getConfigFile() {
    return SecurityProperties.getConfigFile();
  }

  /**
   * Determine the security level at which the application is operating.
   */
  public static int getSecurityLevel() {
    return SecurityProperties.getSecurityLevel(isFips140Compliant());
  }

  /**
   * The initial FIPS140 context mode selected. If not set, the context will be derived from the
   * compliance of the CryptoModule.
   */
  public static int getInitialMode() {
    return SecurityProperties.getInitialMode(fips140Compliant);
  }

  /**
   * Name of the configured event handler.
   */
  public static String getEventHandler() {
    return SecurityProperties.getEventHandler();
  }

  /**
   * Determine if the application should auto-generate a serial number.
   */
  public static boolean isAutogenSerialNum() {
    return SecurityProperties.isAutogenSerialNum();
  }

  /**
   * Name of the configured logger.
   */
  public static String getDefaultRandom() {
    // Despite the name, this returns the logger property.
    return SecurityProperties.getLoggerName();
  }

  /**
   * Has the native library been loaded successfully.
   */
  public static boolean isNativeLoaded() {
    return nativeLoaded;
  }

  /**
   * Utility method to ensure security level is set to 1. If not, throws the {@link SecurityException}.
   */
  public static void requireLevel1() {
    // A security level other than 1 is rejected. An unsupported auth mode throws from
    // getSecurityLevel itself.
    if (getSecurityLevel() != 1) {
      throw new SecurityException(INVALID_AUTH_MODE_MSG);
    }
  }

  /**
   * Utility method to ensure security level is 2, if not, the {@link SecurityException} is thrown.
   */
  public static void requireLevel2() {
    if (getSecurityLevel() != 2) {
      throw new SecurityException(INVALID_AUTH_MODE_MSG);
    }
  }

  /**
   * Determines the DRBG algorithm to be used from the default random name.
   */
  public static String getDefaultRandomAlgorithm() {
    return SecurityProperties.getDefaultRandomAlgorithm();
  }

  public static String getDefaultRandomName() {
    return SecurityProperties.getDefaultRandomName();
  }

  /**
   * Provides the expected version of the module itself.
   */
  public static double getModuleVersion() {
    return MODULE_VERSION;
  }

  /**
   * Provides access to the FIPS version.
   */
  public static double getFipsVersion() {
    return FIPS_VERSION;
  }

  public static String getNativePath() {
    return SecurityProperties.getNativePath();
  }

  public static int getReseedTimeout() {
    return SecurityProperties.getReseedTimeout();
  }

  public static boolean isCspReseedEnabled() {
    return SecurityProperties.isCspReseedEnabled();
  }

  public static boolean isPersonalEnabled() {
    return SecurityProperties.isPersonalEnabled();
  }

  public static boolean isSignCheckEnabled() {
    return SecurityProperties.isSignCheckEnabled();
  }

  public static String getDefaultPbe() {
    return SecurityProperties.getDefaultPbe();
  }

}
