/*
 * Holds the raw Wi-Fi XML section cut out by the parser's matcher and applies it, together with
 * the credential map, on a background thread, then reports one Wi-Fi result. The network count
 * comes from counting closing wifiNetworkConfig tags in that text.
 */
package net.jalnero.junos.pulse.android.provisioning;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.credentials.Credential;
import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyHandler;
import net.jalnero.junos.pulse.android.mdm.wifi.WifiPolicyManager;
import net.jalnero.junos.pulse.android.util.Log;

public class WifiProvisioner 
{
	private final String tag = WifiProvisioner.class.getName();
	
	private String configXml = null;
	private int networkCount = 0;
	private HashMap<String, Credential> wifiCredentials = null;
	private ProvisionCallback callback = null;
	private WifiPolicyHandler wifiApplier = null;
	
	public WifiProvisioner(Matcher wifiMatcher, HashMap<String, Credential> wifiCredentials, ProvisionCallback callback)
	{
		// find runs once here; with no Wi-Fi section, configXml stays null and networkCount stays
		// 0.
		if (wifiMatcher.find())
		{
			configXml = wifiMatcher.group();
			networkCount = countNetworkConfigs(configXml);
		}
		
		this.wifiCredentials = wifiCredentials;
		this.callback = callback;
		
		wifiApplier = new WifiPolicyManager();
	}
	
	private void applyWifi()
	{
		// With zero networks nothing is applied, but provisionAsync still reports success.
		if (networkCount > 0)
		{
			wifiApplier.applyPolicy(configXml, wifiCredentials);
		}
	}
	
	public int getNetworkCount()
	{
		return networkCount;
	}
	
	public void provisionAsync() 
	{
		Log.d(tag, "Provisioning wifi profiles.");
		
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					applyWifi();
					callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_WIFI, EnterpriseUtil.PROVISION_RESULT_SUCCESS);
				}
				catch(Exception ex)
				{
					Log.e(tag, "Failed to provision WiFi.", ex);
					callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_WIFI, EnterpriseUtil.PROVISION_RESULT_FAIL);
				}
			}
			
		}).start();
	}
	
	/**
	 * Counts closing tags as plain text, so two configs give 2. The outer </wifiNetworkConfigs>
	 * does not match because of its trailing s, and self-closing <wifiNetworkConfig/> elements are
	 * not counted.
	 */
	private int countNetworkConfigs(String wifiContent)
	{
		Matcher matcher = Pattern.compile("</wifiNetworkConfig>").matcher(wifiContent);
		int count = 0;
		while(matcher.find())
		{
			count++;
		}
		
		return count;
	}
}
