package com.obralix.enummanager;

/**
 * Actions the UI may offer for a connection. Values are bit flags so that a set of actions travels
 * to JS as one number (see ConnectionsCommon.GetApplicableActions).
 */
public enum ApplicableActions {
    /**
     * Each value must be a single bit that no other action uses, or a combined set could not be
     * split again.
     */
    CONNECT(1),
    ENABLE_AND_CONNECT(1 << 1),
    DISCONNECT(1 << 2),
    EDIT(1 << 5),
    DELETE(1 << 9),
    ADD(1 << 11),
    ADD_AND_CONNECT(1 << 12);

    private final int value;

    ApplicableActions(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
