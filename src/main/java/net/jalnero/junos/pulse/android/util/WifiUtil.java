/*
 * Keeps one process-wide WifiManager in a static field and uses it to read, add, update, enable
 * and remove saved Wi-Fi networks, check scan results and describe the current connection. One of
 * the init methods must run before any method that reads mWifiManager, and only the first non-null
 * manager is kept. Managed SSIDs come from WifiManagerSettings, and updateNetwork writes a config
 * hash back there. Saved-network SSIDs may be wrapped in double quotes, so addQuotes and
 * removeQuotes convert between quoted and bare forms before comparing. Wi-Fi traffic totals are
 * worked out from TrafficStats as total minus mobile.
 */
package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jalnero.junos.pulse.android.mdm.wifi.NetworkConfig;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiManagerSettings;

public class WifiUtil {
	
    private final static String TAG = "WifiUtil";

	public static enum WifiSecurityState {
		kUnknown,
		kSecure,
		kUnsecure
	};

	public static final int ACTION_START_WIFI_MGR_SERVICE = 0;
	public static final int ACTION_STOP_WIFI_MGR_SERVICE = 1;

	/**
	 * Shared by every method that talks to the platform Wi-Fi service; it stays null until an init
	 * call supplies a manager.
	 */
	private static WifiManager mWifiManager = null;

	/**
	 * The field is set only while it is still null, so a later call with a different manager has
	 * no effect for the rest of the process.
	 */
	public static void init (WifiManager wifiManager) {
		if (mWifiManager == null) {
			mWifiManager = wifiManager;
		}
	}

	public static void init (Context context) {
		if (mWifiManager == null) {
			mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
	}

	/**
	 * Returns the first saved config whose SSID equals the connected SSID after quoting, or null
	 * when none matches. For example, a connection SSID of Home becomes "Home" and matches a saved
	 * config whose SSID is "Home".
	 */
	public static WifiConfiguration getActiveWifiConfig() {
		WifiConfiguration active = null;
		WifiInfo info = mWifiManager.getConnectionInfo();
		List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
		// addQuotes leaves an already quoted value unchanged, so the match works whether getSSID
		// returns the name quoted or bare.
		String activeSSID = WifiUtil.addQuotes(info.getSSID());
		WifiConfiguration wifi;
		if (activeSSID != null) {
			Iterator<WifiConfiguration> i = wifis.iterator();
			while (i.hasNext()) {
				wifi = i.next();
				if (activeSSID.equals(wifi.SSID)) {
					active = wifi;
					break;
		        }
		    }
		}
		return active;
	}

	// allow removing a network from the saved configs
	public static boolean removeNetwork(NetworkConfig targetPolicy) {
		// Removal uses the networkId stored in targetPolicy.config, so that id must already have
		// been set by addNetwork, updateNetwork or syncWifiNetworkIDs; true means only that
		// WifiManager accepted the removal.
		boolean result = false;
		if (targetPolicy == null) {
			Log.e(TAG, "trying to remove non-existing network");
		} else {
			Log.i(TAG, "removing network with ssid = " + targetPolicy.getName() + "ID/" + targetPolicy.config.networkId);
			if (mWifiManager.removeNetwork(targetPolicy.config.networkId) == false) {
				Log.e(TAG, "unable to remove network id/" + Integer.toString(targetPolicy.config.networkId) + " ssid/" + targetPolicy.getName());
			} else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Every saved network is attempted; a failed removal is only logged and the loop continues
	 * with the rest.
	 */
	public static void removeAllConfiguredNetworks() {
		List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
		if (wifis == null) {
			return;
		}
		Iterator<WifiConfiguration> i = wifis.iterator();
		WifiConfiguration wifi;
		while (i.hasNext()) {
			wifi = i.next();
			if (mWifiManager.removeNetwork(wifi.networkId) == false) {
				Log.d(TAG, "unable to remove network id/" + wifi.networkId);
			}
		}
	}

	public static List<WifiConfiguration> getConfiguredWifiConfigs() {
		return mWifiManager.getConfiguredNetworks();
	}

	public static void printWifiNetworkConfigs() {	
		List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
		if (wifis != null) {
			Iterator<WifiConfiguration> i = wifis.iterator();
			while (i.hasNext()) {
				WifiConfiguration config = i.next();
				Log.d(TAG, "[Wifi Network " + config.SSID + "]");
				Log.d(TAG, config.toString());
			}
		}
		
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results != null) {
			Iterator<ScanResult> j = results.iterator();
			while (j.hasNext()) {
				Log.d(TAG, j.next().toString());
			}
		}
	}

    // Mock locations count as enabled unless the setting is explicitly "0"
    public static boolean isSystemMockLocationsEnabled (Context context) {
        // Starts as true so that a missing setting (null) counts as enabled; only the exact string
        // "0" turns it off.
        boolean isEnabled = true;

        String msg = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
        if (msg != null && msg.equals("0"))
            isEnabled = false;

        return isEnabled;
    }

	/**
	 * On success the new id is written back into targetPolicy.config so later remove and update
	 * calls address this entry. The return value reflects only the add step, so true is returned
	 * even when enabling afterwards fails.
	 */
	public static boolean addNetwork(NetworkConfig targetPolicy) {
		int netId = mWifiManager.addNetwork(targetPolicy.config);
		if (netId == -1) {
			Log.e(TAG, "error adding wifi network " + targetPolicy.config.SSID + " see log cat");
			return false;
		} else {
			// save the network id to the wifi network config
			targetPolicy.config.networkId =  netId;
		}
		
		// enable the network without disabling the others
		if (mWifiManager.enableNetwork(netId, false) == false) {
			Log.e(TAG, "error enabling wifi network " + targetPolicy.config.SSID + " with netId = " + netId + ", see log cat");
		}
		
		return true;
	}

	public static boolean enableWifi() {
		// False is returned both when Wi-Fi was already on and when the enable request fails, so
		// false does not mean Wi-Fi is off.
		boolean result = false;
		if(!mWifiManager.isWifiEnabled()) {
			result = mWifiManager.setWifiEnabled(true);
		}
		return result;
	}
	
	public static boolean disableWifi() {
		// As with enableWifi, false covers both "already off" and "request failed".
		boolean result = false;
		if (mWifiManager.isWifiEnabled()) {
			result = mWifiManager.setWifiEnabled(false);
		}
		return result;
	}

	public static boolean updateNetwork (NetworkConfig targetPolicy) {
		// updateNetwork finds the existing entry through config.networkId. On success,
		// targetPolicy.hashCode() is stored under the policy name in WifiManagerSettings.
		int netId = mWifiManager.updateNetwork(targetPolicy.config);
		if (netId == -1) {
			Log.e(TAG, "error updating existing network config " + targetPolicy.getName());
			return false;
        } else {
            // save the returned network id, although it would be the same
            // id as before
            targetPolicy.config.networkId = netId;
            // save the new network config hash
            WifiManagerSettings.setNetworkConfigHash(targetPolicy.getName(), targetPolicy.hashCode());
        }
		return true;
	}
	
	/*
	 * return the connection description.  for Wifi we'll get the SSID
	 */
	public static String getConnectionDescription(NetworkInfo networkInfo) {
		// Stays null when the type name is null or is neither Wi-Fi nor mobile.
		String description = null;
		String networkType = networkInfo.getTypeName();
		String mobileType = networkInfo.getSubtypeName();
		String carrierName = networkInfo.getExtraInfo();

		if (networkType != null) {
            // The type name is matched case-sensitively against "WIFI" and case-insensitively
            // against "mobile".
            if (networkType.equals("WIFI")) {
                description = "Wifi";
                // The SSID is shown as getSSID returns it, so it may include quotes. An example
                // result is Wifi SSID/"Home"  WPA/PSK; without a matching saved config the text
                // stays just Wifi.
                WifiInfo info = mWifiManager.getConnectionInfo();
                WifiConfiguration activeWifi = getActiveWifiConfig();
                if (activeWifi != null) {
                	String sType = getWifiSecurityType(activeWifi.allowedAuthAlgorithms, activeWifi.allowedKeyManagement);
                	description = "Wifi SSID/" + info.getSSID() + "  " + sType;
				}
			} else if (networkType.equalsIgnoreCase("mobile")) {
				// A null subtype or extra info is printed as the text null, for example Mobile:
				// LTE/null.
				description = "Mobile: " + mobileType + "/" + carrierName;
			} else {
                Log.e(TAG, "unknown network type detected: " + networkType);
            }
		}
		return description;
	}
	
	/**
	 * Uses an exact, case-sensitive match against the managed set, so ssid must be bare;
	 * syncWifiPriorities strips quotes before calling.
	 */
	public static boolean isNetworkManaged(String ssid) {
        boolean isManaged = false;
		Set<String> managedNetworks = WifiManagerSettings.getManagedNetworks();
		Iterator<String> i = managedNetworks.iterator();
		while (i.hasNext()) {
			if (i.next().equals(ssid)) {
				isManaged = true;
				break;
			}
		}
		return isManaged;
	}

	/*
	 * function to adjust the priority of the network settings from the managed policy
	 * the priority of each managed network is raised by the current maximum priority of
	 * the configured networks that are not managed
	 */
	public static void syncWifiPriorities(HashMap<String,NetworkConfig> policies) {
		// Because maxPriority starts at 0, negative unmanaged priorities never lower the offset.
		// For example, with unmanaged priorities 3 and 7, a policy priority of 2 becomes 9. Only
		// the policy objects in the map change; each call adds the offset again.
		int maxPriority = 0;
		
		List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
		Iterator<WifiConfiguration> i = wifis.iterator();
		while (i.hasNext()) {
			WifiConfiguration config = i.next();
			String ssid = removeQuotes(config.SSID);
			if (!isNetworkManaged(ssid) && (config.priority > maxPriority)) {
				maxPriority = config.priority;
			}
		}
		
        // Update the priority schemes
		Iterator<NetworkConfig> j = policies.values().iterator();
		while (j.hasNext()) {
			NetworkConfig policy = j.next();
			policy.config.priority += maxPriority;
		}
	}

	// function used to sync up the network IDs in the map with the networks that are already
	// existing, where their SSIDs match
	public static int syncWifiNetworkIDs(HashMap<String,NetworkConfig> policies) {
		// SSIDs are compared exactly, quotes included. The inner loop has no break, so when
		// several saved entries share an SSID the last one's id wins and each match is counted.
		// For example, one policy matching two saved entries returns 2.
		int count = 0;
		Log.d(TAG, "syncing wifi network IDs");
		List<WifiConfiguration> wifis = mWifiManager.getConfiguredNetworks();
		Iterator<NetworkConfig> i = policies.values().iterator();
		
		while (i.hasNext()) {
			NetworkConfig policy = i.next();
			if (policy.config.SSID != null) {
				Iterator<WifiConfiguration> j = wifis.iterator();
				// with the networks in the system
				while (j.hasNext()) {
					WifiConfiguration config = j.next();
					// if the SSID matches, then update the network Id
					if ((config.SSID != null) && config.SSID.equals(policy.config.SSID)) {
						Log.d(TAG, "updating " +  policy.config.SSID + " " + Integer.toString(policy.config.networkId) + " --> " + Integer.toString(config.networkId));
						policy.config.networkId = config.networkId;
						++count;
					}
				}
			}
		}
		return count;
	}

	/**
	 * ScanResult.SSID is used directly as a map key, so policies must be keyed by the SSID text
	 * exactly as scan results report it.
	 */
	public static boolean areAnyNetworksInRange(HashMap<String,NetworkConfig> policies) {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (results == null) {
			return false;
		}
		// get list of SSIDs in range
		Iterator<ScanResult> i = results.iterator();
		while (i.hasNext()) {
			ScanResult result = i.next();
			if (policies.get(result.SSID) != null) {
				return true;
			}
		}
		return false;
	}

    public static long getWifiTxBytes() {
        // Any traffic that is not mobile is counted as Wi-Fi. For example, a total of 5000 and
        // mobile of 1200 give 3800. If either counter is UNSUPPORTED, UNSUPPORTED is returned.
        long retVal = TrafficStats.UNSUPPORTED;
        long mTotalTx = TrafficStats.getTotalTxBytes();
        long mMobileTx = TrafficStats.getMobileTxBytes();

        if(mTotalTx != TrafficStats.UNSUPPORTED) {
            if(mMobileTx != TrafficStats.UNSUPPORTED) {
                retVal = mTotalTx - mMobileTx;
            }
        }

        return retVal;
    }

    // Wifi Rx count derived as total Rx minus mobile Rx
    public static long getWifiRxBytes() {
        // Returns UNSUPPORTED unless both counters are supported, just like the Tx version.
        long retVal = TrafficStats.UNSUPPORTED;
        long mTotalRx = TrafficStats.getTotalRxBytes();
        long mMobileRx = TrafficStats.getMobileRxBytes();

        if(mTotalRx != TrafficStats.UNSUPPORTED) {
            if(mMobileRx != TrafficStats.UNSUPPORTED) {
                retVal = mTotalRx - mMobileRx;
            }
        }

        return retVal;
    }

    /**
     * Walking the iterator yields the same number as the set's size.
     */
    public static int getManagedNetworkCount() {
		Set<String> managedNetworks = WifiManagerSettings.getManagedNetworks();
		Iterator<String> i = managedNetworks.iterator();
		int count = 0;
		while(i.hasNext()) {
			i.next();
			++count;
		}
        return count;
    }

	public static boolean isWifiEnabled(){
		boolean result = false;
		int wifiState = mWifiManager.getWifiState();
		// Only the fully enabled state counts; transitional states such as enabling return false.
		if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
			Log.d(TAG, "isWifiEnabled: WIFI_STATE_ENABLED");
			result = true;
		} else {
			Log.d(TAG, "isWifiEnabled: " + Integer.toString(wifiState));
		}
		return result;
	}

    /**
     * The order of the branches decides overlapping cases: empty auth algorithms together with
     * both NONE and WPA_PSK gives Unsecured, because the first branch wins. WEP needs the SHARED
     * bit, so NONE with only the OPEN bit falls through to ???? unless IEEE8021X is set.
     */
    public static String getWifiSecurityType(BitSet allowedAuthAlgorithms, BitSet allowedKeyManagement) {
        String result;

        // without going through the entire IEEE 802.11 standard
        // we will simply detect different security modes
        if ((allowedAuthAlgorithms.isEmpty()) && allowedKeyManagement.get(KeyMgmt.NONE)) {
            // unsecured network
            result = "Unsecured";
        } else if (allowedAuthAlgorithms.isEmpty() && allowedKeyManagement.get(KeyMgmt.WPA_PSK)) {
            // WPA-PSK secured network
            result = "WPA/PSK";
        } else if (allowedAuthAlgorithms.isEmpty() && allowedKeyManagement.get(KeyMgmt.WPA_EAP)) {
            // WPA-EAP secured network
            result = "WPA/EAP";
        } else if (allowedAuthAlgorithms.get(AuthAlgorithm.SHARED) && allowedKeyManagement.get(KeyMgmt.NONE)) {
            // WEP secured network
            result = "WEP";
        } else if (allowedKeyManagement.get(KeyMgmt.IEEE8021X)) {
            // IEEE802.1x secured network
            result = "802.1X";
        } else {
            // unknown security network
            result = "????";
        }

        return result;
    }

	/**
	 * Saved SSIDs are stripped of quotes before the comparison, so the argument must be the bare
	 * network name.
	 */
	public static boolean isNetworkConfigured(String SSID) {
		// check if this network has already been configured in this system?
		List<WifiConfiguration> existingWifis = mWifiManager.getConfiguredNetworks();
		if (existingWifis == null) {
			return false;
		}
		Iterator<WifiConfiguration> i = existingWifis.iterator();
		while (i.hasNext()) {
			WifiConfiguration wificonfig = i.next();
			String ssid = wificonfig.SSID;
			if ((ssid != null) && WifiUtil.removeQuotes(ssid).equals(SSID)) {
				return true;
			}
		}
		return false ;
	}

    // If this Wifi network is secure
    public static boolean isWifiSecure(WifiConfiguration wifiConfig) {
        // Anything other than Unsecured counts as secure, including the ???? result for
        // unrecognised settings.
        boolean result = false;
        String wifiSecurity = WifiUtil.getWifiSecurityType(wifiConfig.allowedAuthAlgorithms, wifiConfig.allowedKeyManagement);
        if (!wifiSecurity.equals("Unsecured")) {
            result = true;
        }
        return result;
    }

	/**
	 * Each end is checked on its own. For example, Home becomes "Home" and "Home becomes "Home"
	 * with only the closing quote added. Null is returned unchanged.
	 */
	public static String addQuotes(String trimmedString) {
		String quotedString = trimmedString;
		if (quotedString != null) {
			if (!quotedString.startsWith("\"")) {
				quotedString = "\"" + quotedString;
			}
			if (!quotedString.endsWith("\"")) {
				quotedString = quotedString + "\"";
			}
		}
		return quotedString;
	}

	/**
	 * Whitespace is trimmed first, and the quotes are stripped only when both ends have one. For
	 * example, " "Home" " with surrounding spaces becomes Home.
	 */
	public static String removeQuotes(String SSID) {
		String parsedString = SSID;
		if (parsedString != null) {
			parsedString = parsedString.trim();
			if (parsedString.startsWith("\"") && parsedString.endsWith("\"")) {
				parsedString = parsedString.substring(1, parsedString.length() - 1);
			}
		}
		return parsedString;
	}

}
