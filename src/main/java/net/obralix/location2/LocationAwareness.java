/*
 * Module contract for tracking whether the device is on the on-premises Wi-Fi network named by
 * policy. Listener callbacks report connect and disconnect.
 */
package net.obralix.location2;

import net.obralix.infra.ClientInterface;
import net.obralix.infra.ModuleSubInterface;
import net.obralix.modules.proto.PolicyProperties;

public interface LocationAwareness extends ModuleSubInterface {

    /**
     * No-op listener, so a client can override only the callback it needs.
     */
    class LocationAwarenessAdapter implements LocationAwarenessListener {
        @Override
        public void onClientConnectedToOnPremWifi() {}
        @Override
        public void onClientDisconnectFromOnPremWifi() {}
    }
    interface LocationAwarenessListener extends ClientInterface {
        void onClientConnectedToOnPremWifi();
        void onClientDisconnectFromOnPremWifi();
    }

    boolean isOnPremWifiConnected();

    void onWifiConnectedToOnPrem();

    void applyPolicy(PolicyProperties pp);

    void onWifiDisconnectedFromOnPrem();
}
