/*
 * Exposes VPN connection management to React Native JavaScript as the native module
 * "ConnectionControl": adding, editing, deleting, querying and enabling connection profiles,
 * importing and listing software tokens, picking certificate and token files, opening bookmarks
 * and history, and toggling status polling. Each bridge method checks its inputs and delegates to
 * a fresh ConnectionApiImpl instance, a ComponentRegistry component, a history or bookmark
 * manager, or a chooser. It then resolves or rejects the promise it was given with a code from
 * Errors. Error codes reach JavaScript in three forms: the numeric value as a string, the enum's
 * toString, or the enum's name. Callers must match whichever form a method uses. State shared
 * across calls is the PROFILE_CREATED preference and the running flag on
 * ConnectionApiImpl.Companion.
 */
package com.obralix.connectionapiservice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obralix.connectionscommon.ConnectionsCommon;
import com.obralix.errormanager.Errors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PermissionUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.connection.CertificateChooser;
import net.obralix.connection.ConnectionApiImpl;
import net.obralix.connection.FilePicker;
import net.obralix.connection.RnBookmarkManager;
import net.obralix.connection.RnHistoryManager;
import net.obralix.connection.VpnConnectionManager;
import net.obralix.components.ComponentRegistry;
import net.obralix.react.errors.VpnConfigException;
import net.obralix.react.errors.VpnSetupException;
import net.obralix.react.errors.VpnStateException;

import static com.obralix.errormanager.Errors.CONNECTION_ERROR_GENERALERROR;
import static com.obralix.errormanager.Errors.CONNECTION_ERROR_INVALIDCONFIGURATION;
import static com.obralix.errormanager.Errors.CONNECTION_ERROR_INVALIDIDORNAME;
import static com.obralix.errormanager.Errors.CONNECTION_ERROR_VPNNAMEALREADYASSIGNED;
import static com.obralix.errormanager.Errors.GENERAL_NOT_AVAILABLE;

/**
 * Class exposes apis for connection.
 */
public class ConnectionApiService extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static ConnectionApiService connectionApiService = null;
    /**
     * Resolved once in the constructor. It is used for preference writes in addConnection and
     * getConnections, and for the monitoring toggle in setPztMonitoringEnabled.
     */
    private final IAndroidWrapper mAndroidWrapper;
    /**
     * Preference key that is written as true after a profile is added or the connection list is
     * built; nothing in this class writes it as false.
     */
    public static final String PROFILE_CREATED = "PROFILE_CREATED";

    public ConnectionApiService(ReactApplicationContext reactContext) {
        super(reactContext);
        // Assigned before the listener registration below, so any method that reaches the
        // preferences can rely on the wrapper being set.
        mAndroidWrapper = ModuleRegistry.getProxy(getReactApplicationContext(), IAndroidWrapper.class, null);
        // Registers for host resume, pause and destroy callbacks; the handlers at the end of the
        // class are empty, so no work runs on those events.
        reactContext.addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        // JavaScript reaches every bridge method in this class through this name.
        return "ConnectionControl";
    }

    @Override
    public Map<String, Object> getConstants() {
        // The two lists are published to JavaScript as ConnectionControl.authMethodType and
        // ConnectionControl.connectionType. This lets the JS side use the same values that
        // ConnectionsCommon defines.
        final Map<String, Object> constants = new HashMap<>();
        constants.put("authMethodType", ConnectionsCommon.authMethodTypeList());
        constants.put("connectionType", ConnectionsCommon.connectionTypeList());
        return constants;
    }

    /**
     * Returns a new, empty map on each call and does not feed getConstants.
     */
    public HashMap<String, String> constantsToExport() {
        return new HashMap<String, String>();
    }

    @ReactMethod
    public void addConnection(ReadableMap configSettings, Promise promise) {
        Log.e("AddConnection", "Method-Invoked");
        String serverURL = configSettings.getString("serverURL");
        // URLUtil.isValidUrl only checks for a known scheme prefix, so a bare host name with no
        // scheme is rejected here. The URL is checked before the name, so a map with both a bad
        // URL and an empty name gets the invalid-configuration code.
        if (!URLUtil.isValidUrl(serverURL)) {
            promise.reject(String.valueOf(CONNECTION_ERROR_INVALIDCONFIGURATION.getValue()), "");
            return;
        }

        String connecitonName = configSettings.getString("connectionName");
        // A missing connectionName gives null here, which is rejected the same way as an empty
        // name.
        if (TextUtils.isEmpty(connecitonName)) {
            promise.reject(String.valueOf(CONNECTION_ERROR_INVALIDIDORNAME.getValue()), "");
            return;
        }

        // The duplicate check and the add each get their own instance from createInstance and
        // receive the whole map. A duplicate ends here with the name-already-assigned code, and
        // nothing is written.
        if (ConnectionApiImpl.Companion.createInstance().hasDuplicateProfile(configSettings)) {
            promise.reject(String.valueOf(CONNECTION_ERROR_VPNNAMEALREADYASSIGNED.getValue()), "");
        } else {
            // A false result rejects with the general error and leaves PROFILE_CREATED untouched.
            boolean isProfileCreated = ConnectionApiImpl.Companion.createInstance().addProfile(configSettings);
            if (isProfileCreated) {
                // The flag is stored before the promise resolves, so JavaScript acting on success
                // already sees it set.
                mAndroidWrapper.getPrefs().putBoolean(PROFILE_CREATED, true);
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } else {
                promise.reject(String.valueOf(CONNECTION_ERROR_GENERALERROR.getValue()), "");

            }
        }

    }

    @ReactMethod
    public void loadEmail(ReadableMap email, Promise promise) {
        try {
            // Whatever loadEmail returns is passed straight to resolve, and any exception becomes
            // the general error with an empty message.
            promise.resolve(ConnectionApiImpl.Companion.createInstance().loadEmail(email, getCurrentActivity()));
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }
    @ReactMethod
    public void moveProfileToMonitoringState(String connIdOrName, Promise promise) {
        // The id or name is only logged. The call below turns monitoring on application-wide,
        // whatever profile is named.
        Log.d("moveProfileToMonitoringState", "connIdOrName :" + connIdOrName);
        try {
            JunosApplication.getApplication().enablePZTMonitoring(true);
            promise.resolve(Errors.GENERAL_SUCCESS.getValue());
        }catch (Exception e){
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void loadBookmark(ReadableMap bookmark, Promise promise) {
        try {
            // The current activity is passed through without a null check. Any exception from
            // opening the bookmark becomes the general error with an empty message.
            RnBookmarkManager.Companion.getInstance().openBookmark(bookmark, getCurrentActivity());
            promise.resolve(Errors.GENERAL_SUCCESS.getValue());
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void deleteSoftToken (String connName, Promise promise) {
        try {
            // Resolves with whatever deleteRsaToken returns for the given nickname, so JavaScript
            // must interpret that value itself.
            promise.resolve(ConnectionApiImpl.Companion.createInstance().deleteRsaToken(connName));
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void importTokenFromCTF(ReadableMap ctfToken, Promise promise) {
        try {
            String profileName = ctfToken.getString("nickName");
            String profileCTFPath = ctfToken.getString("ctf");
            String profileCTFPassword = ctfToken.getString("password");
            // A false result is resolved, not rejected, so callers must inspect the boolean to
            // know whether the import worked.
            boolean isProfileCreated = ConnectionApiImpl.Companion.createInstance().importRsaTokenCtf(profileName, profileCTFPath, profileCTFPassword);
            promise.resolve(isProfileCreated);
        } catch (Exception e) {
            // Unlike the sibling import methods, the rejection message carries the exception text
            // prefixed with "Error:".
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "Error:"+e);
        }
    }

    @ReactMethod
    public void importTokenFromCTKIP(ReadableMap ctkip, Promise promise) {
        try {
            String profileName = ctkip.getString("nickName");
            String profileCTKIPUrl = ctkip.getString("rsaConstantCTKipUrl");
            String profileCTKIPActivationCode = ctkip.getString("rsaConstantCTKipActivationCode");
            // Any exception while reading these four fields or importing the token ends in the
            // general error with an empty message.
            boolean allowUntrusted = ctkip.getBoolean("allowUntrustedServerCert");
            boolean isProfileCreated = ConnectionApiImpl.Companion.createInstance().importRsaTokenCtkip(profileName, profileCTKIPUrl, profileCTKIPActivationCode, allowUntrusted);
            promise.resolve(isProfileCreated);
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void importTokenFromFile(ReadableMap softwareToken, Promise promise) {
        try {
            String profileName = softwareToken.getString("nickName");
            String profileSecretPath = softwareToken.getString("filePath");
            String profilePassword = softwareToken.getString("password");
            // Nickname, file path and password are read from the map and passed on unchanged; the
            // boolean result is resolved as is.
            boolean isProfileCreated = ConnectionApiImpl.Companion.createInstance().importRsaTokenFromFile(profileName, profileSecretPath, profilePassword);
            promise.resolve(isProfileCreated);
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void getTokenPath(Promise promise) {
        // The activity and storage permission are preconditions. No permission request is made
        // here, so a denied permission rejects immediately and the picker never opens.
        if (getCurrentActivity() == null) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "Rejected: activity is null");
            return;
        }
        if(PermissionUtils.checkStoragePermission(getReactApplicationContext()) != PackageManager.PERMISSION_GRANTED){
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "");
            return;
        }
        try {
            // Mode 2 is passed here, while the certificate-key and certificate pickers pass 1 and
            // 0. The promise is settled later from one of the callbacks, not when this method
            // returns.
            FilePicker filePicker = new FilePicker(getReactApplicationContext(), getCurrentActivity(), 2, new FilePicker.Callback() {
                @Override
                public void onFailure(String error) {
                    promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "Rejected: onFailure");
                }
                @Override
                public void onSuccess(String path) {
                    promise.resolve(path);
                }
            });
            filePicker.openFilePicker();
        } catch (Exception e) {
            // This uses the reject overload that takes the throwable itself, not a message string.
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), e);
        }
    }
    @ReactMethod
    public void getConnections(Promise promise) {
        try {
            // The list is resolved exactly as the builder returns it, typed only as Object here.
            Object connDetails = ComponentRegistry.getInstance().getConnectionListBuilder().buildConnectionList();
            promise.resolve(connDetails);
            // The flag is set on every successful build, however many connections the list holds,
            // including none.
            mAndroidWrapper.getPrefs().putBoolean(PROFILE_CREATED, true);
        } catch (Exception e) {
            // Rejects with the exception alone, so the promise gets no code from Errors, unlike
            // every other method here.
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getCertificateKeyPath(Promise promise) {
        // Follows the same steps as getTokenPath, but with mode 1. The picker's own error string
        // is forwarded on failure, and the localized exception message is forwarded if the picker
        // throws.
        if (getCurrentActivity() == null) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "");
            return;
        }
        if(PermissionUtils.checkStoragePermission(getReactApplicationContext()) != PackageManager.PERMISSION_GRANTED){
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "");
            return;
        }
        try {
            FilePicker filePicker = new FilePicker(getReactApplicationContext(), getCurrentActivity(), 1, new FilePicker.Callback() {
                @Override
                public void onFailure(String error) {
                    promise.reject(CONNECTION_ERROR_GENERALERROR.name(), error);
                }
                @Override
                public void onSuccess(String path) {
                    promise.resolve(path);
                }
            });
            filePicker.openFilePicker();
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void getCertificatePath(Promise promise) {
        // Same flow as getCertificateKeyPath, with mode 0 passed to the picker.
        if (getCurrentActivity() == null) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "");
            return;
        }
        if(PermissionUtils.checkStoragePermission(getReactApplicationContext()) != PackageManager.PERMISSION_GRANTED){
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), "");
            return;
        }
        try {
            FilePicker filePicker = new FilePicker(getReactApplicationContext(), getCurrentActivity(), 0, new FilePicker.Callback() {
                @Override
                public void onFailure(String error) {
                    promise.reject(CONNECTION_ERROR_GENERALERROR.name(), error);
                }
                @Override
                public void onSuccess(String path) {
                    promise.resolve(path);
                }
            });
            filePicker.openFilePicker();
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.name(), e.getLocalizedMessage());
        }
    }

    @ReactMethod
    public void enableConnection(String pulseConnID, boolean enableConnection, Promise promise) {
        try {
            // Enabling makes the connection the default. Nothing in the app unsets the default, so
            // false is refused instead of being reported as done.
            if (!enableConnection) {
                promise.reject(String.valueOf(CONNECTION_ERROR_GENERALERROR.getValue()), "");
                return;
            }
            // A VpnSetupException from setting the default is reported as an invalid id or name;
            // any other exception becomes the general error.
            ComponentRegistry.getInstance().getDefaultConnectionSetter().setDefaultConnection(pulseConnID);
            promise.resolve(Errors.GENERAL_SUCCESS.getValue());
        } catch (VpnSetupException e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_INVALIDIDORNAME.getValue()), "");
        } catch (Exception e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_GENERALERROR.getValue()), "");
        }
    }

    @ReactMethod
    public void getGatewayStaticDetails(String pulseConnID, Promise promise) {
        try {
            // Static gateway details come from the implementation's getConnectionStatus, while
            // getConnectionStatus below uses getConnectionInfo.
            Object connStatus = ConnectionApiImpl.Companion.createInstance().getConnectionStatus(pulseConnID);
            promise.resolve(connStatus);
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void getConnectionDetails(String pulseConnID, Promise promise) {
        try {
            // The profile settings are resolved as returned; a VpnSetupException maps to the
            // invalid id or name code.
            Object connDetails = ConnectionApiImpl.Companion.createInstance().getProfileSettings(pulseConnID);
            promise.resolve(connDetails);
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void getConnectionStatus(String pulseConnID, Promise promise) {
        try {
            // Uses the same exception mapping as the two methods above, but the result comes from
            // getConnectionInfo.
            Object connStatus = ConnectionApiImpl.Companion.createInstance().getConnectionInfo(pulseConnID);
            promise.resolve(connStatus);
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void deleteConnection(String connIdOrName, Promise promise) {
        try {
            // An empty string rejects with invalid configuration. A null argument throws here, so
            // the catch rejects it with the general error instead.
            if (connIdOrName.isEmpty()) {
                promise.reject(String.valueOf(CONNECTION_ERROR_INVALIDCONFIGURATION.getValue()), "");
            } else {
                // Success is resolved only after deleteProfile returns. Any exception it throws is
                // reported as the general error with an empty message.
                ConnectionApiImpl.Companion.createInstance().deleteProfile(connIdOrName);
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            }
        } catch (Exception e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_GENERALERROR.getValue()), "");
        }
    }

    @ReactMethod
    public boolean shouldMakeZtaConnAsDefault(Promise promise) {
        // The return value of a bridge method is not sent back to JavaScript, so the promise
        // carries the same answer.
        promise.resolve(false);
        // The answer is fixed at false whatever connections or state exist.
        return false;
    }

    @ReactMethod
    public void editConnection(ReadableMap configSettings, Promise promise) {
        try {
            // Edits go through createConnection on the registry's connection creator, with the
            // full map. A false result rejects with the general error.
            boolean isUpdated = ComponentRegistry.getInstance().getConnectionCreator().createConnection(configSettings);
            if (isUpdated) {
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } else {
                promise.reject(String.valueOf(CONNECTION_ERROR_GENERALERROR.getValue()), "");
            }
        } catch (VpnSetupException e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_INVALIDIDORNAME.getValue()), "");
        } catch (VpnStateException e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_INVALIDCONFIGURATION), "");
        } catch (VpnConfigException e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_VPNNAMEALREADYASSIGNED.getValue()), "");
        } catch (Exception e) {
            promise.reject(String.valueOf(CONNECTION_ERROR_GENERALERROR.getValue()), "");
        }
    }

    @ReactMethod
    public void getSoftTokenList(Promise promise) {
        try {
            // The nicknames are copied into a String array for Arguments.fromArray. The result
            // looks like {"tokens": ["a", "b"]}, and an empty list gives {"tokens": []}.
            ArrayList<String> tokenList = ConnectionApiImpl.Companion.createInstance().getRsaTokenNicknames();
            WritableMap tokenListMap = Arguments.createMap();
            WritableArray tokenArray = Arguments.fromArray(tokenList.toArray(new String[tokenList.size()]));
            tokenListMap.putArray("tokens", tokenArray);
            promise.resolve(tokenListMap);
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    // Sets the shared running flag; only forwards the request when enabled.
    @ReactMethod
    public void postConnectionAdvDetails(String connIdOrName, boolean enableAdvanceDetails, Promise promise) {
        try {
            // The running flag is one static value shared by all three post methods. Passing false
            // to any of them clears the flag that another may have set, and it passes no id to the
            // manager. Success is sent as Errors.GENERAL_SUCCESS.toString(), not its numeric
            // value.
            VpnConnectionManager activeConn = ConnectionApiImpl.Companion.createInstance();
            if (enableAdvanceDetails) {
                ConnectionApiImpl.Companion.getRunning().set(true);
                activeConn.startConnectionStatsPolling(connIdOrName);
                promise.resolve(Errors.GENERAL_SUCCESS.toString());
            } else {
                ConnectionApiImpl.Companion.getRunning().set(false);
                promise.resolve(Errors.GENERAL_SUCCESS.toString());
            }
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    // Sets the shared running flag; only forwards the request when enabled.
    @ReactMethod
    public void postGatewayDynamicDetails(String connIdOrName, boolean enableConnection, Promise promise) {
        try {
            // Same flag handling as postConnectionAdvDetails, but starts gateway details polling
            // for the given id or name.
            VpnConnectionManager activeConn = ConnectionApiImpl.Companion.createInstance();
            if (enableConnection) {
                ConnectionApiImpl.Companion.getRunning().set(true);
                activeConn.startGatewayDetailsPolling(connIdOrName);
                promise.resolve(Errors.GENERAL_SUCCESS.toString());
            } else {
                ConnectionApiImpl.Companion.getRunning().set(false);
                promise.resolve(Errors.GENERAL_SUCCESS.toString());
            }
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    // Sets the shared running flag; only forwards the request when enabled.
    @ReactMethod
    public void postGatewayConnectionStatus(String connIdOrName, boolean enableConnection, Promise promise) {
        try {
            // Same flag handling again, here starting gateway status polling; the id or name is
            // used only on the enabling path.
            VpnConnectionManager activeConn = ConnectionApiImpl.Companion.createInstance();
            if (enableConnection) {
                ConnectionApiImpl.Companion.getRunning().set(true);
                activeConn.startGatewayStatusPolling(connIdOrName);
                promise.resolve(Errors.GENERAL_SUCCESS.toString());
            } else {
                ConnectionApiImpl.Companion.getRunning().set(false);
                promise.resolve(Errors.GENERAL_SUCCESS.toString());
            }
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void getApplicableActions(String connIdOrName, Promise promise) {
        try {
            // Whatever the resolver returns for the id or name goes straight back to JavaScript; a
            // VpnSetupException maps to invalid id or name.
            Object applicableActions = ComponentRegistry.getInstance().getConnectionResolver().resolveConnection(connIdOrName);
            promise.resolve(applicableActions);
        } catch (VpnSetupException e) {
            promise.reject(CONNECTION_ERROR_INVALIDIDORNAME.toString(), "");
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void getBookmarkHistroy(ReadableMap configSettings, Promise promise) {
        try {
            // The map argument is not read. The whole history goes under a single key: today's
            // date as day, month and four-digit year joined by dashes, in the device's default
            // locale. This happens whenever the entries were recorded.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
            String date = dateFormat.format(new Date());
            WritableMap bookmark = Arguments.createMap();
            bookmark.putArray(date, RnHistoryManager.Companion.getInstance().getHistory());
            promise.resolve(bookmark);
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void clearBookmarkHistroy(ReadableMap configSettings, Promise promise) {
        try {
            // The map argument is not read; the history manager is cleared and success is
            // resolved.
            RnHistoryManager.Companion.getInstance().clearHistory();
            promise.resolve(Errors.GENERAL_SUCCESS.getValue());
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void setPztMonitoringEnabled(boolean enable, Promise promise) {
        Log.d("setPztMonitoringEnabled", "enabled :" + enable);
        try {
            // Monitoring is switched through the Android wrapper here, while
            // moveProfileToMonitoringState goes through the application object and can only enable
            // it.
            mAndroidWrapper.setPztMonitoringEnabled(enable);
            promise.resolve(Errors.GENERAL_SUCCESS.getValue());
        } catch (Exception e) {
            promise.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    @ReactMethod
    public void verifyOrChooseFromKeyStore(String serialNo, Promise promise1) {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise1.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
            return;
        }
        try {
            CertificateChooser chooser = new CertificateChooser(activity);
            // The promise is settled later in this callback. A null or empty alias rejects as not
            // available; otherwise the chosen alias is resolved.
            chooser.chooseKeyAlias(serialNo, alias -> {
                if (TextUtils.isEmpty(alias)) {
                    promise1.reject(GENERAL_NOT_AVAILABLE.toString(), "");
                } else {
                    promise1.resolve(alias);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while creating the chooser or starting the choice land here;
            // a failure inside the callback does not.
            promise1.reject(CONNECTION_ERROR_GENERALERROR.toString(), "");
        }
    }

    /**
     * Empty, like the pause and destroy handlers below, so lifecycle events change no state in
     * this module.
     */
    @Override
    public void onHostResume() {
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
    }
}
