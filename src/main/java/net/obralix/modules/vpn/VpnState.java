/*
 * Four-state VPN lifecycle with grouping helpers: isActive covers every state except Disconnected,
 * while isConnected and isReconnecting each match exactly one state.
 */
package net.obralix.modules.vpn;

public enum VpnState {
    Disconnected, Initializing, Reconnecting, Connected;

    public boolean isActive() {
        return this != Disconnected;
    }

    public boolean isConnected() {
        return this == Connected;
    }

    public boolean isReconnecting() {
        return this == Reconnecting;
    }
}
