/*
 * Installs the Wi-Fi network described by a policy into the device's saved networks through
 * WifiManager, and skips the work when nothing has changed. applyWifiPolicy builds a WifiConfig
 * from the policy, hashes its ssid, password and protocol, and compares the hash with the one
 * stored in Prefs. If the hashes match and the network is still saved, it stops there. Otherwise
 * configureWifi removes saved entries with that SSID and adds a fresh WPA2 or WEP entry, and then
 * the new hash is stored. The method is synchronized, so overlapping policy updates cannot
 * interleave removal, addition and the hash write.
 */
package net.obralix.modules.system;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.WifiConfig;

import org.slf4j.Logger;

public class WifiConfigurationManager {
    private static Context context;
    private WifiManager mWifiManager;
    private static Logger logger=PSUtils.getClassLogger();
    Prefs mPrefs=null;
	private static final String WIFI_CONFIG_HASH = "wifi_config_hash";

    public WifiConfigurationManager(Context ctx,Prefs prefs){
        mWifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        mPrefs=prefs;
    }

    /**
     * Returns true if wifi is configured for the specified ssid
     * @param ssid the network name, without quotes
     */
    public boolean checkWifiConfigured(String ssid){
        boolean enabled=false;
        if(mWifiManager!=null){
            List<WifiConfiguration> configlist=mWifiManager.getConfiguredNetworks();
            if(configlist!=null){
                for (WifiConfiguration config : configlist) {
                    // Saved configurations hold the SSID wrapped in double quotes, so the plain
                    // name is quoted before the comparison. For example, MyNet is matched against
                    // "MyNet" with the quotes included.
                    if((config!=null)&&(config.SSID!=null)&&(config.SSID.equals("\""+ssid+"\""))){
                        enabled=true;
                        break;
                    }
                }
            }
        }
        return enabled;
    }

    public synchronized void applyWifiPolicy(PolicyProperties policy){
        logger.debug("applyWifiPolicy");
        String hash=getWifiHash(policy);
        WifiConfig config=getWifiConfig(policy);
        if(config==null) {
            logger.debug("No wifi configuration. Skip");
        } else if(hash.equals(mPrefs.getString(WIFI_CONFIG_HASH, "")) && checkWifiConfigured(config.wifi_ssid)){
            logger.debug("wifi configuration has not changed.");
        } else{
            logger.debug("wifi configuration changed. Updating");
            int status=configureWifi(config);
            logger.debug("configureWifi returned status "+status);
            mPrefs.putString(WIFI_CONFIG_HASH, hash);
        }
    }

    /**
     * Returns an empty string when the policy has Wi-Fi disabled. Each field is joined to an empty
     * string, so a null field is digested as the text null instead of throwing. The MD5 result is
     * Base64 encoded.
     */
    private String getWifiHash(PolicyProperties policy){
        WifiConfig config=getWifiConfig(policy);
        String hashString="";
        if(config==null){
            return hashString;
        }
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update((config.wifi_ssid+"").getBytes());
            digest.update((config.wifi_password+"").getBytes());
            digest.update((config.wifi_protocol+"").getBytes());
            hashString=PSUtils.base64Encode(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("unable to get wifi config hash",e);
        }
        return hashString;
    }

    /**
     * Returns the id given by addNetwork, which is -1 on failure. It also returns -1 when config
     * or its SSID is null, or when the protocol is neither WPA2 nor WEP.
     */
    private int configureWifi(WifiConfig config){
        int status=-1;
        if ((config!=null)&&(config.wifi_ssid != null)) {
            logger.debug("configureWifi ssid - "+config.wifi_ssid);
            String ssid=config.wifi_ssid;
            String pass=config.wifi_password;
            //if wifi is already configured for this ssid, delete configuration for ssid
            if (checkWifiConfigured(ssid)){
                forgetWifi(ssid);
            }
            //Reconfigure the wifi
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid+ "\"";

            if("WPA2".equals(config.wifi_protocol)){
                // The passphrase is wrapped in quotes so that WifiManager reads it as ASCII text
                // rather than as a hex key.
                conf.preSharedKey = "\""+pass+"\"";
                status= mWifiManager.addNetwork(conf);
            }
            else if("WEP".equals(config.wifi_protocol)){
                // WEP sets key slot 0 as the transmit key, with key management NONE and the WEP40
                // group cipher.
                conf.wepKeys[0] = "\"" + pass + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                status= mWifiManager.addNetwork(conf);
            } else{
                logger.error("unknown wifi protocol ");
            }
        }
        return status;
    }

    /**
     * Removes every saved entry whose quoted SSID matches, not only the first one, and logs the
     * result of each removeNetwork call.
     */
    private void forgetWifi(String ssid){
        boolean status;
        List<WifiConfiguration> preconfiguredNetworks = mWifiManager.getConfiguredNetworks();
        if(preconfiguredNetworks == null || preconfiguredNetworks.size()<=0)
            return;
        else{
            for(WifiConfiguration existingConfig : preconfiguredNetworks)
            {
                if (existingConfig.SSID.equals("\"" + ssid+ "\"")){
                    logger.debug("removed old configuration for network "+ssid);
                    status=mWifiManager.removeNetwork(existingConfig.networkId);
                    logger.debug("Remove network returned "+status);
                }
            }
        }
    }

    /**
     * Returns null when Wi-Fi is disabled in the policy. Otherwise it copies the ssid, protocol
     * and password and leaves the other WifiConfig fields null.
     */
    private WifiConfig getWifiConfig(PolicyProperties properties){
        WifiConfig config = null;
        if (properties.wifi_enabled) {
            config = new WifiConfig(properties.wifi_ssid, properties.wifi_protocol, null, properties.wifi_password, null, null, null);
        }
        return config;
    }
}
