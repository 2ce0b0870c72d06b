package net.jalnero.junos.pulse.android.smartconnectionset;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.StringUtil;

/**
 * This class represents a set of Gateways(Smart Connection set) and the
 * current URL (best URL from the set) to which the client is connected.
 * 
 * 
 */
public class SmartConnectionSetVpnProfile extends VpnProfile {

	public static final String URL_SEPARATOR = "|";
	private String currentActiveUrl;
	private String connectionSet;

	/**
	 * Normalizes every non-empty url of the set with StringUtil.fixURL
	 * 
	 * @param aUrls String
	 * @return String
	 */
	private String getPrefixedUrls(String aUrls) {
		// Splitting based on character '|' - escaped by splitting from Pattern class
		String[] urlSet = aUrls.split(Pattern.quote(URL_SEPARATOR));
		
		StringBuilder sb = new StringBuilder();
		for (String url : urlSet) {
			if(!url.isEmpty()) {
				sb.append(StringUtil.fixURL(url.trim()));
				sb.append(URL_SEPARATOR);
			}
		}
		String prefixedUrls = sb.toString();
		if (prefixedUrls.isEmpty()) {
			return prefixedUrls;
		}
		return prefixedUrls.substring(0, prefixedUrls.length() - 1); // Removing trailing '|'
	}

	@Override
	public boolean equals(Object aObj) {
		
		boolean isEqual = false;
		// A null argument throws here rather than returning false.
		if(SmartConnectionSetVpnProfile.class == aObj.getClass()) {
			SmartConnectionSetVpnProfile passedSCSProfObj = (SmartConnectionSetVpnProfile) aObj;
			isEqual = super.equals(aObj) && (TextUtils.equals(passedSCSProfObj.connectionSet, this.connectionSet));
		}
		return isEqual; 
	}
	
	/**
	 * @return the connectionSet
	 */
	public String getConnectionSet() {
		return connectionSet;
	}

	@Override
	public String getCurrentActiveURL() {
		return currentActiveUrl;
	}

	/**
	 * Smart connection set urls. Every url of the set is normalized with
	 * StringUtil.fixURL.
	 * 
	 * @param aConnectionSet '|' separated urls
	 */
	public void setConnectionSet(String aConnectionSet) {
		if (aConnectionSet != null) {
			connectionSet = getPrefixedUrls(aConnectionSet);
		} else {
			connectionSet = null;
		}
	}
	
	public void setCurrentActiveUrl(String aCurrentActiveUrl) {
		currentActiveUrl = aCurrentActiveUrl;
		// Notifies the application only when it exists, so outside a running app the field is set
		// silently.
		if (JunosApplication.getApplication() != null) {
			JunosApplication.getApplication().setActiveVpnUrl();	
		}
	}


}
