/*
 * Applies a parsed Wi-Fi policy to the device's saved networks through the system WifiManager,
 * using one shared instance. onPolicyUpdate must come first, since it binds the context, the
 * settings store and WifiUtil, and it stores the policy that later calls read. updateWifiPolicy
 * then merges at once if Wi-Fi is on. Otherwise it turns Wi-Fi on and leaves the merge to a
 * receiver that fires once the radio reports enabled. Networks this code adds or takes over are
 * recorded as managed in WifiManagerSettings, and that set decides which saved networks may later
 * be replaced or removed.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.WifiUtil;

public class PulseWifiManager {

	private static PulseWifiManager sPulseWifiManager;
	private WifiPolicy mWifiPolicy;
	private WifiManager mSysWifiManager;
	private boolean updatePolicyFlag;
	/**
	 * Maps each SSID to the config last applied for it. It is built lazily from the settings and
	 * the policy, then replaced by the policy's map after each merge, and it is the baseline for
	 * detecting changed configs.
	 */
	private HashMap<String, NetworkConfig> mManagedConfigs = null;
	private Context mContext;
	
	private static final String TAG = "PulseWifiManager";

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static PulseWifiManager getInstance() {
		if(sPulseWifiManager == null) {
			sPulseWifiManager = new PulseWifiManager();
		}
		return sPulseWifiManager;	
	}
	
	private PulseWifiManager() {

	}

	private void initWifiManager()
	{
		// Settings and the system manager are set up only when the application context is
		// non-null, and the system manager is fetched just once.
		mContext = JunosApplication.getApplication();
		if(mContext != null) {
			WifiManagerSettings.init(mContext);
			if (mSysWifiManager == null)
				mSysWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);			
		}
		WifiUtil.init(mSysWifiManager);
	}

	public void onPolicyUpdate(WifiPolicy policy)
	{
		initWifiManager();
		mWifiPolicy = policy;
	}


	/**
	 * Only the enabled state acts, and only while an update is pending. The flag is cleared and
	 * the receiver unregistered before applying, so each request leads to a single merge even if
	 * more state broadcasts arrive.
	 */
	private void handleWifiStateChange(int state) {
		if (state == WifiManager.WIFI_STATE_ENABLED &&
				updatePolicyFlag == true) {
			updatePolicyFlag = false;
			mContext.unregisterReceiver(mWifiStateReceiver);
			applyWifiConfigs();
		}
	}

	/**
	 * Built only on first use. An SSID in the managed set but missing from the current policy is
	 * logged and skipped, so the map holds only networks that are both managed and in the policy.
	 */
	private void initializeManagedConfigs() {
		if (mManagedConfigs == null) {
			mManagedConfigs = new HashMap<String, NetworkConfig>();
			for (String ssid : WifiManagerSettings.getManagedNetworks()) {
				NetworkConfig nc = mWifiPolicy.mNetworkConfigs.get(ssid);
				if (nc == null) {
					Log.e(TAG, "managed network not found in policy");
					continue;
				}
				mManagedConfigs.put(ssid, nc);
			}
		}
	}

	public void updateWifiPolicy() {
		// The receiver is registered before Wi-Fi is enabled, so the enabled broadcast that
		// follows is not missed.
		if (!mSysWifiManager.isWifiEnabled()) {
			registerWifiStateReceiver();
			if (mSysWifiManager.setWifiEnabled(true) == false) {
				Log.e(TAG, "Could not enable wifi device");
			} else {
				updatePolicyFlag = true;
				// after this we should get a wifi state change to WIFI_STATE_ENABLED which
				// will trigger applyWifiConfigs() in handleWifiStateChange().
			}
		} else {
			if (!applyWifiConfigs())	
				Log.d(TAG, "error applying wifi configs");
		}
	}

	private void registerWifiStateReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		mContext.registerReceiver(mWifiStateReceiver,intentFilter);
		Log.d(TAG,"listening for wifi events...");
	}

	private BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN); 
				handleWifiStateChange(wifiState);
			}

		}
	};

	/**
	 * Returns false only when the policy has no config map. Otherwise it returns true whatever the
	 * merge changed, with priorities synced before the merge.
	 */
	private boolean applyWifiConfigs() {
		HashMap<String, NetworkConfig> configs = mWifiPolicy.mNetworkConfigs;

		if (configs == null) {
			Log.d(TAG, "Could not apply wifi config");
			return false;
		}

		for (NetworkConfig config : configs.values()) {
			Log.d(TAG, "  --> matched network:  " + config.getName());
		}

		Log.d(TAG, "syncing wifi priorities...");
		WifiUtil.syncWifiPriorities(configs);

		Log.d(TAG, "merging " + Integer.toString(configs.size()) + " networks...");
		int numModified = mergeNetworks(configs);
		if (numModified > 0) {
			Log.d(TAG, "updated " + Integer.toString(numModified) + " network configurations");
		}
		return true;
	}

	/**
	 * Returns the count of networks added, unmanaged networks updated, and networks removed;
	 * replacing a changed managed network is not counted. Example: policy A is unmanaged and not
	 * saved, B is managed and unchanged, and the settings also manage C, which is absent from the
	 * policy. A is added (1), B is left alone, C is removed (1), so the result is 2.
	 */
	private int mergeNetworks(HashMap<String, NetworkConfig> configs) {
		int changes = 0;

		// our universe of managed networks
		Log.i(TAG, "attempting to merge " + Integer.toString(configs.size()) + 
				" network configurations");

		// Must run before mManagedConfigs is read below. It builds from the stored mWifiPolicy,
		// while the loop uses the configs parameter.
		initializeManagedConfigs();

		// set bssid/network id for our prioritized networks
		WifiUtil.syncWifiNetworkIDs(configs);

		// first, go through all our new policies, decide what needs to be ADDED
		for (NetworkConfig config : configs.values()) {
			if (WifiUtil.isNetworkManaged(config.getName())) {
				// this network is managed, so we have to merge w/ existing

				// look for an existing network by this ssid in our list of existing managed networks
				NetworkConfig existingConfig = mManagedConfigs.get(config.getName());

				/////// LOOK FOR NEW PROFILES IN MANAGED NETWORKS ///////
				if (existingConfig != null){
					// The network is managed and known but no longer saved on the device (checked
					// with the SSID's quotes stripped), so it is added again and counted.
					if (!WifiUtil.isNetworkConfigured(WifiUtil.removeQuotes(config.config.SSID))) {
						Log.i(TAG, "adding existing managed network " + existingConfig.getName());
						if (WifiUtil.addNetwork(config)) {
							WifiManagerSettings.addManagedNetwork(config.getName());
							changes++;
						} else
							Log.d(TAG,"error adding wifi config: " + config.getName());						
					}
					////// LOOK FOR UPDATED CONFIGURATION INFORMATION FOR MANAGED NETWORKS //////
					else if (!existingConfig.equals(config)) {
						// equals compares the stored hash and the priority. On a difference the
						// old entry is removed by its networkId before the new config is added,
						// and this replacement is not counted in changes.
						if(!mSysWifiManager.removeNetwork(existingConfig.config.networkId))
						{
							Log.d(TAG,"unable to remove network id/" +Integer.toString(existingConfig.config.networkId)
									+" ssid/" +  existingConfig.config.SSID);
						}
						if (!WifiUtil.addNetwork(config))
							Log.d(TAG, "error adding wifi config: " + config.getName());
					}
					///// NOTHING CHANGED /////
					else {
						Log.i(TAG, "no change in existing managed network " + existingConfig.getName());
					}
				}
				// Passing false keeps every other network enabled. This runs for each managed
				// network in the policy, even one with no entry in mManagedConfigs.
				mSysWifiManager.enableNetwork(config.config.networkId, false);
                /////// LOOK FOR CHANGES IN NON MANAGED NETWORKS ///////	
			} else {		
				// An unmanaged network is added when it is not saved, or taken over by updating it
				// when it is. Either way a successful call records it as managed.
				if (!WifiUtil.isNetworkConfigured(config.getName())) {
					Log.i(TAG, "adding new network " + config.getName());
					if (WifiUtil.addNetwork(config)) {
						WifiManagerSettings.addManagedNetwork(config.getName());
						changes++;
					}
					else
						Log.d(TAG,"error adding wifi config: " + config.getName());						
				} else {					
					Log.i(TAG, "network already present in unmanaged state, updating configuration: " + config.getName());
					if (WifiUtil.updateNetwork(config)) {
						WifiManagerSettings.addManagedNetwork(config.getName());
						changes++;
					}
					else
						Log.d(TAG,"error updating wifi config: " + config.getName());						
				}

			}
		}

		// Go through all existing wi-fi configurations, remove the ones that are
		// 1) managed, but not in the policy. 
		////////////// remove managed networks that are not part of the policy //////
		for (WifiConfiguration config : mSysWifiManager.getConfiguredNetworks()) {
			// System SSIDs are stored with quotes, which are stripped here so the name matches the
			// policy keys and the managed set.
			String ssid = WifiUtil.removeQuotes(config.SSID);
			if (WifiUtil.isNetworkManaged(ssid) && !configs.containsKey(ssid)) {
				Log.i(TAG, "removing network " + ssid);
				if(!mSysWifiManager.removeNetwork(config.networkId))
				{
					Log.e(TAG,"unable to remove network id/" +Integer.toString(config.networkId)
							+" ssid/" +  config.SSID);
				}
				// The network leaves the managed set and is counted even when the system removal
				// above fails.
				WifiManagerSettings.removeManagedNetwork(ssid);
				changes++;
			}
		}

		// Saved once, after every add, update and removal.
		if (!mSysWifiManager.saveConfiguration()) Log.e(TAG, "error saving wifi configuration, see log cat");

		// refresh bssid/network id for newly applied network policies
		WifiUtil.syncWifiNetworkIDs(mWifiPolicy.mNetworkConfigs);

		// The applied map becomes the baseline that the next merge compares against.
		mManagedConfigs = configs;

		Log.d(TAG, "---[ Updated Wifi Network Priorities ]---");
		for (WifiConfiguration cfg : mSysWifiManager.getConfiguredNetworks()) {
			Log.d(TAG, "    ssid/" + cfg.SSID + " --> " + cfg.priority);
		}

		return changes;
	}

	/**
	 * Returns the number of networks removed only if saving succeeds, otherwise 0. Each entry
	 * leaves the managed set and the map even when its system removal fails.
	 */
	public int removeManagedNetworksFromPolicy() {
		int changes = 0;

		for (NetworkConfig config : mWifiPolicy.mNetworkConfigs.values()) {	
			if (WifiUtil.isNetworkManaged(config.getName())) {	
				if (WifiUtil.removeNetwork(config)) {
					changes++;
				}
				WifiManagerSettings.removeManagedNetwork(config.getName());
				mManagedConfigs.remove(config.getName());
			}
		}

		int result = 0;

		if (mSysWifiManager.saveConfiguration()) result = changes;

		return result;
	}

	/**
	 * Removes every saved network whose stripped SSID is in the managed set, without needing a
	 * policy. initWifiManager runs first because this can be called before any policy update. A
	 * null list of saved networks leaves everything as is.
	 */
	protected void removeAllManagedNetworks()
	{
		initWifiManager();
		java.util.List<WifiConfiguration> configured = mSysWifiManager.getConfiguredNetworks();
		if (configured == null) return;
		for (WifiConfiguration config : configured) {
			String ssid = WifiUtil.removeQuotes(config.SSID);
			if (WifiUtil.isNetworkManaged(ssid)) {
				Log.i(TAG, "removing network " + ssid);
				if(!mSysWifiManager.removeNetwork(config.networkId))
				{
					Log.d(TAG,"unable to remove network id/" +Integer.toString(config.networkId)
							+" ssid/" +  config.SSID);
				}
				WifiManagerSettings.removeManagedNetwork(ssid);
				
			}
		}		
	}

}
