package com.rsa.securidlib.android.device;

/**
 * <p>Types of device identifiers; their ordinals key the device identifier maps.
 * </p>
 */
public enum DeviceIdType {
	/**
	 * Ordinals key the identifier maps, so changing the order changes the keys. DEVID_UNSET is
	 * never looked up.
	 */
	DEVID_UNSET, 	
	DEVID_IMEI, 	
	DEVID_MAC, 	
	DEVID_HWSN; 

	public static DeviceIdType[] getAll() {
		// The copy means callers cannot change the array that values() hands out.
		return (values().clone());		
	}
}
