/*
 * Listener for session end, disconnect start, sync completion and integer-coded errors.
 */
package net.obralix.modules.vpn;

public interface IVpnCallbacks {
    void sessionEnded();
    void startingDisconnect();
    void syncCompleted();
    void onError(int error);
}
