/*
 * Holds the constants shared by the provisioning code: provision types and results, activity
 * request codes and onboarding statuses. It also provides a clipboard helper and stores the
 * profile XML and onboarding status in the private preferences file "ENT_Pref". Every getter and
 * setter calls init on first use. init builds one PulseSharedPreferences wrapper and editor from
 * the application context and keeps them in static fields reused by all later calls. Setters
 * commit synchronously and return whether the write succeeded.
 */
package net.jalnero.junos.pulse.android.enterprise;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.PulseSharedPreferences;

/**
 * This class provides the utility functionalities for BYOD
 */
public class EnterpriseUtil
{
    /**
     * Passed as the type argument to ProvisioningListener.onProvisionComplete.
     */
    public static final int PROVISION_TYPE_CERT_GLOBAL = 0;
    public static final int PROVISION_TYPE_CERT_LOCAL = 1;
    public static final int PROVISION_TYPE_VPN = 2;
    public static final int PROVISION_TYPE_WIFI = 3;

    /**
     * Passed as the result argument to onProvisionComplete alongside a PROVISION_TYPE value.
     */
    public static final int PROVISION_RESULT_FAIL = 0;
    public static final int PROVISION_RESULT_SUCCESS = 1;
    public static final int PROVISION_RESULT_SAMSUNG_CERT_ERROR = 2;
    
    public static final String ENTERPRISE_TAB = "enterprise";
    public static final String PREFS_ENTERPRISE = "enterprise";
    public static final String PREFS_ARG_URL = "onboard_url";
    public static final String BYOD_PROFILE_XML = "byod_profile_XML";
    public static final String ONBOARDING_STATUS = "onBoarding_Status";
    
    public static final int REQUEST_CODE_ONBOARD_START = 100;
    public static final int REQUEST_CODE_ONBOARD_FINISH = 101;
    public static final int REQUEST_CODE_ONBOARD_ERROR = 102;
    public static final int REQUEST_CODE_ONBOARD_DISCONNECT_VPN = 103;

    public static final String ENTERPRISE_VPN_PROFILE_PACKAGE_NAME = "enterprise";
	private static SharedPreferences settings = null;
    private static SharedPreferences.Editor editor = null;
    private static boolean initialized = false;
    
    /**
     * Values written by setOnboardingStatus; they run 0 to 6.
     */
    public static final int STATUS_PROVISION_SIGN_IN = 0;
    public static final int STATUS_PROVISION_PENDING = 1;
    public static final int STATUS_PROVISION_IN_PROGRESS = 2;
    public static final int STATUS_PROVISION_DONE = 3;
    public static final int STATUS_PROVISION_FAILED = 4;
    public static final int STATUS_PROVISION_AFTER_VPN_DISCONNECT = 5;
    public static final int STATUS_PROVISION_NOT_SUPPORTED = 6;
    
    public static void pasteToClipboard(Context context, String text)
    {
		ClipboardManager clipboard = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Replaces the primary clip. Passing an empty string is how the provisioning manager
		// clears a copied password.
		ClipData clip = ClipData.newPlainText("JunosPulseClip", text);
		clipboard.setPrimaryClip(clip);
    }    
    
    public static boolean setByodProfileXML(String xml)
    {
    	if(!initialized)
    	{
    		init();
    	}

    	// Goes through the shared editor, so any change left pending in it is committed along with
    	// this one.
    	editor.putString(BYOD_PROFILE_XML, xml);
    	// this call will be synchronous
		return editor.commit();
    }
    
    public static String getByodProfileXML()
    {
    	if(!initialized)
		{
    		init();
		}
    	
    	// Returns an empty string when no profile has been stored.
    	return settings.getString(BYOD_PROFILE_XML, "");
    }
    
    public static boolean setOnboardingStatus(int status)
    {
    	if(!initialized)
    	{
    		init();
    	}
    	
    	editor.putInt(ONBOARDING_STATUS, status);
    	
    	// this call will be synchronous
    	return editor.commit();
    }
    
    public static int getOnboardingStatus()
    {
    	if(!initialized)
		{
    		init();
		}
    	
    	// Returns -1 when no status has been saved, which lies outside the STATUS_ range of 0 to
    	// 6.
    	return settings.getInt(ONBOARDING_STATUS, -1);
    }

    private static void init()
    {
        // Repeats the check so a direct call after initialisation does not replace the shared
        // settings and editor.
        if(!initialized)
        {
        	// Uses the application context, so callers need not supply one.
        	Context context = JunosApplication.getApplication();
            // Retrieve the existing saved settings.
            settings = new PulseSharedPreferences(context, context.getSharedPreferences("ENT_Pref", Context.MODE_PRIVATE));
            // One editor is created and reused by every setter.
            editor = settings.edit();
            initialized = true;
        }
    }
}
