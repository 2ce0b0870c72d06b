package net.jalnero.junos.pulse.android.enterprise;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.mdm.UserCredentials;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyListener;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyManager;
import net.jalnero.junos.pulse.android.util.Log;

/**
 * This class is responsible for provisioning WiFi connections.
 */
public class WiFiProvisioningManager {

    private final String TAG = WiFiProvisioningManager.class.getName();
    private String mWifiPolicies = null;
    private int mNumWifiProvisioned = 0;
    private HashMap<String, UserCredentials> mCredentialMap = null;
    private ProvisioningListener mCallback = null;

    // Dependency injected object that helps in installing the wifi profiles.
    private WifiPolicyListener mWifiPolicyListenerImpl = null;

    /**
     * Constructor for WiFi provisioning manager.
     *
     * @param xmlMatcher the regex matcher for extracting wifi policies snippet
     * from the xml.
     */
    public WiFiProvisioningManager(Matcher xmlMatcher,
            HashMap<String, UserCredentials> credentialMap,
            ProvisioningListener callback) {

        // Only the first match is used; any further policy blocks in the input are ignored. With
        // no match the policies stay null and the count stays 0.
        if (xmlMatcher.find()) {
            mWifiPolicies = xmlMatcher.group();
            mNumWifiProvisioned = getWifiPolicyCount(mWifiPolicies);
        }

        mCredentialMap = credentialMap;
        mCallback = callback;
        mWifiPolicyListenerImpl = new WifiPolicyManager();
    }

    public int getNumWifiProvisioned() {
        return mNumWifiProvisioned;
    }

    public void provision() {

        Log.d(TAG, "Provisioning wifi profiles.");
        // Provisioning is done in an asynchronous manner from a separate thread.
        new Thread(new Runnable() {
            public void run() {
                try {

                    installWifiProfiles();
                    // 3 = WiFi status type, 1 = success
                    mCallback.onProvisionComplete(EnterpriseUtil.PROVISION_TYPE_WIFI, EnterpriseUtil.PROVISION_RESULT_SUCCESS);
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to provision WiFi.", ex);
                    // 3 = WiFi status type, 0 = failure
                    mCallback.onProvisionComplete(EnterpriseUtil.PROVISION_TYPE_WIFI, EnterpriseUtil.PROVISION_RESULT_FAIL);
                }
            }
        }).start();
    }

    /**
     * With no policies found nothing is installed, yet provision() still reports success.
     */
    private void installWifiProfiles() {
        // Only hand the policies over when at least one was found.
        if (mNumWifiProvisioned > 0) {

            // Install the wifi profiles.
            mWifiPolicyListenerImpl.onWifiPolicyReceived(
                    mWifiPolicies, mCredentialMap);

        }
    }

    /**
     * Determine the number of Wifi policies contained in the SmP file by
     * counting the occurences of </wifiNetworkConfig> tag.
     *
     * @return the total number of Wifi policies contained in the SmP file.
     */
    private int getWifiPolicyCount(String wifiPolicyXmlSnippet) {

        // The count is the number of closing tags, so a snippet with two complete configs gives 2;
        // an unclosed config is not counted.
        Pattern pattern = Pattern.compile("</wifiNetworkConfig>");
        Matcher matcher = pattern.matcher(wifiPolicyXmlSnippet);
        int count = 0;
        while (matcher.find())
            count++;

        return count;
    }

    public void setWifiPolicyListenerMock(WifiPolicyListener mockWifiWrapper) {
        mWifiPolicyListenerImpl = mockWifiWrapper;
    }
}
