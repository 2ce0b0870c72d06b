/*
 * Declares three callbacks: report a connected session, report leaving doze mode, and reconnect a
 * named profile.
 */
package net.obralix.obralix.vpnprofile;

public interface IVpnProfileState {

    public void reportSessionConnected();

    public void reportNotInDozeMode();

    public void reconnect(String profileName);
}
