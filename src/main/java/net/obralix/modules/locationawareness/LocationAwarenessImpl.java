/*
 * Tracks whether the device is on the on-premises Wi-Fi named by policy.
 * applyLocationAwarenessConfig either enables tracking or disables it. Enabling asks
 * WifiConfigurationManager for the current connection and registers a Wi-Fi state receiver for the
 * SSID; disabling clears the flag and unregisters the receiver. The two client notification
 * methods update the same mIsDeviceOnPrem flag that isDeviceOnPrem returns, then forward the
 * change to the client. mRegisteredWifiSsid remembers which SSID the receiver was registered for.
 */
package net.obralix.modules.locationawareness;

import android.content.Context;
import android.text.TextUtils;

import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Prefs;
import net.obralix.modules.system.wifi.WifiConfigurationManager;

import org.slf4j.Logger;

public class LocationAwarenessImpl extends BaseModuleImpl<ILocationAwareness.Client> implements ILocationAwareness {

	private static Logger mLogger = PSUtils.getClassLogger();

	private IAndroidWrapper mAndroidWrapper;
	private Prefs mPrefs;
	private WifiConfigurationManager mWifiConfigurationManager;
	private boolean mIsDeviceOnPrem = false;
	private Context mContext;
	private String mRegisteredWifiSsid;

	public LocationAwarenessImpl(Context context) {
		mLogger.debug("LocationAwarenessImpl::LocationAwarenessImpl()");
		mAndroidWrapper = getProxy(IAndroidWrapper.class, null);
		mPrefs = mAndroidWrapper.getPrefs();
		mContext = context;
	}

	@Override public boolean isDeviceOnPrem() {
		return mIsDeviceOnPrem;
	}

	@Override
	public void applyLocationAwarenessConfig(PolicyProperties config) {
		// Both policy flags must be true; if either is off, tracking is torn down, so applying a
		// config with wifi_enabled false stops a receiver registered earlier.
		if (config.wifi_enabled && config.vpn_on_demand_wifi_auto_config) {
			enableLocationAwareness(config);
		} else {
			disableLocationAwareness();
		}
	}

	public void enableLocationAwareness(PolicyProperties mPolicyConfig) {
		mWifiConfigurationManager = WifiConfigurationManager.getInstance(mContext, mPrefs);
		// Seeds the flag from the current connection, so isDeviceOnPrem has a value before any
		// Wi-Fi state change arrives.
		mIsDeviceOnPrem = mWifiConfigurationManager.isDeviceConnectedToWifiSSID(mPolicyConfig.wifi_ssid);

		// Registers once per SSID; a changed wifi_ssid on a later apply re-registers the receiver.
		if (mWifiConfigurationManager.isWifiStateChangeReceiverRegistered()
				&& !TextUtils.equals(mRegisteredWifiSsid, mPolicyConfig.wifi_ssid)) {
			mWifiConfigurationManager.unregisterFromWifiStateChange();
		}
		if (!mWifiConfigurationManager.isWifiStateChangeReceiverRegistered()) {
			mLogger.debug("Enable Location awareness.");
			mWifiConfigurationManager.registerForWifiStateChange(mPolicyConfig.wifi_ssid);
			mRegisteredWifiSsid = mPolicyConfig.wifi_ssid;
		}
	}

	public void disableLocationAwareness() {
		mIsDeviceOnPrem = false;
		// Nothing to undo if enable was never called; the manager reference is dropped only after
		// its receiver has been unregistered.
		if(mWifiConfigurationManager != null) {
			if (mWifiConfigurationManager.isWifiStateChangeReceiverRegistered()) {
				mLogger.debug("Disable location awareness.");

				mWifiConfigurationManager.unregisterFromWifiStateChange();
				mWifiConfigurationManager = null;
			}
		}
	}

	@Override public void clientConnectedToOnPremWifi() {
		mLogger.debug("Location Awareness: Wifi connected to on-Prem network.");
		// The flag is set before the client is notified, so a client that calls isDeviceOnPrem
		// inside its callback sees true.
		mIsDeviceOnPrem = true;
		getClient().onClientConnectedToOnPremWifi();
	}

	@Override
	public void clientDisconnectedFromOnPremWifi() {
		mLogger.debug("Location Awareness: Wifi disconnected from on-Prem network.");
		// Cleared before notifying, for the same reason as in the connect case.
		mIsDeviceOnPrem = false;
		getClient().onClientDisconnectFromOnPremWifi();
	}
}
