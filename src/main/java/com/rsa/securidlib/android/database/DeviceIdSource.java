package com.rsa.securidlib.android.database;

/**
 * Sources of the device identifiers cached in the app settings.
 */
public enum DeviceIdSource {
	/**
	 * Identifier kinds that can be cached in the app settings, one slot per kind.
	 */
	IMEI, AltIMEI, MAC, HWSN
}
