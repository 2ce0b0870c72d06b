/*
 * Applies a Wi-Fi policy to the device and tracks whether it is on the policy network.
 * applyWifiPolicy turns policy properties into WifiSettings and hashes them. It calls
 * configureWifi only when that hash differs from the one saved in Preferences or the network is
 * missing. configureWifi removes earlier entries for the previous policy SSID, picks a strategy by
 * protocol, adds and saves the network, then scans and enables it once the SSID is seen. A
 * separate receiver compares each connect and disconnect with the SSID saved under
 * policy_wifi_ssid and notifies a LocationAwareness proxy. One instance comes from getInstance,
 * and policySsid, connectedSsid and networkId are shared by these paths.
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

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.location2.LocationAwareness;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.WifiSettings;
import net.obralix.modules.system.Preferences;

/* This is the class that creates objects of different wifi configuration
 * strategies & manages WifiManager (Network add, saving network etc)
 */

public class WifiPolicyManager {

    static {
        // The returned logger is discarded; the call runs once, when the class loads.
        CommonUtils.getCallerLogger();
    }

    private Context appContext;
    private WifiManager wifiManager;

    private WifiStateReceiver stateReceiver;

    private LocationAwareness callbacks;
    /**
     * Holds the two keys used here: policy_wifi_ssid and wifi_config_hash.
     */
    Preferences settings = null;

    /**
     * connectedSsid is the last connected SSID with quotes stripped. policySsid is set by
     * configureWifi and reloaded from preferences on each state broadcast.
     */
    private String connectedSsid, policySsid;
    private static WifiPolicyManager instance;

    /**
     * Id from the latest addNetwork; the scan receiver enables this id.
     */
    private int networkId;

    /**
     * One-shot receiver registered after a scan starts. It enables the policy network when its
     * SSID appears in the results, and the finally block unregisters it whether or not the SSID
     * was found.
     */
    private BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                List<ScanResult> results = wifiManager.getScanResults();
                for (ScanResult scanResult : results) {

                    // ScanResult SSIDs carry no quotes, so they compare directly with the unquoted
                    // policySsid.
                    if (scanResult.SSID.equals(policySsid)) {

                        Log.d("enable wifi status " + wifiManager.enableNetwork(networkId, true));

                        return;
                    }
                }
                Log.d("Could not find wifi network.");
            } finally {

                appContext.unregisterReceiver(this);

            }
        }
    };

    /**
     * Private so callers go through getInstance; the context is kept for system services and
     * receiver registration.
     */
    private WifiPolicyManager(Context context, Preferences p) {

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        settings = p;
        appContext = context;

    }

    /**
     * Wi-Fi must first be reported connected; the current SSID is then stripped of one leading and
     * one trailing quote, so "corp" becomes corp and callers must pass the SSID unquoted. Updates
     * connectedSsid as a side effect.
     */
    public boolean isConnectedToSsid(String ssid) {

        ConnectivityManager connManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi != null && mWifi.isConnected() && mWifi.getType() == ConnectivityManager.TYPE_WIFI) {

            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null)
                connectedSsid = (info.getSSID()).replaceAll("^\"|\"$", "");

            if (connectedSsid.equals(ssid))
                return true;
        }

        return false;
    }

    /**
     * Saves the SSID to preferences so WifiStateReceiver can read it on every broadcast, then
     * registers a new receiver for network state changes. Each call replaces stateReceiver with a
     * fresh instance.
     */
    public void registerWifiStateReceiver(String ssid) {

        callbacks = ModuleRegistry.getProxy(this, LocationAwareness.class, null);

        settings.putString("policy_wifi_ssid", ssid);

        Log.d("Register Wifi state change receiver. Give callback when " +
                "connected/disconnected to wifi:" + ssid);

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        stateReceiver = new WifiStateReceiver();
        appContext.registerReceiver(stateReceiver, filter);
    }

    /**
     * The instance is created on the first call; later calls ignore their arguments and return it.
     */
    public static WifiPolicyManager getInstance(Context context, Preferences p) {
        if (instance == null)
            instance = new WifiPolicyManager(context, p);

        return instance;
    }

    public boolean isStateReceiverRegistered() {
        return (stateReceiver != null);
    }

    /**
     * Every configured entry whose quoted SSID matches is removed, not only the first.
     */
    public void removeExistingConfigurations(String ssid) {

        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();

        if (configuredNetworks != null && configuredNetworks.size() > 0) {
            for (WifiConfiguration cfg : configuredNetworks) {
                if (cfg.SSID.equals("\"" + ssid + "\"")) {
                    Log.d("removed old configuration for network " + ssid);
                    Log.d("Remove network returned " + wifiManager.removeNetwork(cfg.networkId));
                }
            }
        }
    }

    /**
     * Returns true at the first configured entry whose quoted SSID matches, skipping null entries
     * and null SSIDs.
     */
    public boolean hasConfiguredNetwork(String ssid) {
        if (wifiManager == null) return false;
        final List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) return false;
        for (final WifiConfiguration configuredNetwork : configuredNetworks) {
            if (configuredNetwork != null && configuredNetwork.SSID != null && configuredNetwork.SSID.equals("\"" + ssid + "\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Call only after registerWifiStateReceiver; clearing stateReceiver makes
     * isStateReceiverRegistered report false.
     */
    public void unregisterWifiStateReceiver() {

        callbacks = null;
        settings.putString("policy_wifi_ssid", null);

        Log.d("Unregister Wifi state change receiver.");
        appContext.unregisterReceiver(stateReceiver);
        stateReceiver = null;
    }

    /**
     * On a Wi-Fi connect to the policy SSID, calls onWifiConnectedToOnPrem and sends a local
     * WifiConnected broadcast carrying that SSID. On any other state, if the last connected SSID
     * was the policy SSID, it clears connectedSsid and calls onWifiDisconnectedFromOnPrem.
     */
    private class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Reread from preferences on each broadcast, so the value saved by
            // registerWifiStateReceiver is used.
            policySsid = settings.getString("policy_wifi_ssid", null);

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {

                NetworkInfo mNetworkInfo = intent
                        .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (mNetworkInfo != null && mNetworkInfo.isConnected()
                        && mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null)
                        connectedSsid = (info.getSSID()).replaceAll("^\"|\"$", "");

                    Log.d("Connected to wifi: " + connectedSsid + ", policy has:" + policySsid);

                    if (connectedSsid.equals(policySsid)) {
                        callbacks.onWifiConnectedToOnPrem();

                        Intent wifiIntent = new Intent("WifiConnected");
                        wifiIntent.putExtra("WifiConnectedExtra", policySsid);
                        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast((wifiIntent));
                    }
                } else {
                    Log.d("Disconnected from wifi");
                    // Clearing connectedSsid means repeated disconnect broadcasts notify only
                    // once.
                    if (connectedSsid != null && policySsid.equals(connectedSsid)) {
                        connectedSsid = null;
                        callbacks.onWifiDisconnectedFromOnPrem();
                    }
                }
            }
        }
    }

    /**
     * Synchronized so two policy updates do not interleave the hash check, the configuration and
     * the hash save.
     */
    public synchronized void applyWifiPolicy(PolicyProperties policyProperties, CertificateResponseMsg certificateResponseMsg) {
        Log.d("applyWifiPolicy");
        WifiSettings wifiSettings = buildSettings(policyProperties, certificateResponseMsg);
        if (wifiSettings == null) {
            Log.d("No wifi configuration. Skip");
            return;
        }
        final String configHash = computeConfigHash(wifiSettings);
        // Skipped only when the hash matches and the network is still configured; a network
        // removed from the device is rebuilt even though the policy is unchanged.
        if (configHash.equals(settings.getString("wifi_config_hash", "")) && hasConfiguredNetwork(wifiSettings.ssid)) {
            Log.d("wifi configuration has not changed.");
        } else {

            Log.d("wifi configuration changed. Updating");

            configureWifi(wifiSettings, certificateResponseMsg);

            // Saved after configureWifi returns, so a later identical policy is skipped while the
            // network exists.
            settings.putString("wifi_config_hash", configHash);
        }
    }

    /**
     * Returns null when Wi-Fi is disabled in the policy. The certificate serial number acts as a
     * nonce, so a new certificate changes the hash.
     */
    private WifiSettings buildSettings(final PolicyProperties policyProperties, final CertificateResponseMsg certificateResponseMsg) {
        if (policyProperties.wifi_enabled) {
            BigInteger nonce = null;
            if (certificateResponseMsg != null) {
                nonce = certificateResponseMsg.serialNumber;
            }
            return new WifiSettings(
                    policyProperties.wifi_ssid,
                    policyProperties.wifi_protocol,
                    policyProperties.wifi_username,
                    policyProperties.wifi_password,
                    policyProperties.wifi_eap_identity,
                    policyProperties.wifi_eap_inner_authentication,
                    nonce
            );
        }
        return null;
    }

    /**
     * Each field goes in through String.valueOf, so a null field contributes the text null, and
     * the fields are fed back to back with no separator. The serial number is added only when
     * present.
     */
    private String computeConfigHash(final WifiSettings wifiSettings) {
        if (wifiSettings == null) return "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(String.valueOf(wifiSettings.ssid).getBytes());
            digest.update(String.valueOf(wifiSettings.protocol).getBytes());
            digest.update(String.valueOf(wifiSettings.username).getBytes());
            digest.update(String.valueOf(wifiSettings.password).getBytes());
            digest.update(String.valueOf(wifiSettings.eapIdentity).getBytes());
            digest.update(String.valueOf(wifiSettings.eapInnerAuthentication).getBytes());
            if (wifiSettings.serialNumber != null)
                digest.update(String.valueOf(wifiSettings.serialNumber).getBytes());
            return CommonUtils.bytesToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this path is not expected in practice.
            throw new RuntimeException("unable to get wifi config hash", e);
        }
    }

    /**
     * Order matters: validate, remove the entries for the old policySsid, record the new SSID,
     * build, add, save, then scan.
     */
    public void configureWifi(WifiSettings wifiSettings, CertificateResponseMsg certificateResponseMsg) {

        if (wifiSettings == null || wifiSettings.ssid == null) {
            Log.d("configureWifi failed- One of the input params is null");
            return;
        }

        Log.d("configureWifi ssid - " + wifiSettings.ssid + ". Protocol - " + wifiSettings.protocol);

        // This runs before policySsid is overwritten, so it removes entries for the previous SSID
        // even when the policy changed the SSID.
        removePreviousConfiguration();

        policySsid = wifiSettings.ssid;

        WifiConfiguration configuration = null;
        WifiConfigStrategy strategy = null;

        // Protocol names must match these strings exactly, including case.
        switch (wifiSettings.protocol) {

            case "WPA2-Enterprise-EAP-TLS":
                strategy = new EapTlsWifiConfig();
                break;

            case "WEP":
                strategy = new WepWifiConfig();
                break;

            case "WPA2":
                strategy = new Wpa2WifiConfig();
                break;

            case "WPA2-Enterprise-EAP-TTLS":
                strategy = new EapTtlsWifiConfig();
                break;

            case "WPA2-Enterprise-EAP-PEAP":
                strategy = new EapPeapWifiConfig();
                break;
            default:
                Log.e("configureWifi failed- unknown wifi protocol ");
                return;
        }

        // The EAP builders return null below API 18, and the TLS builder also returns null for an
        // unusable certificate; the WEP and WPA2 builders always return a configuration.
        configuration = strategy.createConfiguration(wifiSettings, certificateResponseMsg);

        if (configuration != null) {

            // addNetwork returns -1 on failure, and the rest is then skipped.
            networkId = wifiManager.addNetwork(configuration);

            Log.d("add wifi network " + networkId);

            if (networkId != -1) {

                Log.d("save wifi status " + wifiManager.saveConfiguration());

                // no need to do scan if no username or password is entered
                boolean ignore = false;

                // For PEAP or TTLS with an empty username or password, the network is added and
                // saved but not scanned for or enabled.
                if ((wifiSettings.protocol.equals("WPA2-Enterprise-EAP-PEAP")) ||
                        wifiSettings.protocol.equals("WPA2-Enterprise-EAP-TTLS")) {
                    if (TextUtils.isEmpty(wifiSettings.password) || TextUtils.isEmpty(wifiSettings.username))
                        ignore = true;
                }

                if (!ignore) {
                    wifiManager.startScan();

                    IntentFilter filter = new IntentFilter();
                    filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                    // When the results arrive, the receiver enables networkId and unregisters
                    // itself.
                    appContext.registerReceiver(scanResultsReceiver, filter);
                }
            }
        } else {
            Log.e("configureWifi failed.");
        }
    }

    /**
     * policySsid comes from configureWifi or a state broadcast; when it is empty, nothing is
     * removed.
     */
    public void removePreviousConfiguration() {
        if (!TextUtils.isEmpty(policySsid))
            removeExistingConfigurations(policySsid);
    }
}
