/*
 * Hands out crypto modules wrapped as MonitoredCryptoModule, each paired with a FipsStateTracker
 * chosen by FIPS140 mode. getModuleFor is the hub. Java modules, and native modules outside level
 * 2, are built once for all modes and served from a shared cache keyed by mode name plus "/Java"
 * or "/Native". Level-2 native requests and other device types get a fresh module on every call.
 * The other public methods either route into getModuleFor or load an external module through the
 * native configuration.
 */
package com.rsa.cryptoj.cms;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.FIPS140Context;
import com.rsa.crypto.ModuleConfig;
import com.rsa.crypto.ncm.NativeModuleConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFactory {
  /**
   * Filled only by the two init methods, which run under the class lock. Keys look like
   * modeName(i) + "/Java" or modeName(i) + "/Native".
   */
  private static Map<String, MonitoredCryptoModule> moduleCache = new HashMap<String, MonitoredCryptoModule>();
  private static final String NATIVE_UNAVAILABLE_MSG = "Native library not available";
  /**
   * Set once the matching init method has run. After that the cache is never rebuilt, even when a
   * later caller passes a different context.
   */
  private static boolean javaInitialized;
  private static boolean nativeInitialized;
  
  public static CryptoModule wrapForDeviceType(CryptoModule module, DeviceType devType) {
    // Compares by the enum's string form, so a module whose getDeviceType text matches is returned
    // as is. Otherwise the module must be a MonitoredCryptoModule, or the cast fails.
    if (devType.toString().equals(module.getDeviceType())) {
      return module;
    }
    MonitoredCryptoModule moncm = (MonitoredCryptoModule) module;
    return getModuleFor(moncm.getFipsContext(), devType);
  }

  public static CryptoModule getDefaultModule(FipsContextState secContext) {
    DeviceType ourDevice = FipsConfig.isNativeLoaded() ? DeviceType.NATIVE : DeviceType.JAVA;
    return (CryptoModule) getModuleFor(secContext, ourDevice);
  }

  public static CryptoModule getFirstAvailableModule(FipsContextState secContext,
                                                         List<DeviceType> devList) {
    // Devices are tried in list order, and only a ModuleException moves on to the next one. A
    // SecurityException from getModuleFor propagates at once, and an empty list goes straight to
    // the final throw.
    for (DeviceType devType : devList) {
      try {
        return (CryptoModule) getModuleFor(secContext, devType);
      } catch (ModuleException ex) {
        // try next one
      } 
    }
    throw new ModuleException("No devices available.");
  }
  
  // mode 1 is the non-FIPS140 mode, mode 2 the FIPS140 SSL mode
  private static FipsStateTracker createEngine(int mode, DeviceType devType) {
    FipsStateTracker st;
    if (mode == 1) {
      st = NullCryptoDevice.INSTANCE;
    } else if (mode == 2) {
      st = new DeviceStateTracker.SslModeTracker(devType);
    } else {
      st = new DeviceStateTracker(devType);
    }
    return st;
  }

  public static MonitoredCryptoModule loadModule(int mode, 
                                                 String moduleId, 
                                                 String moduleDescription,
                                                 char[] init) {
    NativeModuleConfig providers = (NativeModuleConfig) FipsProviders.getNativeConfig();
    CryptoModule module = (CryptoModule) providers.loadModule(mode, 
                                                     moduleId, 
                                                     moduleDescription, 
                                                     init);
    return new MonitoredCryptoModule(module, createEngine(mode, DeviceType.EXTERNAL));
  }
  
  public static MonitoredCryptoModule getModuleFor(FipsContextState secContext, 
                                                 DeviceType devType) {
    MonitoredCryptoModule module = null;
    // At level 2, a context with role 10 is refused before any cache lookup or module creation.
    if (FipsConfig.getSecurityLevel() == 2 && secContext.getRole() == 10)
      throw new SecurityException("For FIPS140 Security Level 2 context must be in user role.");
    
    if (devType == DeviceType.JAVA) {
      initJavaModules(secContext);
      module = (MonitoredCryptoModule) moduleCache.get(secContext.getModeName() + "/Java");
    } else if (devType == DeviceType.NATIVE) {
      if (!FipsConfig.isNativeLoaded())
        throw new ModuleException(NATIVE_UNAVAILABLE_MSG);  
  
      // At FIPS140 level 2 the cache is skipped, and a new module is built from this caller's
      // secondary context on every call.
      if (FipsConfig.isFips140Compliant() && FipsConfig.getSecurityLevel() == 2) {
        ModuleConfig moduleProvider = FipsProviders.getModuleConfig(DeviceType.NATIVE);
        CryptoModule cryptoModule = moduleProvider.newCryptoModule(secContext.getSecondaryContext());
        return new MonitoredCryptoModule(cryptoModule, 
                                         createEngine(secContext.getMode(), devType));
      } else {
        initNativeModules(secContext);
        module = (MonitoredCryptoModule) moduleCache.get(secContext.getModeName() + "/Native");
      }
    } else {
      // Any device type other than JAVA or NATIVE, such as EXTERNAL, also needs the native library
      // and gets a new module from the native config. initNativeModules still runs first, so the
      // native cache gets filled.
      if (!FipsConfig.isNativeLoaded())
        throw new ModuleException(NATIVE_UNAVAILABLE_MSG);  
      initNativeModules(secContext);
      ModuleConfig moduleProvider = FipsProviders.getNativeConfig();
      CryptoModule cryptoModule = moduleProvider.newCryptoModule(secContext.getSecondaryContext());
      return new MonitoredCryptoModule(cryptoModule, 
                                       createEngine(secContext.getMode(), devType));
    }
    return module;                                                 
  }

  public static MonitoredCryptoModule createModuleFor(FipsContextState secContext, 
      String moduleId, String moduleDescription, char[] init) {
    // Only the mode of the context is used; its role and FIPS140 contexts are not passed on.
    int mode = secContext.getMode();
    return ModuleFactory.loadModule(mode, moduleId, moduleDescription, init);
  }
  
  private static synchronized void initJavaModules(FipsContextState secContext) {
    if (javaInitialized)
      return;
    
    ModuleConfig moduleProvider = FipsProviders.getModuleConfig(DeviceType.JAVA);
    MonitoredCryptoModule module;
    
    if (!FipsConfig.isFips140Compliant()) {
      // In a non-compliant build, one module is stored under the mode-1 key with the no-op
      // tracker, built from the first caller's primary context.
      CryptoModule cryptoModule = moduleProvider.newCryptoModule(secContext.getContext());
      module = new MonitoredCryptoModule(cryptoModule, 
                                         NullCryptoDevice.INSTANCE);
      moduleCache.put(FipsContextState.modeName(1) + "/Java", module);
    } else {
      FIPS140Context fipsContext = secContext.getContext();
      // Modes 0, 1 and 2 each get their own module. All of them share the first caller's primary
      // FIPS140 context, with a tracker picked by createEngine for that mode.
      for (int i = 0; i <= 2; i++) {
        CryptoModule cryptoModule = moduleProvider.newCryptoModule(fipsContext);
        module = new MonitoredCryptoModule(cryptoModule, 
                                         createEngine(i, DeviceType.JAVA));
        moduleCache.put(FipsContextState.modeName(i) + "/Java", module);
      }        
    }
    
    javaInitialized = true;
  }
  
  private static synchronized void initNativeModules(FipsContextState secContext) {
    if (nativeInitialized)
      return;
    
    ModuleConfig moduleProvider = FipsProviders.getModuleConfig(DeviceType.NATIVE);
    MonitoredCryptoModule module;
    
    if (!FipsConfig.isFips140Compliant()) {
      // Only the caller's current mode is cached, built from its secondary context.
      CryptoModule cryptoModule = moduleProvider.newCryptoModule(secContext.getSecondaryContext());
      module = new MonitoredCryptoModule(cryptoModule, 
                                           createEngine(secContext.getMode(), 
                                               DeviceType.NATIVE));
      moduleCache.put(FipsContextState.modeName(secContext.getMode()) + "/Native", module);
    } else {
      for (int i = 0; i <= 2; i++) {
        // Each mode gets a FIPS140 context from the native provider, using that mode and the first
        // caller's role.
        FIPS140Context fipsContext = 
          moduleProvider.getFIPS140Context(i, 
                                           secContext.getRole());
        CryptoModule cryptoModule = moduleProvider.newCryptoModule(fipsContext);
        
        module = new MonitoredCryptoModule(cryptoModule, 
                                           createEngine(i, DeviceType.NATIVE));
        moduleCache.put(FipsContextState.modeName(i) + "/Native", module);
      }
    }
    nativeInitialized = true;
  }
}
