/*
 * Module contract for knowing whether the device is on the on-premises Wi-Fi network. The
 * implementation takes policy config, receives connect and disconnect notifications, and passes
 * them on to a Client callback.
 */
package net.obralix.modules.locationawareness;

import net.obralix.infra.IClient;
import net.obralix.infra.IDirectModule;
import net.obralix.modules.proto.PolicyProperties;

public interface ILocationAwareness extends IDirectModule {

	boolean isDeviceOnPrem();

	public static interface Client extends IClient {

		void onClientConnectedToOnPremWifi();

		void onClientDisconnectFromOnPremWifi();
	}

	/**
	 * Client whose callbacks both do nothing.
	 */
	public static class DefaultClient implements Client {
		
		@Override
		public void onClientConnectedToOnPremWifi() {
		}
		
		@Override
		public void onClientDisconnectFromOnPremWifi() {
		}
	}

	void applyLocationAwarenessConfig(PolicyProperties mPolicyConfig);

	void clientConnectedToOnPremWifi();

	void clientDisconnectedFromOnPremWifi();
	
}
