package com.elroza.RNCConfig;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Exposes the app's build settings to JS as constants: the public static fields of the generated
 * {@code <package>.BuildConfig} class, when the build made one.
 */
public class RNCConfigModule extends ReactContextBaseJavaModule {

  public RNCConfigModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return "RNCConfigModule";
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    try {
      // BuildConfig is generated in the app's own package; when it is absent the catch leaves the
      // map empty.
      Class<?> buildConfig = Class.forName(getReactApplicationContext().getPackageName() + ".BuildConfig");
      for (Field field : buildConfig.getDeclaredFields()) {
        // Only public static fields are exported; instance and private fields are skipped.
        if (Modifier.isStatic(field.getModifiers()) && Modifier.isPublic(field.getModifiers())) {
          // Static fields need no instance, hence get(null).
          constants.put(field.getName(), field.get(null));
        }
      }
    } catch (ClassNotFoundException | IllegalAccessException e) {
      // no BuildConfig in this build: nothing to export
    }
    return constants;
  }
}
