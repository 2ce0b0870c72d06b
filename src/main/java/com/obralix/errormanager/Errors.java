package com.obralix.errormanager;

/**
 * Result codes sent to JS with promise results and rejections (exported by {@link ErrorManager}).
 */
public enum Errors {
    /**
     * General codes sit below 100 and connection codes from 100 up. Each value must stay unique,
     * because JS receives only the number.
     */
    GENERAL_SUCCESS(0),
    GENERAL_ERROR_RETRY(1),
    GENERAL_NOT_AVAILABLE(2),

    CONNECTION_ERROR_NOERROR(100),
    CONNECTION_ERROR_GENERALERROR(101),
    CONNECTION_ERROR_INVALIDCONFIGURATION(102),
    CONNECTION_ERROR_INVALIDIDORNAME(103),
    CONNECTION_ERROR_VPNNAMEALREADYASSIGNED(104),
    CONNECTION_ERROR_SERVERDOWN(105),
    CONNECTION_ERROR_UNKNOWN(106);

    private final int value;

    Errors(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
