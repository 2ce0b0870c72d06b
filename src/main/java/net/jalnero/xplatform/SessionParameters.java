/*
 * Holds the session values of the active connection and saves them per connection. Values come in
 * through the setters and initFromTLVData. saveParameters writes each value to SettingsUtil under
 * the active profile's URL, flattens both bookmark lists into text and marks the session active.
 * restoreParameters reads the same keys back for the same profile, rebuilds the bookmark lists and
 * the SDP gateway list, and returns false when the stored session isn't active or has outlived its
 * timeout. Bookmarks named like webmail never enter the lists; their launch URL becomes the email
 * URL.
 */
package net.jalnero.xplatform;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;
import net.jalnero.junos.pulse.android.session.SessionUtils;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;

public class SessionParameters {

  /**
   * Log tag used only by saveParameters; the other log calls pass "VPN" or no tag.
   */
  private String TAG = "SessionParameters";
	private boolean m_ursInProgress;
	private String m_userName;
	private String m_fullName;
	/**
	 * Session lifetime in seconds; the expiry check in restoreParameters multiplies it by 1000 and
	 * treats 0 or less as no limit.
	 */
	private long m_maxTimeout;
	/**
	 * Session start in seconds; m_timeDiff is subtracted from it before it is compared with the
	 * device clock.
	 */
	private long m_firstAccess;
	/**
	 * Seconds subtracted from m_firstAccess to bring it onto the device clock in the expiry check.
	 */
	private int m_timeDiff;
	private String m_startURL;
	private String m_hashStr;
	private String m_SHA256hashStr;
	private boolean m_webEnabled;
	private boolean m_vpnEnabled;
	private boolean m_meetingEnabled;
	private String m_emailURL;
	private int m_smc_optimized;
	private String m_smc_location;
	private boolean m_FIPSEnabled;
	private boolean m_vpnFIPSEnforce;
	private boolean m_trustedServerCertRequired;
	private String m_serverId;
	private String m_byod_dev_id;
	private String m_byod_url;
	/**
	 * Stays null until set_byod_master_key runs; its length is kept separately in
	 * m_byod_master_key_len and is not taken from the array.
	 */
	private byte[] m_byod_master_key;
	private long m_byod_master_key_len;
	/**
	 * Both lists start empty and grow through addCustomBookmark, addRoleBookmark and
	 * restoreParameters; the getters hand out the live lists.
	 */
	private List<SessionWebBookmark> m_customBookmarks;
	private List<SessionWebBookmark> m_roleBookmarks;
	/**
	 * Bookmarks are saved in this format: each entry ends with a newline, its four fields are
	 * joined by carriage returns, and an empty field is written as EMPTY_TAG so every entry keeps
	 * exactly four fields.
	 */
	private static String ENTRY_SEPARATOR = "\n";
	private static String FIELD_SEPARATOR = "\r";
	private static String EMPTY_TAG = "<empty>";
	private boolean m_canScheduleMeetings;
	//Added for client analytics
	private boolean m_app_analytics_enabled_state;
	private boolean m_crash_analytics_enabled_state;
	private String m_sdp_policies;
	//added for accessing homepage if SDP resource 
	private List<SDPGatewayProfile> m_gatewayList = null;
	private boolean m_esp_mix_mode;
	private boolean m_FQDN_preffered_over_IP;
	private String m_ui_mode;
	
	static {
		// A missing native library is only logged; initFromTLVData reads through its stand-in.
		try {
			// Runs once, when the class is first loaded and before any instance exists.
			System.loadLibrary("SessionParams");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("loadLibrary failed");
		}
	}

	/**
	 * Sets every string field to "" so that the getters and saveParameters don't deal with null,
	 * and turns both analytics states on; the BYOD key stays null and m_canScheduleMeetings keeps
	 * the default false.
	 */
	public SessionParameters() {
		m_ursInProgress = false;
		m_userName = "";
		m_fullName = "";
		m_maxTimeout = 0;
		m_firstAccess = 0;
		m_timeDiff = 0;
		m_startURL = "";
		m_hashStr = "";
		m_SHA256hashStr = "";
		m_webEnabled = false;
		m_customBookmarks = new ArrayList<SessionWebBookmark>();
		m_roleBookmarks = new ArrayList<SessionWebBookmark>();
		m_vpnEnabled = false;
		m_meetingEnabled = false;
		m_emailURL = "";
		m_smc_optimized = 0;
		m_smc_location = "";
		m_FIPSEnabled = false;
		m_vpnFIPSEnforce = false;
		m_trustedServerCertRequired = false;
		m_serverId = "";
		m_byod_dev_id = "";
		m_byod_url = "";
		m_byod_master_key_len = 0;
		//Added for client analytics
		m_app_analytics_enabled_state = true;
		m_crash_analytics_enabled_state = true;
		m_sdp_policies = "";
		m_gatewayList = null;
		m_esp_mix_mode = false;
		m_FQDN_preffered_over_IP = false;
		m_ui_mode  ="";
	}

	// The native SessionParams library can't be had: its stand-in reads the TLV data.
	public void initFromTLVData(byte[] tlvData) { standin.SessionParamsLib.initFromTLVData(this, tlvData); }
	
	/**
	 * Compares the lower-cased name with "mobile webmail", so "Mobile WebMail" also matches; a
	 * bookmark with a null name throws NullPointerException here.
	 */
	private boolean isEmailBookmark(SessionWebBookmark sb) {
		String emailBookmarkName = "mobile webmail"; 
		String bookmarkName = sb.getName().toLowerCase();
		return bookmarkName.equals(emailBookmarkName);
	}

	/**
	 * Adds custom bookmark.
	 * 
	 * @param sb
	 */
	public void addCustomBookmark(SessionWebBookmark sb) {
		// A webmail bookmark only sets the email URL and is not listed; when several bookmarks
		// match, the last one added wins.
		if (isEmailBookmark(sb))
		{
			setEmailURL(sb.getLaunchURL());
		}
		else
			m_customBookmarks.add(sb);
	}

	/**
	 * Add role bookmark.
	 * 
	 * @param sb
	 */
	public void addRoleBookmark(SessionWebBookmark sb) {
		// Follows the same rule as addCustomBookmark, applied to the role list.
		if (isEmailBookmark(sb))
		{
			setEmailURL(sb.getLaunchURL());
		}
		else
			m_roleBookmarks.add(sb);
	}

	/**
	 * Backed by m_canScheduleMeetings, which the constructor leaves at false; it is saved and
	 * restored like the other flags.
	 */
	public boolean getCanScheduleMeetings() {
		return m_canScheduleMeetings;
	}

	/**
	 * Returns the hash string.
	 * 
	 * @return
	 */
	public String getCertHashStr() {
		return m_hashStr;
	}

	/**
	 * Returns the SHA256 hash string.
	 * 
	 * @return
	 */
	public String getCertSHA256HashStr() {
		return m_SHA256hashStr;
	}

	/**
	 * Returns the custom bookmark list.
	 * 
	 * @return
	 */
	public List<SessionWebBookmark> getCustomBookmarks() {
		return m_customBookmarks;
	}

	/**
	 * Returns the email URL.
	 * 
	 * @return
	 */
	public String getEmailURL() {
		return m_emailURL;
	}
	
	/**
	 * Returns the ESP Mix Mode is Enabled or disabled
	 * 
	 * @return
	 */
	public boolean getEspMixModeEnabled() {
		return m_esp_mix_mode;
	}

	/**
	 * Returns the FQDN preffered over IP is Enabled or disabled
	 * 
	 * @return
	 */
	public boolean getFQDNPrefferedOverIP() {
		return m_FQDN_preffered_over_IP;
	}

	/**
	 * Returns the m_FIPSEnabled state.
	 * 
	 * @return
	 */
	public boolean getFipsEnabled() {
		return m_FIPSEnabled;
	}

	/**
	 * Returns the m_firstAccess state.
	 * 
	 * @return
	 */
	public long getFirstAccess() {
		return m_firstAccess;
	}

	/**
	 * Returns the full name.
	 * 
	 * @return
	 */
	public String getFullName() {
		return m_fullName;
	}

	/**
	 * Returns the max timeout.
	 * 
	 * @return
	 */
	public long getMaxTimeout() {
		return m_maxTimeout;
	}

	/**
	 * Returns the meeting enabled state.
	 * 
	 * @return
	 */
	public boolean getMeetingEnabled() {
		return m_meetingEnabled;
	}

	/**
	 * Returns the role bookmark list.
	 * 
	 * @return
	 */
	public List<SessionWebBookmark> getRoleBookmarks() {
		return m_roleBookmarks;
	}

	/**
	 * Returns the list of gateway profile
	 * 
	 * @return
	 */
	public List<SDPGatewayProfile> getSdpGatetwaylist() {
		// Besides returning the list, stores its size in JunosApplication.gatewayListCount. A
		// missing or empty list sets the count to 0 and returns null, so callers only need to test
		// for null.
		if (m_gatewayList != null && m_gatewayList.size() > 0) {
		 JunosApplication.gatewayListCount = m_gatewayList.size();
			return m_gatewayList;
		 } else {
			JunosApplication.gatewayListCount = 0;
			return null;
		}
	}

	/**
	 * Returns the SDP policies.
	 * 
	 * @return
	 */
	public String getSdpPolicies() {
		return m_sdp_policies;
	}

	/**
	 * Returns the SMC optimized state.
	 * 
	 * @return
	 */
	public int getSmcEnabled() {
		return m_smc_optimized;
	}

	/**
	 * Returns the SMC URL.
	 * 
	 * @return
	 */
	public String getSmcUrl() {
		return m_smc_location;
	}

	/**
	 * Returns the start URL.
	 * 
	 * @return
	 */
	public String getStartURL() {
		return m_startURL;
	}

	/**
	 * Returns the time difference.
	 * 
	 * @return
	 */
	public int getTimeDiff() {
		return m_timeDiff;
	}

	/**
	 * Returns the m_ursInProgress state.
	 * 
	 * @return
	 */
	public boolean getURSInProgress() {
		return m_ursInProgress;
	}

	/**
	 * 
	 * @return UI mode APP or WEB
	 */
	public String getUiModeFromServer() {
		return m_ui_mode;
	}

	/**
	 * Returns the user name.
	 * 
	 * @return
	 */
	public String getUserName() {
		return m_userName;
	}

	/**
	 * Returns the vpn enabled state.
	 * 
	 * @return
	 */
	public boolean getVPNEnabled() {
		return m_vpnEnabled;
	}

	/**
	 * Returns the vpn FIPS enforce state.
	 * 
	 * @return
	 */
	public boolean getVpnFipsEnforce() {
		return m_vpnFIPSEnforce;
	}

	/**
	 * Returns the web enabled state.
	 * 
	 * @return
	 */
	public boolean getWebEnabled() {
		return m_webEnabled;
	}

	public byte[] get_byod_master_key() {
		// Returns a copy so callers can't change the stored key; throws NullPointerException if no
		// key has been set.
		return m_byod_master_key.clone();
	}

	public long get_byod_master_key_len() {
		return m_byod_master_key_len;
	}

	public String getbyod_dev_id() {
		return m_byod_dev_id;
	}

	public String getbyod_url() {
		return m_byod_url;
	}

  public boolean isAppAnalyticsEnabledState() {
    return m_app_analytics_enabled_state;
  }

  public boolean isCrashAnalyticsEnabledState() {
		return m_crash_analytics_enabled_state;
	}
	
	/**
	 * Reads back what saveParameters stored under the active profile's URL. If the session flag is
	 * off, it returns false before touching any field. If the session has expired, it clears the
	 * flag and returns false, with the fields through the bookmarks already loaded but not the
	 * SDP, ESP, FQDN and UI mode values. Bookmarks are appended to the current lists and do not
	 * replace them.
	 */
	public boolean restoreParameters() {
    //getting active profile to get connection name
    String connectionName = JunosApplication.getApplication().getActiveProfile().getUrl();
    
		if (!SettingsUtil.getVpnSessionActive(connectionName))
		{
			Log.d("VPN", "restoreParameters Vpn Session is not active");
			return false;
		}
		
		m_ursInProgress = SettingsUtil.getVpnUrsInProgress(connectionName);
		m_userName = SettingsUtil.getVpnUserName(connectionName);
		m_fullName = SettingsUtil.getVpnFullName(connectionName);
		m_maxTimeout = SettingsUtil.getVpnMaxTimeout(connectionName);
		m_firstAccess = SettingsUtil.getVpnFirstAccess(connectionName);
		m_timeDiff = SettingsUtil.getVpnTimeDiff(connectionName);
		m_startURL = SettingsUtil.getVpnStartURL(connectionName);
		m_hashStr = SettingsUtil.getVpnHashStr(connectionName);
		m_SHA256hashStr = SettingsUtil.getVpnSHA256hashStr(connectionName);
		m_webEnabled = SettingsUtil.getVpnWebEnabled(connectionName);
		m_vpnEnabled = SettingsUtil.getVpnVpnEnabled(connectionName);
		m_meetingEnabled = SettingsUtil.getVpnMeetingEnabled(connectionName);
		m_canScheduleMeetings = SettingsUtil.getVpnCanScheduleMeetings(connectionName);
		m_emailURL = SettingsUtil.getVpnEmailURL(connectionName);
		m_FIPSEnabled = SettingsUtil.getVpnFIPSEnabled(connectionName);
		m_vpnFIPSEnforce = SettingsUtil.getVpnVpnFIPSEnforce(connectionName);
		m_smc_location = SettingsUtil.getVpnAccelSmcUrl(connectionName);
		m_smc_optimized = SettingsUtil.getVpnAccelValue(connectionName);
		// The certificate flag is looked up from the active profile object, not from its URL key.
		m_trustedServerCertRequired = SettingsUtil.getTrustedServerCertRequired(JunosApplication.getApplication().getActiveProfile());
		m_serverId = SettingsUtil.getServerId(connectionName);
		
		String customBookmarks = SettingsUtil.getVpnCustomBookmarks(connectionName);
		if (!TextUtils.isEmpty(customBookmarks)) {
			String[] entryStrArray = customBookmarks.split(ENTRY_SEPARATOR);
			for (int i = 0; i < entryStrArray.length; i++) {
				if (TextUtils.isEmpty(entryStrArray[i]))
					continue;
				
				String[] fieldStrArray = entryStrArray[i].split(FIELD_SEPARATOR);
				// Four fields are guaranteed only because saveParameters writes EMPTY_TAG for
				// blanks: String.split drops trailing empty strings, so "a\rb\r\r" would give 2
				// fields. A value that itself contains a carriage return also fails this check and
				// is skipped.
				if (fieldStrArray.length != 4) {
					Log.d("VPN", "restoreParameters unexpected custom book marks: " + entryStrArray[i]);
					continue;
				}
				
				String name = fieldStrArray[0].equals(EMPTY_TAG) ? "" : fieldStrArray[0];
				String url = fieldStrArray[1].equals(EMPTY_TAG) ? "" : fieldStrArray[1];
				String launchURL = fieldStrArray[2].equals(EMPTY_TAG) ? "" : fieldStrArray[2];
				String description = fieldStrArray[3].equals(EMPTY_TAG) ? "" : fieldStrArray[3];

				SessionWebBookmark bookMark = new SessionWebBookmark(name, url, launchURL, description);
				m_customBookmarks.add(bookMark);				
			}
		}
		
		
		// Role bookmarks use the same format and checks as the custom bookmarks above.
		String roleBookmarks = SettingsUtil.getVpnRoleBookmarks(connectionName);
		if (!TextUtils.isEmpty(roleBookmarks)) {
			String[] entryStrArray = roleBookmarks.split(ENTRY_SEPARATOR);
			for (int i = 0; i < entryStrArray.length; i++) {
				if (TextUtils.isEmpty(entryStrArray[i]))
					continue;
				
				String[] fieldStrArray = entryStrArray[i].split(FIELD_SEPARATOR);
				if (fieldStrArray.length != 4) {
					Log.d("VPN", "restoreParameters unexpected role book marks: " + entryStrArray[i]);
					continue;
				}
				
				String name = fieldStrArray[0].equals(EMPTY_TAG) ? "" : fieldStrArray[0];
				String url = fieldStrArray[1].equals(EMPTY_TAG) ? "" : fieldStrArray[1];
				String launchURL = fieldStrArray[2].equals(EMPTY_TAG) ? "" : fieldStrArray[2];
				String description = fieldStrArray[3].equals(EMPTY_TAG) ? "" : fieldStrArray[3];

				SessionWebBookmark bookMark = new SessionWebBookmark(name, url, launchURL, description);
				m_roleBookmarks.add(bookMark);
			}
		}
		
		// check if the session has expired
		if (m_maxTimeout > 0)
		{
			long currTime = System.currentTimeMillis(); // ms
			// firstAccess and timeDiff are in seconds; their difference is converted to
			// milliseconds to match currentTimeMillis.
			long firstAccessTime = (m_firstAccess - m_timeDiff)*1000; // sec to ms

			// session is still active if currTime - firstAccessTime < maxTimeout
			if (((m_maxTimeout*1000) < (currTime - firstAccessTime))) // ms
			{
				Log.d("VPN", "restoreParameters session expired maxTimeout=" + m_maxTimeout + " firstAccess=" + m_firstAccess +
										" timeDiff=" + m_timeDiff + " currTime=" + currTime/1000); // sec
				// Clearing the flag makes the next restoreParameters return false at its first
				// check.
				SettingsUtil.setVpnSessionActive(false, connectionName);
				return false;
			}
		}
		// Rebuilds the gateway list from the stored policy XML; gatewayListCount is set from the
		// parsed list, not from what getFinalGatewayListOnResumeResult returns.
		m_sdp_policies = SettingsUtil.getSdpGatewayPolicies(connectionName);
		if (!TextUtils.isEmpty(m_sdp_policies)) {
			String sdp_policies = m_sdp_policies;
			SessionUtils sessionUtils = new SessionUtils();
			List<SDPGatewayProfile> gatewayList = sessionUtils.generateGatewaylistDataFromXml(sdp_policies);
			if (gatewayList != null) {
				JunosApplication.gatewayListCount = gatewayList.size();
				m_gatewayList = JunosApplication.getFinalGatewayListOnResumeResult(gatewayList);
			}
		}
		// These three values are read only when the session hasn't expired, after the gateway
		// list.
		m_esp_mix_mode     =     SettingsUtil.getVpnEspMixMode(connectionName);
		m_FQDN_preffered_over_IP     =     SettingsUtil.getVpnPrefferedFqdnOrIP(connectionName);
		m_ui_mode			=	SettingsUtil.getUiModeFromServer(connectionName);
				
		return true;
	}

	/**
	 * Writes every saved field under the active profile's URL and sets the session-active flag
	 * that restoreParameters checks before reading anything else.
	 */
	public void saveParameters() {
		Log.d("VPN", "SessionParameters: saveParams");
		//getting active profile to get connection name
	    String connectionName = JunosApplication.getApplication().getActiveProfile().getUrl();
	    
	    SettingsUtil.setVpnUrsInProgress(m_ursInProgress, connectionName);
      SettingsUtil.setVpnUserName(m_userName, connectionName);
      SettingsUtil.setVpnFullName(m_fullName, connectionName);
      SettingsUtil.setVpnMaxTimeout(m_maxTimeout, connectionName);
      SettingsUtil.setVpnFirstAccess(m_firstAccess, connectionName);
      SettingsUtil.setVpnTimeDiff(m_timeDiff, connectionName);
      SettingsUtil.setVpnStartURL(m_startURL, connectionName);
      SettingsUtil.setVpnHashStr(m_hashStr, connectionName);
      SettingsUtil.setVpnSHA256hashStr(m_SHA256hashStr, connectionName);
      SettingsUtil.setVpnWebEnabled(m_webEnabled, connectionName);
      SettingsUtil.setVpnVpnEnabled(m_vpnEnabled, connectionName);
      SettingsUtil.setVpnMeetingEnabled(m_meetingEnabled, connectionName);
      SettingsUtil.setVpnCanScheduleMeetings(m_canScheduleMeetings, connectionName);
      SettingsUtil.setVpnEmailURL(m_emailURL, connectionName);
      SettingsUtil.setVpnFIPSEnabled(m_FIPSEnabled, connectionName);
      SettingsUtil.setVpnVpnFIPSEnforce(m_vpnFIPSEnforce, connectionName);
      SettingsUtil.setVpnAccelSmcUrl(m_smc_location, connectionName);
      SettingsUtil.setVpnAccelValue(m_smc_optimized, connectionName);
      // Unlike the other values, the certificate flag is stored without the connection name.
      SettingsUtil.setTrustedServerCertRequired(m_trustedServerCertRequired);
		
		if (m_customBookmarks.size() > 0)
		{
			StringBuffer custBMBuf = new StringBuffer();
			for (int i = 0; i < m_customBookmarks.size(); i++) 
			{
				SessionWebBookmark b = m_customBookmarks.get(i);
				if (!TextUtils.isEmpty(b.getName()))
					custBMBuf.append(b.getName());
				else	
					custBMBuf.append(EMPTY_TAG);
				custBMBuf.append(FIELD_SEPARATOR);
				if (!TextUtils.isEmpty(b.getURL()))
					custBMBuf.append(b.getURL());
				else	
					custBMBuf.append(EMPTY_TAG);
				custBMBuf.append(FIELD_SEPARATOR);
				if (!TextUtils.isEmpty(b.getLaunchURL()))
					custBMBuf.append(b.getLaunchURL());
				else	
					custBMBuf.append(EMPTY_TAG);
				custBMBuf.append(FIELD_SEPARATOR);
				if (!TextUtils.isEmpty(b.getDescription()))
					custBMBuf.append(b.getDescription());
				else	
					custBMBuf.append(EMPTY_TAG);
				custBMBuf.append(ENTRY_SEPARATOR);
			}
			
			SettingsUtil.setVpnCustomBookmarks(custBMBuf.toString(), connectionName);
		}
		else
		{
		  // An empty list is stored as "", which restoreParameters skips with its isEmpty check,
		  // so bookmarks from an earlier session don't come back.
		  SettingsUtil.setVpnCustomBookmarks("", connectionName);
		}

		// Uses the same entry format as the custom bookmarks.
		if (m_roleBookmarks.size() > 0)
		{
			StringBuffer roleBMBuf = new StringBuffer();
			for (int i = 0; i < m_roleBookmarks.size(); i++) 
			{
				SessionWebBookmark b = m_roleBookmarks.get(i);
				if (!TextUtils.isEmpty(b.getName()))
					roleBMBuf.append(b.getName());
				else	
					roleBMBuf.append(EMPTY_TAG);
				roleBMBuf.append(FIELD_SEPARATOR);
				if (!TextUtils.isEmpty(b.getURL()))
					roleBMBuf.append(b.getURL());
				else	
					roleBMBuf.append(EMPTY_TAG);
				roleBMBuf.append(FIELD_SEPARATOR);
				if (!TextUtils.isEmpty(b.getLaunchURL()))
					roleBMBuf.append(b.getLaunchURL());
				else	
					roleBMBuf.append(EMPTY_TAG);
				roleBMBuf.append(FIELD_SEPARATOR);
				if (!TextUtils.isEmpty(b.getDescription()))
					roleBMBuf.append(b.getDescription());
				else	
					roleBMBuf.append(EMPTY_TAG);
				roleBMBuf.append(ENTRY_SEPARATOR);
			}
			
			SettingsUtil.setVpnRoleBookmarks(roleBMBuf.toString(), connectionName);
		}
		else
		{
		  SettingsUtil.setVpnRoleBookmarks("", connectionName);
		}
    SettingsUtil.setVpnSessionActive(true, connectionName);
    
    //Added for client analytics
    SettingsUtil.setAppAnalyticsEnabledState(m_app_analytics_enabled_state, connectionName);
    // The analytics states are saved, but restoreParameters doesn't read them back, so a restored
    // instance keeps the constructor's true values.
    SettingsUtil.setCrashAnalyticsEnabledState(m_crash_analytics_enabled_state, connectionName);
    SettingsUtil.setVpnEspMixMode(m_esp_mix_mode, connectionName);

    // For SDP profiles the field itself is overwritten, so getFQDNPrefferedOverIP also reports
    // true afterwards.
    if(JunosApplication.getApplication().getActiveProfile().isSDPProfile())
    		m_FQDN_preffered_over_IP = true;
    Log.d(TAG, "m_FQDN_preffered_over_IP : got from server"+m_FQDN_preffered_over_IP );
    SettingsUtil.setVpnPrefferedFqdnOrIP(m_FQDN_preffered_over_IP, connectionName);
    SettingsUtil.setUiModeFromServer(m_ui_mode, connectionName);
    
    // Policies are stored even when empty; a later restore then finds nothing and builds no
    // gateway list.
    SettingsUtil.setSdpGatewayPolicies(m_sdp_policies, connectionName);
	  	// An empty policy string ends the method here and leaves m_gatewayList unchanged.
	  	if (m_sdp_policies.equals("")) {
				Log.d(TAG, "m_sdp_policies is empty");
				return;
	  		}
			// get list of resource profile from XML
			String sdp_policies = m_sdp_policies;
			SessionUtils sessionUtils = new SessionUtils();
			// the gateway list is only built once
			if (m_gatewayList == null) {
					m_gatewayList = sessionUtils.generateGatewaylistDataFromXml(sdp_policies);
			}

    }
	
	public void setAppAnalyticsEnabledState(boolean blnState) {
		m_app_analytics_enabled_state = blnState;
	}
	
	public void setCanScheduleMeetings(boolean canScheduleMeetings) {
		m_canScheduleMeetings = canScheduleMeetings;
	}

	/**
	 * Sets the hash string.
	 * 
	 * @param hashStr
	 */
	public void setCertHashStr(String hashStr) {
		m_hashStr = hashStr;
	}

	/**
	 * Package-private, unlike the other setters, so only code in this package can change the
	 * crash-analytics state.
	 */
	void setCrashAnalyticsEnabledState(boolean blnState) {
		m_crash_analytics_enabled_state = blnState;
	}
	
	public void setEmailURL(String emailURL) {
		m_emailURL = emailURL;
	}

	/**
	 * Sets the esp mix mode is enabled or disabled.
	 * 
	 * @param esp_mix_mode
	 */
	public void setEspMixMode(boolean esp_mix_mode) {
		m_esp_mix_mode = esp_mix_mode;
	}

/**
	 * Sets the FQDN preffered over IP is Enabled or disabled.
	 * 
	 * @param FQDN_preffered_over_IP
	 */
	public void setFQDNPrefferedOverIP(boolean FQDN_preffered_over_IP) {
		m_FQDN_preffered_over_IP = FQDN_preffered_over_IP;
	}

	/**
	 * Sets the first access time.
	 * 
	 * @param firstAccess
	 */
	public void setFirstAccess(long firstAccess) {
		m_firstAccess = firstAccess;
	}

	/**
	 * Sets the full name string.
	 * 
	 * @param name
	 */
	public void setFullName(String name) {
		m_fullName = name;
	}

	/**
	 * Sets the max timeout.
	 * 
	 * @param maxTimeout
	 */
	public void setMaxTimeout(long maxTimeout) {
		m_maxTimeout = maxTimeout;
	}

	/**
	 * Sets the meeting enabled state.
	 * 
	 * @param enabled
	 */
	public void setMeetingEnabled(boolean enabled) {
		m_meetingEnabled = enabled;
	}

	public void setSdpPolicies(String sdp_policies) {
		m_sdp_policies = sdp_policies;
	}
	
	/**
	 * Sets the start URL to new string.
	 * 
	 * @param startURL
	 */
	public void setStartURL(String startURL) {
		m_startURL = startURL;
	}

	/**
	 * Sets the time difference.
	 * 
	 * @param timeDiff
	 */
	public void setTimeDiff(int timeDiff) {
		m_timeDiff = timeDiff;
	}

	/**
	 * Sets the URS in progress state.
	 * 
	 * @param inProgress
	 */
	public void setURSInProgress(boolean inProgress) {
		m_ursInProgress = inProgress;
	}

	/**
	 * Set the UI mode as APP or WEB
	 * 
	 * @param ui_mode
	 *          application or web
	 */
	public void setUiModeFromServer(String ui_mode) {
		this.m_ui_mode = ui_mode;
	}

	/**
	 * Sets the user name to new string.
	 * 
	 * @param username
	 */
	public void setUserName(String username) {
		m_userName = username;
	}

	/**
	 * Sets the VPN enabled state.
	 * 
	 * @param enabled
	 */
	public void setVPNEnabled(boolean enabled) {
		m_vpnEnabled = enabled;
	}

	/**
	 * Sets the web enabled state.
	 * 
	 * @param enabled
	 */
	public void setWebEnabled(boolean enabled) {
		m_webEnabled = enabled;
	}

	public void set_byod_master_key(byte[] byod_master_key) {
		// Copies the bytes into a new array, so later changes to the caller's array don't reach
		// the stored key; a null argument throws NullPointerException, and the length field is not
		// updated here.
		m_byod_master_key = new byte[byod_master_key.length];
		for (int i = 0; i < byod_master_key.length; i++) {
			m_byod_master_key[i] = byod_master_key[i];
		}
	}

	/**
	 * Stored as given; nothing checks it against the length of the key array.
	 */
	public void set_byod_master_key_len(long byod_mk_len) {
		m_byod_master_key_len = byod_mk_len;
	}

	public void setbyod_dev_id(String byod_dev_id) {
		m_byod_dev_id = byod_dev_id;
	}

	public void setbyod_url(String byod_url) {
		m_byod_url = byod_url;
	}
}
