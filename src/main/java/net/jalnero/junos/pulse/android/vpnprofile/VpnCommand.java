/*
 * Holds one parsed VPN profile command and checks it before it is run. validate() maps commandName
 * to a commandId, checks that the fields that command needs are present, and on failure leaves a
 * negative errorCode for the caller to act on. The fields are public and are filled in elsewhere
 * before validate() is called.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.text.TextUtils;

import net.jalnero.junos.pulse.android.util.Log;

public class VpnCommand {
	static final int COMMAND_ADD_PROFILE = 1;
	static final int COMMAND_DELETE_PROFILE = 2;
	static final int COMMAND_UPDATE_PROFILE = 3;
	static final int COMMAND_CHECK_PROFILE = 4;
	static final int COMMAND_ADD_TO_KEY_STORE = 5;

	/**
	 * Stays 0 while the command is valid. validate() sets it negative on the first failed check,
	 * and the service stops its batch at the first command whose value here is negative.
	 */
	public int errorCode = 0;
	
	public int commandId = -1;
	public String commandName = null;
	
	public String connectionName = null;
	public String url = null;
	public String username = null;
	public String realm = null;
	public String role = null;
	public String aliasName = null;
	public String certData = null;
	public String keyData  = null;
	public String certPath  = null;
	
	public String extra = null;
	
	public boolean setAsDefault = false;
	
	public int reserved = 0;

	/**
	 * Returns false at the first failed check and sets errorCode; an unknown command name also
	 * gets commandId 6. Add and update need connectionName and url, and key and cert must be both
	 * present or both absent. Check and delete need only connectionName. addToKeyStore is accepted
	 * with no field checks here; its certificate path is checked when the command runs.
	 */
	public boolean validate() {
		if (TextUtils.isEmpty(commandName)) {
			Log.d("VpnProfile", "commandName empty");
			errorCode = -18;
			return false;
		}
		if (commandName.equals("addVPNConnection")) {
			commandId = COMMAND_ADD_PROFILE;
			if (TextUtils.isEmpty(connectionName) || TextUtils.isEmpty(url)) {
				Log.d("VpnProfile", "connectionName or url empty");
				errorCode = -18;
				return false;
			}

			// Key and cert need to come as a pair
			if (((TextUtils.isEmpty(keyData)) && (!TextUtils.isEmpty(certData))) || 
				((!TextUtils.isEmpty(keyData)) && (TextUtils.isEmpty(certData)))) {
				Log.d("VpnProfile", "key or cert empty");
				errorCode = -4;
				return false;
			}
		}
		else if (commandName.equals("updateVPNConnection")) {
			commandId = COMMAND_UPDATE_PROFILE;
			if (TextUtils.isEmpty(connectionName) || TextUtils.isEmpty(url)) {
				Log.d("VpnProfile", "connectionName or url empty");
				errorCode = -18;
				return false;
			}
			// Key and cert need to come as a pair
			if (((TextUtils.isEmpty(keyData)) && (!TextUtils.isEmpty(certData))) || 
					((!TextUtils.isEmpty(keyData)) && (TextUtils.isEmpty(certData)))) {
				Log.d("VpnProfile", "key or cert empty");
				errorCode = -4;
				return false;
			}
		}
		else if (commandName.equals("checkVPNConnection")) {
			commandId = COMMAND_CHECK_PROFILE;
			if (TextUtils.isEmpty(connectionName)) {
				Log.d("VpnProfile", "connectionName empty");
				errorCode = -18;
				return false;
			}
		}
		else if (commandName.equals("deleteVPNConnection")) {
			if (TextUtils.isEmpty(connectionName)) {
				Log.d("VpnProfile", "connectionName empty");
				errorCode = -18;
				return false;
			}
			// Set only after the name check passes, so a delete command with no name keeps
			// commandId -1.
			commandId = COMMAND_DELETE_PROFILE;
		} else if(commandName.equals("addToKeyStore")) {
			commandId = COMMAND_ADD_TO_KEY_STORE;
		}
		else {
			Log.d("VpnProfile", "Received unexpected command " + commandName);
			commandId = 6;
			errorCode = -2;
			return false;
		}
		return true;
	}
	
}
