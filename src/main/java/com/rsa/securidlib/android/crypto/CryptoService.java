package com.rsa.securidlib.android.crypto;

import android.content.Context;

import com.rsa.crypto.CryptoProvider;
import com.rsa.securidlib.TokenContext;
import com.rsa.securidlib.android.database.AppSettingsStore;
import com.rsa.securidlib.android.device.AndroidDeviceIdProvider;
import com.rsa.securidlib.android.device.DeviceIdType;
import com.rsa.securidlib.crypto.engine.DeviceKeyProvider;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.util.exceptions.RandomException;

import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Vector;

/**
 * <p>Implements {@link DeviceKeyProvider} with AES encryption, a shared random source and keys derived
 * from the device identifiers of a {@link TokenContext}.
 * </p>
 */
public class CryptoService implements DeviceKeyProvider {

	private AesCipher aesCipher;	
	private SharedRandom randomSource;
	private TokenContext deviceIds;
	
	// we need the TokenContext, and for the AES cipher to be instantiated
	public CryptoService(Context context, TokenContext tokenContext, CipherMode mode, PaddingMode padding) throws SecurIDLibException {		
		// Both contexts are required. A null for either is rejected before any provider or file
		// work.
		if (context == null) {
			throw new InvalidParameterException();
		}	
		if (tokenContext == null) {
			throw new InvalidParameterException();
		}
		
		// clean up any stale libraries...
		NativeLibCleaner.deleteStaleLibraries(context);
		//install the providers
		installProvider("JsafeJCE", CryptoProvider.getInstance(), 0);
		
		// create new instance
		this.aesCipher = new AesCipher(mode, padding);
		
		// get the singleton instance
		this.randomSource = SharedRandom.getInstance();
		
		this.deviceIds = tokenContext;
	}
	
	/**
	 * Function to pick the appropriate key deriver based on context.  
	 * In this case, if the context is an instance of a AndroidDeviceIdProvider
	 * and its key derivation is set to PBKDF
	 * @return KeyDeriver object to create base key for DeviceIDs, DefaultKeyDeriver is default
	 */
	private KeyDeriver pickKeyDeriver() {
					
		// The choice is made again on every call, so a changed biometric key setting applies to
		// the next derivation.
		KeyDeriver kd = null;
		if (deviceIds instanceof AndroidDeviceIdProvider) {
			AndroidDeviceIdProvider deviceIdProvider =  (AndroidDeviceIdProvider)deviceIds;
			AppSettingsStore aps = AppSettingsStore.getInstance(deviceIdProvider.getContext());
			String algType = aps.getBiometricKeyAlg();
			
			// The match ignores case. A null or any other value selects DefaultKeyDeriver.
			if ("PBKDF".equalsIgnoreCase(algType)) {
				kd = new PbkdfKeyDeriver();
			} else {
				kd = new DefaultKeyDeriver();
			}
		} else {
			kd = new DefaultKeyDeriver();
		}
		return kd;
	}

	/**
	 * Installs the security provider (only once) (used privately by our constructor)
	 * @param providerName name under which the provider registers
	 * @param provider the provider to install
	 * @param recommendedPosition position to insert at, or 0 to append
	 * @throws SecurIDLibException if the provider could not be installed
	 */
	private void installProvider(String providerName, Provider provider, int recommendedPosition) throws SecurIDLibException {
		// Installation happens once per process. A provider already registered under the name
		// counts as success.
		if (null != Security.getProvider(providerName)) {
			return; // the provider has already been installed (non-fatal scenario)
		}
		// otherwise, let's add it in....
		try {
			if (recommendedPosition > 0) {
				int actualPosition = Security.insertProviderAt(provider, recommendedPosition);
				// Security.insertProviderAt returns -1 when the provider is already installed, so
				// any position other than the one asked for fails.
				if (actualPosition != recommendedPosition) {
					// We could not add the security provider at the requested position
					throw new SecurIDLibException("Failed to insert security provider " + providerName + " at position " + recommendedPosition);
				} 
			} else {
				// add it to the end of the list
				Security.addProvider(provider);
			}
		} catch (Exception e) {
			// Every failure here, including the one thrown just above, surfaces with this generic
			// message.
			throw new SecurIDLibException("Failed to install security proivider " + providerName);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.rsa.securidlib.core.crypto.DeviceKeyProvider#getStoredDeviceIds()
	 */
	@Override
	public Vector getStoredDeviceIds() throws DeviceIDInaccessibleException {
		if (this.deviceIds == null) {
			throw new DeviceIDInaccessibleException();
		}
		// get our ID map from the TokenContext
		HashMap values = this.deviceIds.getStoredDeviceIds();

		// The size is only an initial capacity. The vector holds one entry per type except
		// DEVID_UNSET.
		int nr_elems = values.keySet().size();
		Vector ids = new Vector(nr_elems);

		DeviceIdType[] idTypes = DeviceIdType.getAll();
		for (DeviceIdType idType : idTypes) {

			// Entries come in enum order: IMEI, MAC, HWSN. Missing ids stay as null entries so
			// each keeps its index.
			if (idType != DeviceIdType.DEVID_UNSET) {
				Object idxObj = values.get(Integer.valueOf(idType.ordinal()));			
				if (idxObj == null) {
					ids.add(null);
				} else {
					ids.add(pickKeyDeriver().deriveKey((String)idxObj));
				}
			}
		}
		return ids;
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.core.crypto.DeviceKeyProvider#decrypt(byte[], byte[])
	 */
	@Override
	public byte[] decrypt(byte[] data, byte[] key) throws DecryptFailException, InvalidParameterException {
		return this.aesCipher.decrypt(data, key);
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.core.crypto.DeviceKeyProvider#getCurrentDeviceIds()
	 */
	@Override
	public Vector getCurrentDeviceIds() throws DeviceIDInaccessibleException {
		if (this.deviceIds == null) {
			throw new DeviceIDInaccessibleException();
		}
		// get our ID map from the TokenContext
		HashMap values = this.deviceIds.getCurrentDeviceIds();

		// The size is only an initial capacity. The entries are ordered the same way as in
		// getStoredDeviceIds.
		int nr_elems = values.keySet().size();
		Vector ids = new Vector(nr_elems);

		DeviceIdType[] idTypes = DeviceIdType.getAll();
		for (DeviceIdType idType : idTypes) {

			// A null id, including a MAC withheld because it changed, keeps its slot as a null
			// entry.
			if (idType != DeviceIdType.DEVID_UNSET) {
				Object idxObj = values.get(Integer.valueOf(idType.ordinal()));			
				if (idxObj == null) {
					ids.add(null);
				} else {
					ids.add(pickKeyDeriver().deriveKey((String)idxObj));
				}
			}
		}
		return ids;
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.core.crypto.DeviceKeyProvider#fillRandom(byte[])
	 */
	@Override
	public void fillRandom(byte[] data) throws EncryptFailException {
		// A null or empty buffer is left untouched and raises no error.
		if (data == null || data.length == 0) {
			// do nothing
		} else {
			try {
				this.randomSource.fillRandom(data);
			} catch (RandomException e) {
				// A random failure is reported as an encryption failure.
				throw new EncryptFailException();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.rsa.securidlib.core.crypto.DeviceKeyProvider#encrypt(byte[], byte[])
	 */
	@Override
	public byte[] encrypt(byte[] data, byte[] key) throws EncryptFailException, InvalidParameterException {
		return this.aesCipher.encrypt(data, key);
	}

}
