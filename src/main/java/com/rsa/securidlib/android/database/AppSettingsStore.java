package com.rsa.securidlib.android.database;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is responsible for managing the Application specific configuration values.
 */
public class AppSettingsStore {

    /** The context for this database */
    private Context context;
    
    /** A static instance of the app settings store */
    private static AppSettingsStore instance;
    
    /**
     * This method constructs the instance of the application settings store
     * @param context The context for the underlying store
     */
    private AppSettingsStore(Context context) {
        this.context = context;
    }
    
    /**
     * This method retrieves the preferences object for this library
     * @return The shared preferences holding the settings
     */
    private SharedPreferences getPreferences() {
        // MODE_PRIVATE: this file is readable only by this app.
        return this.context.getSharedPreferences("DataKeySetting", Context.MODE_PRIVATE);
    }

	/**
     * This method returns the static instance of the app settings store
     * @param context The context in which the store is being accesses
     * @return The singleton settings store
     */
    public static AppSettingsStore getInstance(Context context) {
        if (instance == null) {
            // The first context is kept for the process lifetime, and the check isn't
            // synchronized.
            instance = new AppSettingsStore(context);
        }
        return instance;
    }
        
    // /////////////////////////////////////////////////////////////////////
    // Methods to store/retrieve the Biometric Key algorithm
    // /////////////////////////////////////////////////////////////////////
	/**
     * This method returns the key algorithm for the encrypted biometrics
     * @return The stored algorithm, or an empty string
     */
    public String getBiometricKeyAlg() {
		SharedPreferences prefs = getPreferences();
		// An unset value returns an empty string, never null.
		return prefs.getString("AppSetting_BIOMETRICKEY_ALG", "");
	}
	
	/**
	 * This method updates the key algorithm for the encrypted biometrics
	 * @param algorithm The algorithm to store
	 */
	public void setBiometricKeyAlg(String algorithm) {
		if (algorithm == null) {
			// Null is stored as an empty string, so reads can't tell an explicit null from an
			// unset value.
			algorithm = "";
		}
		
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString("AppSetting_BIOMETRICKEY_ALG", algorithm);
		// commit writes synchronously, so the value is on disk before onCreate or onUpgrade
		// carries on.
		editor.commit();
	}
	
    // /////////////////////////////////////////////////////////////////////
    // Methods to store/retrieve the Device ID Values
    // /////////////////////////////////////////////////////////////////////
    public String getDevIdValue() {
        SharedPreferences prefs = getPreferences();
        return prefs.getString("AppSetting_DevIDValue", "");
    }
    
    /**
     * This method returns a cached identifier from local storage
     * @param identifierToFetch The type of identifier to get
     * @return The value of the retrieved identifier if present
     */
    public String getCachedIdentifier(DeviceIdSource identifierToFetch) {
    	// A null or unmatched source returns an empty string, and so does an absent cached value.
    	String idValue = "";
    	SharedPreferences prefs = getPreferences();
    	if (identifierToFetch != null) {
    		if (identifierToFetch == DeviceIdSource.IMEI) {
    			idValue = prefs.getString("AppSetting_CachedIMEI", "");
    		}
    		else if (identifierToFetch == DeviceIdSource.MAC) {
    			idValue = prefs.getString("AppSetting_CachedMAC", "");
    		}
    		else if (identifierToFetch == DeviceIdSource.AltIMEI) {
    			idValue = prefs.getString("AppSetting_CachedAltIMEI", "");
    		}
    		else if (identifierToFetch == DeviceIdSource.HWSN) {
                idValue = prefs.getString("AppSetting_CachedHWSN", "");
    		}
    	}
    	
    	return idValue;
    }
    
    /**
     * This method sets a cached identifier from local storage
     * @param identifierToCache The type of identifier
     * @param newIdValue The value to be stored
     */
    public void setCachedIdentifier(DeviceIdSource identifierToCache, String newIdValue) {
    	// Null is stored as an empty string, the same value a read returns when nothing is cached.
    	if (newIdValue == null) {
    		newIdValue = "";
    	}
    	if (identifierToCache == null) {
    		// A null source writes nothing.
    		return;
    	}
    	
    	SharedPreferences.Editor editor = getPreferences().edit();
		if (identifierToCache == DeviceIdSource.IMEI) {
			editor.putString("AppSetting_CachedIMEI", newIdValue);
		}
		else if (identifierToCache == DeviceIdSource.MAC) {
			editor.putString("AppSetting_CachedMAC", newIdValue);
		}
		else if (identifierToCache == DeviceIdSource.AltIMEI) {
			editor.putString("AppSetting_CachedAltIMEI", newIdValue);
		}
		else if (identifierToCache == DeviceIdSource.HWSN) {
            editor.putString("AppSetting_CachedHWSN", newIdValue);
		}
        // A source not listed above still commits, with no changes.
        editor.commit();
    }
    
    /**
     * This method updates a given identifier blob's "usage" configuration value
     * @param blobForIdentifier The identifier for which the usage value will be set
     * @param inUse Flag determining whether or not that identifier's blob is in use
     */
    public void setIdentifierBlob(DeviceIdSource blobForIdentifier, boolean inUse) {
    	// A null identifier writes nothing. An unmatched one commits an empty edit.
    	if (blobForIdentifier == null) {
    		return;
    	}
    	
    	SharedPreferences.Editor editor = getPreferences().edit();
		if (blobForIdentifier == DeviceIdSource.IMEI) {
			editor.putBoolean("AppSetting_IMEI_Blob", inUse);
		}
		else if (blobForIdentifier == DeviceIdSource.MAC) {
			editor.putBoolean("AppSetting_MAC_Blob", inUse);
		}
		else if (blobForIdentifier == DeviceIdSource.AltIMEI) {
			editor.putBoolean("AppSetting_AltIMEI_Blob", inUse);
		}
		else if (blobForIdentifier == DeviceIdSource.HWSN) {
			editor.putBoolean("AppSetting_HWSN_Blob", inUse);
		}
        editor.commit();
    }
    
    public void setDevIdValue(String newValue) {
        if (newValue == null) {
            // Null is stored as an empty string, matching getDevIdValue's default.
            newValue = "";
        }
        
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("AppSetting_DevIDValue", newValue);
        editor.commit();
    }
}
