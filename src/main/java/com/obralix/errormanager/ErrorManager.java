package com.obralix.errormanager;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Exports the {@link Errors} codes to JS as constants, name to value.
 */
public class ErrorManager extends ReactContextBaseJavaModule {
    private static ErrorManager errorManager;

    public static ErrorManager getInstance() {
        if (null == errorManager) {
            errorManager = new ErrorManager();
        }
        return errorManager;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Name to number. JS sees rejection codes as the decimal text of these values, e.g. "101".
        for (Errors e : Errors.values()) {
            constants.put(e.name(), e.getValue());
        }
        return constants;
    }

    @Override
    public String getName() {
        return "ErrorManager";
    }
}
