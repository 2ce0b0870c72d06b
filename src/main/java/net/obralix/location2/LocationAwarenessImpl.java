/*
 * Tracks on-prem Wi-Fi state for the module. applyPolicy switches monitoring on or off.
 * enableAwareness registers a WifiPolicyManager state receiver for the policy SSID. The connected
 * and disconnected callbacks update connectedToOnPrem and forward the change to the client
 * listener. isOnPremWifiConnected reports that flag, which all these paths write.
 */
package net.obralix.location2;

import android.content.Context;
import android.text.TextUtils;

import org.slf4j.Logger;

import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;
import net.obralix.modules.system.wifi.WifiPolicyManager;

public class LocationAwarenessImpl extends BaseModule<LocationAwareness.LocationAwarenessListener>
    implements LocationAwareness{

    private Context context;
    private IAndroidWrapper proxy;
    private Preferences pref;
    private static Logger logger = CommonUtils.getCallerLogger();
    /**
     * Set directly by enable and disable without telling the listener, and by the two callbacks,
     * which do tell it.
     */
    private boolean connectedToOnPrem = false;
    private WifiPolicyManager wifiMonitor;
    /**
     * SSID the receiver was last registered for, compared on each enable to detect a policy
     * change.
     */
    private String registeredSsid;

    public LocationAwarenessImpl(Context context) {
        logger.debug("LocationAwarenessImpl::LocationAwarenessImpl()");

        proxy       = getProxy(IAndroidWrapper.class, null);
        pref        = proxy.getPrefs();
        this.context = context;
    }

    @Override
    public boolean isOnPremWifiConnected() {
        return connectedToOnPrem;
    }

    /**
     * Clears the flag first. The monitor is unregistered and dropped only when its receiver is
     * registered; otherwise the reference is kept.
     */
    public void disableAwareness() {
        connectedToOnPrem = false;

        if (wifiMonitor != null && wifiMonitor.isStateReceiverRegistered()) {
            logger.debug("Disable location awareness.");
            wifiMonitor.unregisterWifiStateReceiver();
            wifiMonitor = null;
        }
    }

    @Override
    public void onWifiConnectedToOnPrem() {
        logger.debug("Location Awareness: Wifi connected to on-Prem network.");
        connectedToOnPrem = true;
        // The flag is set before the listener runs, so a listener that calls isOnPremWifiConnected
        // sees true.
        getClient().onClientConnectedToOnPremWifi();
    }

    @Override
    public void applyPolicy(PolicyProperties pp) {
        // Both flags must be true. Wi-Fi enabled with auto-config off disables monitoring.
        if (pp.wifi_enabled && pp.vpn_on_demand_wifi_auto_config) {
            enableAwareness(pp);
        } else {
            disableAwareness();
        }
    }

    public void enableAwareness(PolicyProperties pp) {
        wifiMonitor = WifiPolicyManager.getInstance(this.context, pref);

        // Seeds the state from the current connection without calling the listener, so a device
        // already on the SSID reports true at once.
        connectedToOnPrem = wifiMonitor.isConnectedToSsid(pp.wifi_ssid);

        // a changed wifi_ssid on a later apply re-registers the receiver
        if (wifiMonitor.isStateReceiverRegistered() && !TextUtils.equals(registeredSsid, pp.wifi_ssid)) {
            wifiMonitor.unregisterWifiStateReceiver();
        }
        // Registers on the first enable or after the unregister above. Repeated applies with the
        // same SSID leave the existing receiver in place.
        if (!wifiMonitor.isStateReceiverRegistered()) {
            logger.debug("Enable Location awareness.");
            wifiMonitor.registerWifiStateReceiver(pp.wifi_ssid);
            registeredSsid = pp.wifi_ssid;
        }
    }

    @Override
    public void onWifiDisconnectedFromOnPrem() {
        logger.debug("Location Awareness: Wifi disconnected from on-Prem network.");
        connectedToOnPrem = false;
        getClient().onClientDisconnectFromOnPremWifi();
    }
}
