package net.jalnero.junos.pulse.android.mdm.wifi;

import android.net.wifi.WifiConfiguration;

/**
 * A WifiConfiguration built from a Wi-Fi policy. Keys are stored in the form the system takes
 * (ASCII passphrases quoted, hex keys bare); a key the system can't take flags the network as
 * unsupported.
 */
public class WifiConfigurationEx extends WifiConfiguration {

	private boolean unsupported = false;

	/** True when a key of this network can't be applied on the device. */
	public boolean isUnsupported() {
		return unsupported;
	}

	/** The policy's priority for this network. */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/** A WPA passphrase of 8 to 63 characters (given quoted), or a raw key of 64 hex digits. */
	public void setPreSharedKey(String key) {
		String bare = unquote(key);
		if (key.startsWith("\"") && bare.length() >= 8 && bare.length() <= 63) {
			preSharedKey = key;
		} else if (bare.length() == 64 && isHex(bare)) {
			preSharedKey = bare;
		} else {
			unsupported = true;
		}
	}

	public void setWepKey0(String key) {
		setWepKey(0, key);
	}

	public void setWepKey1(String key) {
		setWepKey(1, key);
	}

	public void setWepKey2(String key) {
		setWepKey(2, key);
	}

	public void setWepKey3(String key) {
		setWepKey(3, key);
	}

	/** WEP keys are 5, 13 or 16 ASCII characters, or 10, 26 or 32 hex digits. */
	private void setWepKey(int slot, String key) {
		String bare = unquote(key);
		int n = bare.length();
		if ((n == 10 || n == 26 || n == 32) && isHex(bare)) {
			wepKeys[slot] = bare;
		} else if (n == 5 || n == 13 || n == 16) {
			wepKeys[slot] = "\"" + bare + "\"";
		} else {
			unsupported = true;
		}
	}

	private static String unquote(String s) {
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private static boolean isHex(String s) {
		return s.matches("[0-9A-Fa-f]+");
	}
}
