package com.rsa.securidlib.android.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.android.database.AppSettingsStore;
import com.rsa.securidlib.android.database.DeviceIdSource;
import com.rsa.securidlib.crypto.engine.CryptoEngine;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.HashMap;

/**
 * Supplies the platform, app id, version and device identifiers. Identifiers read from the system
 * are cached in statics for the life of the process and copied to AppSettingsStore.
 */
public class AndroidDeviceIdProvider implements TokenContext {

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.TokenContext#getAppId()
	 */
	@Override
	public String getAppId() {
		return "YOUR_APP_ID";
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.TokenContext#getVersion()
	 */
	@Override
	public String getVersion() {
		return "1.2";
	}

	// Context -- implemented specifically for this Android Implementation 
	private Context _ctx = null;
	public Context getContext() {
		return this._ctx;
	}

	// supports device identifier management and access
	private AppSettingsStore _aps = null;

	// The following values are cached for the lifetime of the process...
	private static String cachedImei = null;
	/**
	 * The caches are static, so every instance shares them. A cached value is never cleared once
	 * set.
	 */
	private static String cachedMac = null;	
	private static String cachedSerial = null;
	private static String cachedDeviceId = null;

	/**
	 * Create a new instance 
	 * @param ctx -- Android Context
	 */
	public AndroidDeviceIdProvider(Context ctx) {
		this._ctx = ctx;
		this._aps = AppSettingsStore.getInstance(ctx);
	}

	/**
	 * Conversion of binary buffers to a string representation
	 * @param data -- buffer for conversion
	 * @return a string representation of the buffer
	 */
	private String toHex(byte[] data) {
		// Writes two uppercase hex digits per byte. For example, {0x0A, (byte)0xFF} becomes
		// "0AFF", and 12 bytes become 24 characters.
		StringBuffer result = new StringBuffer(2*data.length);
		for (int i = 0; i < data.length; i++) {
			int hexByte = data[i];
			// prepend string with leading 0 if byte is values is less than decimal 16.
			if( (hexByte & 0xFF) < 16) {
				result.append('0');
			}	      

			result.append(Integer.toHexString(hexByte & 0xFF));                        
		}  
		return (result.toString()).toUpperCase();
	}    	

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.TokenContext#getPlatform()
	 */
	@Override
	public String getPlatform() {
		return "Android";
	}


	/**
	 * Returns the Wi-Fi MAC, or null if there is no context or WifiManager. A null result is not
	 * cached, so the next call tries again.
	 */
	public String readMac() {
		if (cachedMac == null) {
			if (this._ctx != null) {
				WifiManager manager = (WifiManager)this._ctx.getSystemService(Context.WIFI_SERVICE);

				if (manager != null) {
					cachedMac = manager.getConnectionInfo().getMacAddress();

					if (cachedMac != null) {
						// write to the DAO unless we have a value...
						String tmp = this._aps.getCachedIdentifier(DeviceIdSource.MAC);
						// The first MAC seen is kept in the store. A later, different MAC does not
						// overwrite it. An empty stored value counts as unset.
						if (tmp == null || tmp.equals("")) {
							this._aps.setCachedIdentifier(DeviceIdSource.MAC, cachedMac);
						}
					}
				}
			}
		}

		return cachedMac;
	}	

	public String readSerial() {
		if (cachedSerial == null) {
			// read it if it has not been cached
			if (this._ctx != null) {
				// Build.SERIAL needs no system service, but it is still read only when a context
				// is present.
				cachedSerial = Build.SERIAL;
				if (cachedSerial != null) {
					// write to the DAO unless we have a value...
					String tmp = this._aps.getCachedIdentifier(DeviceIdSource.HWSN);
					// Here only null counts as unset, so a stored empty serial is never replaced.
					if (tmp == null) {
						this._aps.setCachedIdentifier(DeviceIdSource.HWSN, cachedSerial);
					}
				}
			}
		}
		return cachedSerial;
	}	

	public String readImei() {
		if (cachedImei == null) {
			if (this._ctx != null) {

				TelephonyManager tm = (TelephonyManager)this._ctx.getSystemService(Context.TELEPHONY_SERVICE);

				if(tm != null) {
					// A RuntimeException from getDeviceId leaves the IMEI null and uncached, so it
					// is read again on the next call.
					try {
						cachedImei = tm.getDeviceId();

						if (cachedImei != null) {
							// write to the DAO unless we have a value...
							String tmp = this._aps.getCachedIdentifier(DeviceIdSource.IMEI);
							// Only an empty or missing stored IMEI is replaced, so the first IMEI
							// seen stays in the store.
							if (tmp == null || tmp.equals("")) {
								this._aps.setCachedIdentifier(DeviceIdSource.IMEI, cachedImei);
							}
						}
					}
					catch (RuntimeException re) {
						// ignore
					}
				}
			}
		}
		return cachedImei;
	}

	@Override
	public HashMap getStoredDeviceIds() {
		HashMap storedIds = new HashMap();
		
		// retrieve them from the app settings...
		String tmpStoredImei = this._aps.getCachedIdentifier(DeviceIdSource.IMEI);
		storedIds.put(Integer.valueOf(DeviceIdType.DEVID_IMEI.ordinal()), tmpStoredImei);
		
		String tmpStoredMac = this._aps.getCachedIdentifier(DeviceIdSource.MAC);
		storedIds.put(Integer.valueOf(DeviceIdType.DEVID_MAC.ordinal()), tmpStoredMac);

		String tmpStoredSerial = this._aps.getCachedIdentifier(DeviceIdSource.HWSN);
		storedIds.put(Integer.valueOf(DeviceIdType.DEVID_HWSN.ordinal()), tmpStoredSerial);
		
		return storedIds;
	}

	@Override
	public HashMap getCurrentDeviceIds() {
		HashMap deviceIds = new HashMap();
		
		// retrieve them from the system...
		String tmpImei = readImei();
		deviceIds.put(Integer.valueOf(DeviceIdType.DEVID_IMEI.ordinal()), tmpImei);
		
		String tmpMac = readMac();
		// This stored MAC may have been written by readMac just above.
		String tmpStoredMac = this._aps.getCachedIdentifier(DeviceIdSource.MAC);
		// compare with the stored value for MAC
		if (tmpMac != null && tmpStoredMac != null && 
			!tmpMac.equals("") && !tmpStoredMac.equals("") && 
			!tmpMac.equals(tmpStoredMac))  {
				// if both are set and differ, set MAC to null.
				deviceIds.put(Integer.valueOf(DeviceIdType.DEVID_MAC.ordinal()), null);
		} else {
			// The MAC is reported when either value is missing or empty, or when both match. Only
			// two different non-empty values report null.
			deviceIds.put(Integer.valueOf(DeviceIdType.DEVID_MAC.ordinal()), tmpMac);
		}
		
		String tmpSerial = readSerial();
		deviceIds.put(Integer.valueOf(DeviceIdType.DEVID_HWSN.ordinal()), tmpSerial);
		
		return deviceIds;
	}    

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.TokenContext#getDeviceId()
	 */
	@Override
	public String getDeviceId() throws DeviceIDInaccessibleException {
		// Lookup order is the process cache, then the store, then a new random id that is
		// persisted.
		if (cachedDeviceId != null) {
			return cachedDeviceId;
		} 
		String tmpDeviceId = this._aps.getDevIdValue();
		if ( (tmpDeviceId == null) || (tmpDeviceId.equals("")) ) {
			// 12 random bytes give a 24-character hex id.
			byte[] inrnd = new byte[12];
			try {
				CryptoEngine.getInstance().fillRandom(inrnd);
				cachedDeviceId = toHex(inrnd);
				// store it...
				this._aps.setDevIdValue(cachedDeviceId);
			} catch (EncryptFailException e) {
				// A failure to produce random bytes is reported as an inaccessible device id.
				throw new DeviceIDInaccessibleException();			
			}
		} else {
			cachedDeviceId = tmpDeviceId;
		}
		return cachedDeviceId;
	}
}
