/*
 * Turns policy properties into a WifiConfig and installs it as an Android network only when its
 * hash differs from the stored hash or the network is no longer configured. Installing forgets the
 * previously configured SSID, picks a WifiProtocol subclass by the protocol string and adds and
 * saves the network. It then starts a scan and enables the network once the SSID shows up in the
 * results. Separately, a receiver tracks connections to the policy SSID kept in Prefs and notifies
 * the location-awareness module, sending a local broadcast on connect. mSsid, mConnectedWifi and
 * mAddStatus are shared between these paths and the receivers.
 */
package net.obralix.modules.system.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.PSUtils;
import net.obralix.modules.locationawareness.ILocationAwareness;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.WifiConfig;
import net.obralix.modules.system.Prefs;

import org.slf4j.Logger;

public class WifiConfigurationManager {

    /**
     * These strings are matched exactly against the policy protocol in configureWifi; any other
     * value is rejected there.
     */
    public static final String WIFI_PROTOCOL_EAP_PEAP = "WPA2-Enterprise-EAP-PEAP";
    public static final String WIFI_PROTOCOL_EAP_TLS = "WPA2-Enterprise-EAP-TLS";
    public static final String WIFI_PROTOCOL_EAP_TTLS = "WPA2-Enterprise-EAP-TTLS";
    public static final String WIFI_PROTOCOL_WPA2 = "WPA2";
    public static final String WIFI_PROTOCOL_WEP = "WEP";

    /**
     * Local broadcast action sent when the device connects to the policy SSID; the extra below
     * carries that SSID.
     */
    public static final String WIFI_CONNECTED_ACTION = "WifiConnected";
    public static final String WIFI_CONNECTED_EXTRA = "WifiConnectedExtra";

    /**
     * Created lazily by getInstance and then reused for the process.
     */
    private static WifiConfigurationManager mWifiConfigurationManager;
    private static Logger logger = PSUtils.getClassLogger();

    Prefs mPrefs = null;
    /**
     * Prefs key holding the SSID to watch; the state receiver rereads it on every broadcast
     * instead of caching it.
     */
    private static final String POLICY_WIFI_SSID = "policy_wifi_ssid";

    private ILocationAwareness mLocationAwareness;

    private Context mContext;
    private WifiManager mWifiManager;
    /**
     * Written by configureWifi and by the state receiver from Prefs; forgetCurrentWifi and the
     * scan receiver read it.
     */
    private String mSsid;
    /**
     * Network id returned by addNetwork, -1 when adding failed; the scan receiver passes it to
     * enableNetwork.
     */
    private int mAddStatus;
    /**
     * Last connected SSID with surrounding quotes removed; it is reset to null once a disconnect
     * from the policy SSID has been reported.
     */
    private String mConnectedWifi;

    /**
     * Non-null exactly between registerForWifiStateChange and unregisterFromWifiStateChange, which
     * is what isWifiStateChangeReceiverRegistered reports.
     */
    private WifiStateChangeReceiver mConnectedReceiver;


    private WifiConfigurationManager(Context context, Prefs prefs) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.mPrefs = prefs;
        this.mContext = context;
    }

    /**
     * Returns true only when the active network is a connected Wi-Fi network whose unquoted SSID
     * equals the argument exactly. As a side effect it refreshes mConnectedWifi, which the state
     * receiver also reads.
     */
    public boolean isDeviceConnectedToWifiSSID(String networkSSID) {
        ConnectivityManager nm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = nm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()
                && wifiNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                // The pattern removes only one leading and one trailing quote, so "\"Office\""
                // becomes Office and inner characters stay untouched.
                mConnectedWifi = connectionInfo.getSSID().replaceAll(
                        "^\"|\"$", "");
            }
            if (mConnectedWifi.equals(networkSSID)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only the first call's context and prefs are used; arguments on later calls are ignored.
     */
    public static WifiConfigurationManager getInstance(Context context, Prefs prefs) {
        if (mWifiConfigurationManager == null) {
            mWifiConfigurationManager = new WifiConfigurationManager(context, prefs);
        }
        return mWifiConfigurationManager;
    }

    /**
     * Returns true if any configured network's SSID equals the quoted form of ssid, because
     * configured entries store SSIDs quoted. It returns false when there is no WifiManager or the
     * configured list is null, and null entries are skipped.
     */
    public boolean checkWifiConfigured(String ssid) {

        if (mWifiManager == null) {
            return false;
        }
        List<WifiConfiguration> wifiConfigs = mWifiManager.getConfiguredNetworks();
        if (wifiConfigs == null) {
            return false;
        }

        for (WifiConfiguration curr : wifiConfigs) {
            if (curr == null || curr.SSID == null) {
                continue;
            }
            if (curr.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronized so that overlapping policy applications run one at a time and do not interleave
     * the compare, configure and store steps.
     */
    public synchronized void applyWifiPolicy(PolicyProperties policy, CertificateResponseMsg certResponseMsg) {

        Log.d("applyWifiPolicy");

        WifiConfig newWifiCfg = getWifiConfig(policy, certResponseMsg);

        if (newWifiCfg == null) {
            Log.d("No wifi configuration. Skip");
            return;
        }

        String wifiHash = getWifiHash(newWifiCfg);
        // Both checks are needed: an unchanged hash alone is not enough, since a network removed
        // from the device since the last run must be added again.
        if (wifiHash.equals(mPrefs.getString(WIFI_CONFIG_HASH, "")) && checkWifiConfigured(newWifiCfg.wifi_ssid)) {
            Log.d("wifi configuration has not changed.");
            return;
        }

        Log.d("wifi configuration changed. Updating");
        configureWifi(newWifiCfg, certResponseMsg);
        mPrefs.putString(WIFI_CONFIG_HASH, wifiHash);
        return;
    }


    public boolean isWifiStateChangeReceiverRegistered() {

        return (mConnectedReceiver != null);

    }

    /**
     * Persists the SSID so the receiver can read it and fetches the location-awareness proxy the
     * receiver calls. It then listens for NETWORK_STATE_CHANGED broadcasts.
     */
    public void registerForWifiStateChange(String ssid) {

        mLocationAwareness = net.obralix.infra.ModuleRegistry.getProxy(this, ILocationAwareness.class, null);
        mPrefs.putString(POLICY_WIFI_SSID, ssid);

        Log.d("Register Wifi state change receiver. Give callback when connected/disconnected to wifi:" + ssid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        mConnectedReceiver = new WifiStateChangeReceiver();
        mContext.registerReceiver(mConnectedReceiver, filter);
    }

    /**
     * Clears the proxy and the stored SSID before unregistering, and nulls mConnectedReceiver so
     * the registration check reports false.
     */
    public void unregisterFromWifiStateChange() {
        mLocationAwareness = null;
        mPrefs.putString(POLICY_WIFI_SSID, null);

        Log.d("Unregister Wifi state change receiver.");
        mContext.unregisterReceiver(mConnectedReceiver);
        mConnectedReceiver = null;

    }

    /**
     * On each network-state broadcast it compares the current connection with the policy SSID from
     * Prefs. A disconnect is reported only if the last connected SSID was the policy SSID. A
     * connect reports to the location-awareness module and sends the local WIFI_CONNECTED_ACTION
     * broadcast when the SSIDs match.
     */
    private class WifiStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            mSsid = mPrefs.getString(POLICY_WIFI_SSID, null);

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // A missing NetworkInfo, or one that is not a connected Wi-Fi network, is treated
                // as a disconnect.
                if (info == null || !(info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI)) {
                    Log.d("Disconnected from wifi");

                    if (mConnectedWifi != null &&
                            mSsid.equals(mConnectedWifi)) {
                        mConnectedWifi = null;
                        mLocationAwareness.clientDisconnectedFromOnPremWifi();
                    }
                } else {

                    final WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
                    if (connectionInfo != null) {
                        mConnectedWifi = connectionInfo.getSSID().replaceAll(
                                "^\"|\"$", "");
                    }

                    Log.d("Connected to wifi: " + mConnectedWifi + ", policy has:" + mSsid);

                    if (mConnectedWifi.equals(mSsid)) {
                        mLocationAwareness.clientConnectedToOnPremWifi();
                        Intent msgIntent = new Intent(WIFI_CONNECTED_ACTION);
                        msgIntent.putExtra(WIFI_CONNECTED_EXTRA, mSsid);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(msgIntent);
                    }
                }
            }
        }
    }

    /**
     * Feeds each field as String.valueOf into MD5, so a null field hashes as the text "null". The
     * certificate serial number is added only when present, so a newly issued certificate changes
     * the hash. The 16-byte digest is returned base64-encoded, and a null config hashes to the
     * empty string.
     */
    private String getWifiHash(WifiConfig wifiConfig) {

        if (wifiConfig == null) {
            return "";
        }

        try {
            MessageDigest mdigest = MessageDigest.getInstance("MD5");
            mdigest.update(String.valueOf(wifiConfig.wifi_ssid).getBytes());
            mdigest.update(String.valueOf(wifiConfig.wifi_protocol).getBytes());
            mdigest.update(String.valueOf(wifiConfig.wifi_identity).getBytes());
            mdigest.update(String.valueOf(wifiConfig.wifi_password).getBytes());
            mdigest.update(String.valueOf(wifiConfig.wifi_anonymous_identity).getBytes());
            mdigest.update(String.valueOf(wifiConfig.wifi_eap_inner_authentication).getBytes());
            if (wifiConfig.wifi_cert_serialNumber != null) {
                mdigest.update(String.valueOf(wifiConfig.wifi_cert_serialNumber).getBytes());
            }
            byte[] hash = mdigest.digest();
            return PSUtils.base64Encode(hash);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("unable to get wifi config hash", e);
        }
    }

    private static final String WIFI_CONFIG_HASH = "wifi_config_hash";

    /**
     * Returns wifi configuration. Currently there is only one wifi configuration
     * per policy enforcement. Possible issue:
     * <p>
     * When two policies are enforced on device that may have two different wifi
     * configuration, the policy that is applied last would determine WiFi
     * network.
     */
    private WifiConfig getWifiConfig(PolicyProperties policy, CertificateResponseMsg certResponseMsg) {

        // With Wi-Fi disabled in the policy this returns null and applyWifiPolicy skips
        // configuration. Otherwise the policy fields are passed positionally to WifiConfig, with a
        // null serial number when there is no certificate response.
        if (policy.wifi_enabled == true) {
            BigInteger serialNum = null;

            if (certResponseMsg != null) {
                serialNum = certResponseMsg.serialNumber;
            }

            return new WifiConfig(policy.wifi_ssid, policy.wifi_protocol,
                    policy.wifi_username, policy.wifi_password,
                    policy.wifi_eap_identity, policy.wifi_eap_inner_authentication, serialNum);
        }
        return null;
    }

    /**
     * One-shot receiver: the finally block unregisters it after the first scan-results broadcast,
     * whether or not the SSID was found. A match enables network mAddStatus and passes true for
     * the second argument.
     */
    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            try {
                List<ScanResult> results = mWifiManager.getScanResults();
                for (ScanResult result : results) {
                    // Scan results carry SSIDs without quotes, so they compare directly with the
                    // unquoted mSsid.
                    if (result.SSID.equals(mSsid)) {
                        Log.d("enable wifi status " + mWifiManager.enableNetwork(mAddStatus, true));
                        return;
                    }
                }
                Log.d("Could not find wifi network.");
            } finally {
                mContext.unregisterReceiver(this);
            }
        }
    };

    /**
     * Removes the network configured last time before mSsid is overwritten with the new SSID, then
     * builds, adds and saves the new entry. Only if it was added does it scan so the scan receiver
     * can enable it.
     */
    public void configureWifi(WifiConfig wifiConfig, CertificateResponseMsg certResponseMsg) {

        WifiConfiguration config = null;
        WifiProtocol protocol = null;
        if (wifiConfig == null || wifiConfig.wifi_ssid == null) {
            Log.d("configureWifi failed- One of the input params is null");
            return;
        }

        Log.d("configureWifi ssid - " + wifiConfig.wifi_ssid + ". Protocol - "
                + wifiConfig.wifi_protocol);

        //Clean up previous network if it exists
        forgetCurrentWifi();

        mSsid = wifiConfig.wifi_ssid;

        int protocol_id = -1;
        // The protocol string is first mapped to an index; an unmatched string leaves -1, which
        // reaches the default branch below. By then the previous network has already been
        // forgotten.
        switch (wifiConfig.wifi_protocol) {
            case WIFI_PROTOCOL_WPA2:
                protocol_id = 0;
                break;
            case WIFI_PROTOCOL_WEP:
                protocol_id = 1;
                break;
            case WIFI_PROTOCOL_EAP_TLS:
                protocol_id = 2;
                break;
            case WIFI_PROTOCOL_EAP_TTLS:
                protocol_id = 3;
                break;
            case WIFI_PROTOCOL_EAP_PEAP:
                protocol_id = 4;
                break;
        }

        switch (protocol_id) {
            case 0:
                // WPA2
                protocol = new Wpa2WifiProtocol();
                break;
            case 1:
                // WEP
                protocol = new WepWifiProtocol();
                break;
            case 2:
                // EAP-TLS
                protocol = new EapTlsWifiProtocol();
                break;
            case 3:
                // EAP-TTLS
                protocol = new EapTtlsWifiProtocol();
                break;
            case 4:
                // EAP-PEAP
                protocol = new PeapWifiProtocol();
                break;
            default:
                // unknown wifi protocol
                Log.e("configureWifi failed- unknown wifi protocol ");
                return;
        }

        config = protocol.createWifiConfig(wifiConfig, certResponseMsg);

        if (config != null) {
            // addNetwork returns the new network id, or -1 on failure, in which case nothing is
            // saved or scanned.
            mAddStatus = mWifiManager.addNetwork(config);
            Log.d("add wifi network " + mAddStatus);
            if (mAddStatus != -1) {
                Log.d("save wifi status " + mWifiManager.saveConfiguration());

                if ((wifiConfig.wifi_protocol.equals(WIFI_PROTOCOL_EAP_PEAP) || wifiConfig.wifi_protocol.equals(WIFI_PROTOCOL_EAP_TTLS))) {
                    if (TextUtils.isEmpty(wifiConfig.wifi_password)
                            || TextUtils.isEmpty(wifiConfig.wifi_identity)) {
                        // PEAP and TTLS networks without both identity and
                        // password are saved but not enabled.
                        return;
                    }
                }

                // Registration follows startScan so the one-shot scan receiver handles the results
                // of this scan.
                mWifiManager.startScan();
                IntentFilter filter = new IntentFilter();
                filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                mContext.registerReceiver(mScanReceiver, filter);

            }
        } else {
            Log.e("configureWifi failed.");
        }
    }

    /**
     * Does nothing while mSsid is null or empty.
     */
    public void forgetCurrentWifi() {
        if (!TextUtils.isEmpty(mSsid)) {
            forgetWifi(mSsid);
        }
    }

    /**
     * Each configured entry whose quoted SSID matches is removed, so duplicate entries for the
     * same SSID all go.
     */
    public void forgetWifi(String ssid) {

        List<WifiConfiguration> wlist = mWifiManager.getConfiguredNetworks();
        if (wlist != null && wlist.size() > 0) {
            for (WifiConfiguration curr : wlist) {
                if (curr.SSID.equals("\"" + ssid + "\"")) {
                    Log.d("removed old configuration for network " + ssid);
                    Log.d("Remove network returned "
                            + mWifiManager.removeNetwork(curr.networkId));
                }
            }

        }
    }

}
