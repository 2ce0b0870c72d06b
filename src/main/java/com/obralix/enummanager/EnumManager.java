package com.obralix.enummanager;

import com.facebook.react.bridge.ReactContextBaseJavaModule;

import java.util.HashMap;
import java.util.Map;

/**
 * Exports the {@link Enums} and {@link ApplicableActions} values to JS as constants, name to value.
 */
public class EnumManager extends ReactContextBaseJavaModule {
    private static EnumManager enumManager;

    public static EnumManager getInstance() {
        if (null == enumManager) {
            enumManager = new EnumManager();
        }
        return enumManager;
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Enums names go out unprefixed, so they must not clash with the prefixed action keys
        // below.
        for (Enums e : Enums.values()) {
            constants.put(e.name(), e.getValue());
        }
        for (ApplicableActions a : ApplicableActions.values()) {
            // Prefixed to keep the two enums apart, e.g. APPLICABLE_ACTIONS_EDIT = 32.
            constants.put("APPLICABLE_ACTIONS_" + a.name(), a.getValue());
        }
        return constants;
    }

    @Override
    public String getName() {
        return "EnumManager";
    }
}
