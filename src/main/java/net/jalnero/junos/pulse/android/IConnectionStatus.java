package net.jalnero.junos.pulse.android;

/** The signed-in and limited-connectivity state of the VPN connection. */
public interface IConnectionStatus {
    boolean isLimitedConnectivity();

    boolean isSignedIn();

    void setLimitedConnectivity(boolean limited);

    /**
     * Sign-in and sign-out are separate calls that take no argument.
     */
    void setSignIn();

    void setSignOut();
}
