package com.obralix.enummanager;

/**
 * Numeric values shared with the JS side (exported by {@link EnumManager}). Each group is numbered on
 * its own. Connection status values follow the state codes the activities send
 * (1 connecting, 2 connected, 4 disconnected, 5 reasserting) and none is 0, which means "no event".
 */
public enum Enums {
    /**
     * Numbers repeat across groups (0, 1 and 2 occur several times), so a value only has meaning
     * once its group is known.
     */
    AUTH_METHOD_TYPE_PASSWORD(0),
    AUTH_METHOD_TYPE_CERTIFICATE(1),
    AUTH_METHOD_TYPE_SOFT_TOKEN(2),

    CONNECTION_TYPE_CLASSICVPN(1),
    CONNECTION_TYPE_ZTA(2),

    CONNECTION_SOURCE_TYPES_USER(10),
    CONNECTION_SOURCE_TYPES_MDM(11),

    /**
     * These must stay equal to the activities' state codes, and none may become 0.
     */
    CONNECTION_STATUS_CONNECTING(1),
    CONNECTION_STATUS_CONNECTED(2),
    CONNECTION_STATUS_DISCONNECTING(3),
    CONNECTION_STATUS_DISCONNECTED(4),
    CONNECTION_STATUS_REASSERTING(5),
    CONNECTION_STATUS_CANCELLED(6),
    CONNECTION_STATUS_INVALID(7),
    CONNECTION_STATUS_NO_INTERNET(8),

    CREDENTIAL_SAVE_OPTIONS_YES(0),
    CREDENTIAL_SAVE_OPTIONS_NOTNOW(1),
    CREDENTIAL_SAVE_OPTIONS_DONOTASKMEAGAIN(2),

    LOG_LEVEL_LOW(0),
    LOG_LEVEL_MEDIUM(1),
    LOG_LEVEL_HIGH(2),

    LOG_TYPE_VERBOSE(0),
    LOG_TYPE_INFO(1),
    LOG_TYPE_WARNING(2),
    LOG_TYPE_ERROR(3);

    private final int value;

    Enums(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
