package net.obralix.modules.proto;

/**
 * Should reside in progress. All need some kind of progress indicator
 *
 * Client is driven by user indication, server is driven by network event.
 */
public enum AppAction {
    na, no_action, client_enable, client_disable, server_enable, server_disable,
    server_install, server_remove;

    /**
     * Identity membership test over the varargs. With no arguments it returns false.
     */
    public boolean in(AppAction ...values) {
        for(AppAction act : values) {
            if (this == act) {
                return true;
            }
        }
        return false;
    }

    /**
     * na and no_action are neither server nor client actions, so both predicates return false for
     * them.
     */
    public boolean isServerAction() {
        return in(server_remove, server_disable, server_install, server_enable);
    }

    public boolean isClientAction() {
        return in(client_disable, client_enable);
    }
}
