/*
 * Enumerates action states; isServerAction is true only for the four server_ values.
 */
package net.obralix.modules.proto;

public enum ServerActionState {
    na,
    no_action,
    client_enable,
    client_disable,
    server_enable,
    server_disable,
    server_install,
    server_remove;

    /**
     * Linear scan; with no arguments it returns false.
     */
    public boolean isOneOf(ServerActionState ... states) {
        for (ServerActionState state: states)
            if (this == state)
                return true;
        return false;
    }

    public boolean isServerAction() {
        return isOneOf(server_remove, server_disable, server_install, server_enable);
    }
}
