package net.obralix.modules.proto;

/**
 * Per the constant comments, installed, missing, disabled and error are problem states; none,
 * system_missing and system_enabled are not.
 */
public enum AppState {
    /**
     * All is good
     */
    none,

    /**
     * Disabled system app
     */
    system_missing,

    /**
     * Enabled system app
     */
    system_enabled,

    /**
     * Something is wrong - extra app installed or server action pending
     */
    installed,

    /**
     * Something is wrong - important app is not available, requires server action
     */
    missing,

    /**
     * Something is wrong - app is installed but disabled, requires server action
     */
    disabled,

    /**
     * Free text error state, more custom.
     */
    error
}
