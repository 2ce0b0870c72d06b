package net.jalnero.junos.pulse.android.vpnprofile;

import android.text.TextUtils;

import net.jalnero.junos.pulse.android.util.Log;

/**
 * Holds one parsed command from the profile XML; errCode 0 means no parse or validation error yet.
 */
public class VpnProfileParams {
    // Error code set while parsing or verifying the XML command
    public int errCode = 0;

    // Numeric id matching the command
    public int commandId = -1;

    // Used to determine what 'command' the user wants
    public String command = null;

    // Used to determine which connection to act on
    public String connectionName = null;

    // This is the URL of the new Pulse connection
    public String url = null;

    // valid means username was parsed and present
    public String username = null;

    // valid means realm was parsed and present
    public String realm = null;

    // valid means role was parsed and present
    public String role = null;

    // Certificate alias name to be stored
    public String aliasName = null;

    // Certificate in base64 encoded DER format
    public String cert = null;

    // Private key in base64 encoded DER format
    public String key = null;

    // Password protected certificate file path
    public String passwordProtectedCertFile = null;

    // Make this new connection the default
    public boolean makeDefault = false;

    public int vpn_type = 0;

    public String connectionSet = null;


    /**
     * Checks the fields the command needs and sets commandId: add 1, delete 2, update 3, check 4,
     * addToKeyStore 5, unknown 6. Returns false with errCode -18 for a missing field, -4 for a
     * lone key or cert, -2 for an unknown command.
     */
    public boolean verifyParams() {
        if (TextUtils.isEmpty(command)) {
            Log.d(TAG, "commandName empty");
            errCode = -18;
            return false;
        }
        else if (command.equals("addVPNConnection")) {
            commandId = 1;

            if ( TextUtils.isEmpty(connectionName) ||
                    TextUtils.isEmpty(url) ) {
                Log.d(TAG, "connectionName or url empty");
                errCode = -18;
                return false;
            }

            // A key and a cert must come together: both empty or both set passes, only one set
            // fails with -4.
            if ((TextUtils.isEmpty(key) && (TextUtils.isEmpty(cert) == false)) ||
                    ((TextUtils.isEmpty(key) == false) && TextUtils.isEmpty(cert))) {
                Log.d(TAG, "key or cert empty");
                errCode = -4;
                return false;
            }
        }
        else if (command.equals("updateVPNConnection")) {
            commandId = 3;

            if ( TextUtils.isEmpty(connectionName) ||
                    TextUtils.isEmpty(url) ) {
                Log.d(TAG, "connectionName or url empty");
                errCode = -18;
                return false;
            }

            if ((TextUtils.isEmpty(key) && (TextUtils.isEmpty(cert) == false)) ||
                    ((TextUtils.isEmpty(key) == false) && TextUtils.isEmpty(cert))) {
                Log.d(TAG, "key or cert empty");
                errCode = -4;
                return false;
            }

        }
        else if (command.equals("checkVPNConnection")) {
            commandId = 4;

            if ( TextUtils.isEmpty(connectionName) ) {
                Log.d(TAG, "connectionName empty");
                errCode = -18;
                return false;
            }
        }
        else if (command.equals("deleteVPNConnection")) {
            // Unlike the other branches, commandId is set only after validation passes, so an
            // invalid delete leaves it at -1.
            if ( TextUtils.isEmpty(connectionName) ) {
                Log.d(TAG, "connectionName empty");
                errCode = -18;
                return false;
            }

            commandId = 2;
        }
        else if (command.equals("addToKeyStore")) {
            // addToKeyStore needs no fields here.
            commandId = 5;
        }
        else {
            Log.d(TAG, "Received unexpected command " + command);
            errCode = -2;
            commandId = 6; //Error
            return false;
        }
        return true;
    }

    private static final String TAG  = "VpnProfile";
}
