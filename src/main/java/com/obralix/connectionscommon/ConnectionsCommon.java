package com.obralix.connectionscommon;

import com.obralix.constantsapiservice.ConstantsApiService;
import com.obralix.enummanager.ApplicableActions;
import com.obralix.enummanager.Enums;

import java.util.HashMap;
import java.util.Map;

/**
 * Values shared by the connection modules: the actions that apply to a stored connection, and the
 * authentication method and connection type lists offered to JS (display key to enum value).
 */
public class ConnectionsCommon {

    /**
     * The actions the UI may take on any stored connection, as the decimal text of their combined
     * {@link ApplicableActions} flags.
     */
    public static String GetApplicableActions() {
        // ADD and ADD_AND_CONNECT are not in this set. With the shown flags the result is
        // 1|2|4|32|512 = 551.
        int actions = ApplicableActions.CONNECT.getValue()
                | ApplicableActions.ENABLE_AND_CONNECT.getValue()
                | ApplicableActions.DISCONNECT.getValue()
                | ApplicableActions.EDIT.getValue()
                | ApplicableActions.DELETE.getValue();
        // Sent as decimal text, e.g. "551", so JS has to turn it back into a number before testing
        // bits.
        return String.valueOf(actions);
    }

    public static Map<String, Object> authMethodTypeList() {
        // Keys are the display keys from ConstantsApiService; values are the Enums numbers that JS
        // compares against.
        Map<String, Object> types = new HashMap<>();
        types.put(ConstantsApiService.K_AUTH_METHOD_TYPE_PASSWORD, Enums.AUTH_METHOD_TYPE_PASSWORD.getValue());
        types.put(ConstantsApiService.K_AUTH_METHOD_TYPE_CERTIFICATE, Enums.AUTH_METHOD_TYPE_CERTIFICATE.getValue());
        types.put(ConstantsApiService.K_AUTH_METHOD_TYPE_SOFT_TOKEN, Enums.AUTH_METHOD_TYPE_SOFT_TOKEN.getValue());
        return types;
    }

    public static Map<String, Object> connectionTypeList() {
        // Same shape: display key to Enums connection type value.
        Map<String, Object> types = new HashMap<>();
        types.put(ConstantsApiService.K_CONNECTION_TYPE_CLASSICVPN, Enums.CONNECTION_TYPE_CLASSICVPN.getValue());
        types.put(ConstantsApiService.K_CONNECTION_TYPE_ZTA, Enums.CONNECTION_TYPE_ZTA.getValue());
        return types;
    }
}
