package net.jalnero.junos.pulse.android.enterprise;

/**
 * Told when one provisioning step (certificates, VPN profiles, Wi-Fi networks) has ended.
 *
 * @see EnterpriseUtil for the type and result codes
 */
public interface ProvisioningListener {
    /**
     * type names the step that ended and result its outcome, both as EnterpriseUtil codes.
     */
    void onProvisionComplete(int type, int result);
}
