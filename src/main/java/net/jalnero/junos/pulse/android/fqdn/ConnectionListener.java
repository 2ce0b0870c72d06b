/*
 * Callback through which the owner of a connection learns that the connection with this ID has
 * closed.
 */
package net.jalnero.junos.pulse.android.fqdn;

public interface ConnectionListener {

    void onConnectionClosed(int connectionID);

}
