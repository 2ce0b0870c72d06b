// Stand-in for the native library behind the "Constants" module (ConstantsApiService.CppProxy, a
// Djinni proxy whose C++ side is not in the tree). create() builds the proxy with a non-zero handle,
// and the exported constants are the K_* keys that ConstantsApiService declares, name to value.
package net.obralix.react;

import com.obralix.constantsapiservice.ConstantsApiService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.obralix.constantsapiservice.ConstantsApiService$CppProxy")
public class ShadowConstantsApiProxy {
    @Implementation
    protected static ConstantsApiService create() throws ReflectiveOperationException {
        Class<?> proxy = Class.forName("com.obralix.constantsapiservice.ConstantsApiService$CppProxy");
        Constructor<?> constructor = proxy.getDeclaredConstructor(long.class);
        constructor.setAccessible(true);
        return (ConstantsApiService) constructor.newInstance(1L);
    }

    @Implementation
    protected static boolean requiresMainQueueSetup() {
        return false;
    }

    @Implementation
    protected Map<String, Object> native_constantsToExport(long nativeRef) throws IllegalAccessException {
        return new HashMap<>(declaredKeys());
    }

    @Implementation
    protected HashMap<String, String> native_getConstants(long nativeRef, String m) throws IllegalAccessException {
        HashMap<String, String> out = new HashMap<>();
        for (Map.Entry<String, String> e : declaredKeys().entrySet()) {
            if (m == null || e.getKey().startsWith(m)) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    @Implementation
    protected HashMap<String, String> native_getLocalisedStrings(long nativeRef) {
        return new HashMap<>();
    }

    @Implementation
    protected void nativeDestroy(long nativeRef) {
    }

    private static Map<String, String> declaredKeys() throws IllegalAccessException {
        Map<String, String> keys = new HashMap<>();
        for (Field f : ConstantsApiService.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class && f.getName().startsWith("K_")) {
                keys.put(f.getName(), (String) f.get(null));
            }
        }
        return keys;
    }
}
