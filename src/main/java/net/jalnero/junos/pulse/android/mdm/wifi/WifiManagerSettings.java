/*
 * Static store for Wi-Fi manager state, kept in private shared preferences wrapped by
 * PulseSharedPreferences. Only the managed-network set and the per-SSID config hashes are read and
 * written here; the other key constants are only declared. init must run before any other method,
 * since all of them use the static prefs and the single shared editor that commits each change.
 * The managed set is stored as a JSON array of SSIDs, and the hashes as a JSON object mapping each
 * SSID to an int.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import net.jalnero.junos.pulse.android.util.PulseSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiManagerSettings {

	private static final String PREFS_NAME = "WifiManagerSettings";

	public static final String OFFLOAD_SERVER_URL = "offloadServerUrl";
	public static final String LAST_OFFLOAD_REPORT_TIME = "lastOffloadReportTime";
	public static final String OFFLOAD_REPORT_INTERVAL = "offloadReportInterval";
	public static final String OFFLOAD_REPORT_RETRY_INTERVAL = "offloadReportRetryInterval";
	public static final String GEOCODE_QUERY_RETRY_INTERVAL = "geocodeQueryRetryInterval";
	public static final String POLICY_UPDATE_INTERVAL = "policyUpdateInterval";
	public static final String LAST_POLICY_UPDATE_TIME = "lastPolicyUpdateTime";
	public static final String POLICY_UPDATE_RETRY_INTERVAL = "policyUpdateRetryInterval";
	public static final String LAST_POLICY_UPDATE_ATTEMPT_TIME = "lastPolicyUpdateAttemptTime";
	public static final String LAST_POLICY_UPDATE_ERROR = "lastPolicyUpdateError";
	public static final String WIFI_POLICY = "wifiPolicy";
	public static final String CAPTIVE_PORTAL_RETRY_INTERVAL = "captivePortalRetryInterval";
	public static final String MANAGED_NETWORKS = "managedNetworks";
	public static final String OFFLOAD_REPORT= "offloadReport";
	public static final String WIFI_MANAGER_BOOT_ENABLED = "wifiManagerBootStartEnabled";
	public static final String CURRENT_MOCK_LOCATION = "currentMockLocation";
	public static final String STORED_DEVICE_ID="storedDeviceId";
	public static final String ENABLE_MOCK_LOCATIONS = "enableMockLocations";
	public static final String ENABLE_CAPTIVE_PORTAL = "enableCaptivePortal";
	public static final String NETWORK_CONFIG_HASHES = "networkConfigHashes";

	private static Context mContext = null;
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor editor = null;

	/**
	 * The first context wins: later calls keep the original prefs. The editor is created only
	 * once.
	 */
	public static void init(Context ctx) {
		if (mContext == null) {
			mContext = ctx;
			prefs = new PulseSharedPreferences(mContext, mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE));
		}
		if (editor == null) editor = prefs.edit();
	}


	/**
	 * An empty set writes null rather than an empty array, so getManagedNetworks then finds no
	 * stored value. Returns the result of commit.
	 */
	public static boolean setManagedNetworks(Set<String> networks) {
		JSONArray networkArray = new JSONArray();
		for (String n : networks) networkArray.put(n);
		if (!networks.isEmpty()) {
			editor.putString(MANAGED_NETWORKS, networkArray.toString());			
		} else {
			editor.putString(MANAGED_NETWORKS, null);			
		}
		return editor.commit();
	}

	/**
	 * A read, change and write of the whole set. Duplicates collapse in the HashSet, so adding Lab
	 * twice leaves one entry.
	 */
	public static boolean addManagedNetwork(String network) {
		Set<String> networks = getManagedNetworks();
		networks.add(network);
		return setManagedNetworks(networks);
	}

	public static boolean removeManagedNetwork(String network) {
		Set<String> networks = getManagedNetworks();
		networks.remove(network);
		return setManagedNetworks(networks);
	}

	/**
	 * Always returns a new, mutable set. When nothing is stored, or the stored text fails to
	 * parse, the set is empty and a parse error is printed.
	 */
	public static Set<String> getManagedNetworks() {
		Set<String> networks = new HashSet<String>();
		String managed = prefs.getString(MANAGED_NETWORKS, null);
		if (managed == null) return networks;
		try {
			JSONArray networkArray = new JSONArray(managed);
			for (int i = 0; i < networkArray.length(); i++)
				networks.add(networkArray.optString(i));
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return networks;
	}

	/**
	 * Starts a new object when no hashes are stored. If the JSON step fails, the error is printed
	 * and commit still runs.
	 */
	public static boolean setNetworkConfigHash(String ssid, int id) {
		try {
			String hashes = prefs.getString(NETWORK_CONFIG_HASHES, null);
			JSONObject hashList = (hashes == null) ? new JSONObject() : new JSONObject(hashes);
			hashList.put(ssid, id);
			editor.putString(NETWORK_CONFIG_HASHES, hashList.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return editor.commit();
	}

	/**
	 * Returns 0 when no hashes are stored, when the SSID has no entry, or when its value is not an
	 * int, because each of these throws JSONException here. A 0 therefore also means the hash is
	 * absent.
	 */
	public static int getNetworkConfigHash(String ssid) {
		int hash = 0;
		try {
			String hashes = prefs.getString(NETWORK_CONFIG_HASHES, "");
			JSONObject hashList = new JSONObject(hashes);
			hash = hashList.getInt(ssid);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return hash;
	}

	/**
	 * If the stored text cannot be parsed, the editor is left unchanged and the later commit does
	 * not alter the stored hashes.
	 */
	public static boolean removeNetworkConfigHash(String ssid) {
		try {
			String hashes = prefs.getString(NETWORK_CONFIG_HASHES, "");
			JSONObject hashList = new JSONObject(hashes);
			hashList.remove(ssid);
			editor.putString(NETWORK_CONFIG_HASHES, hashList.toString());
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
		return editor.commit();
	}
 }
