/*
 * Exposes a React Native module under the name APP_MANAGER. The nested CppProxy implements it.
 * Plain overrides forward to native methods through the stored nativeRef handle. The @ReactMethod
 * overloads that take a Promise answer JavaScript calls from Java-side helpers instead:
 * preferences, UI mode state, device settings and a static ZtaManagerImpl used for enrollment. The
 * context constructor must run before those Promise methods, because it sets reactContext and
 * mAndroidWrapper and creates rnztaApi while it is still null. Failures reject with an error code
 * string built from the Errors constants.
 */
package com.obralix.appmanager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.obralix.enummanager.Enums;
import com.obralix.errormanager.Errors;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.components.ComponentRegistry;
import net.obralix.connection.ConnectionApiImpl;
import net.obralix.connection.UiPreferenceNotifier;
import net.obralix.connection.ZtaManagerImpl;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.UiModeManager;
import net.obralix.modules.system.IAndroidWrapper;

/**
 * Abstract interface of the module. The only concrete type in this code is CppProxy, reached
 * through getInstance or create.
 */
public abstract class AppManager extends ReactContextBaseJavaModule {
    /**
     * React Native reads this map to expose constants to JavaScript. Delegating to
     * constantsToExport means the welcome-screen flag is computed from preferences and profiles at
     * the moment the bridge asks.
     */
    @Override
    public Map<String, Object> getConstants() {
        return constantsToExport();
    }

    public abstract void setJSBundleAsLoaded();

    public abstract String getBrandingLogo();

    public abstract boolean isDarkThemeEnabled();

    public abstract boolean isPcsURL(String connectionURL);

    public abstract long checkConnectionType(String connectionURL);

    public abstract HashMap<String, String> getTouchIDConfigDetails();

    public abstract Map<String, Object> constantsToExport();

    public abstract void updateTouchIdConfigDetails();

    public abstract void stopApplicaton();

    public abstract long getUISelection();

    public abstract void setUISelection(long uiSelection);

    public abstract boolean getLegacyUI();

    public abstract void setLegacyUI(boolean legacyUI);

    public abstract boolean getIfttlsStatus();

    public abstract void setIfttlsStatus(boolean ifttlsStatus);

    public abstract boolean getIfttlsStatusForClassicProfile();

    public abstract void setIfttlsStatusForClassicProfile(boolean ifttlsStatus);

    public abstract boolean getCurrentTouchIdState();

    public abstract boolean IsObraLixServiceRunning();

    public abstract void setWindowSize(long w, long h);

    public abstract HashMap<String, String> deviceInfo();

    public abstract void shouldLaunchAppWithWelcomeScreen();

    public abstract String getEULAContentsURL();

    public abstract void cancelOnGoingNetworkRequest();

    /**
     * getName returns this value, so JavaScript finds the module under this key.
     */
    public static final String APP_MANAGER = "AppManager";

    /**
     * Only the Promise overload of getEULAContentsURL uses this; the plain override asks native
     * code instead.
     */
    private static final String EULA_URL = "https://legal.vendor.example/eula";

    private static AppManager mAppManager = null;

    /**
     * Builds a new CppProxy through the context constructor on every call, with nothing cached.
     * All instances still share the static rnztaApi.
     */
    public static AppManager getInstance(ReactApplicationContext reactContext) {
        return CppProxy.create(reactContext);
    }

    /**
     * Returns whatever the native factory yields. The Java code here sets no reactContext or
     * mAndroidWrapper for that object.
     */
    public static AppManager create() {
        return CppProxy.create();
    }

    /**
     * Bridges the interface two ways: plain overrides call native_ methods with nativeRef, while
     * Promise overloads reach Java helpers and the shared rnztaApi.
     */
    private static final class CppProxy extends AppManager {

        /**
         * Handle passed as the first argument to every native_ call, fixed once at construction.
         */
        private final long nativeRef;
        /**
         * Flipped to true at most once, so nativeDestroy runs no more than once per instance,
         * whether triggered by finalize or by an explicit call.
         */
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        /**
         * Set only by the context constructor; the activity lookups, string resources and
         * preference reads below depend on it.
         */
        private ReactApplicationContext reactContext;
        private IAndroidWrapper mAndroidWrapper;

        public static AppManager create(ReactApplicationContext reactContext) {
            return new CppProxy(reactContext);
        }

        /**
         * Rejects a zero handle up front, so an instance never passes it to the native methods.
         * Only instances built here start with destroyed false.
         */
        private CppProxy(long nativeRef) {
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
        }

		/**
		 * Static and shared by every instance. It is created by the first context constructor that
		 * finds it null and is reused afterwards.
		 */
		public static ZtaManagerImpl rnztaApi;

        /**
         * Releases the native side when the object is collected; the destroyed flag keeps this
         * from repeating an explicit destroy.
         */
        @Override
        protected void finalize() throws Throwable {
            _djinni_private_destroy();
            super.finalize();
        }

        /**
         * getAndSet returns the old value atomically, so only the caller that changes false to
         * true reaches nativeDestroy, even across threads.
         */
        public void _djinni_private_destroy() {
            if (!this.destroyed.getAndSet(true))
                nativeDestroy(this.nativeRef);
        }

        private native void nativeDestroy(long nativeRef);

        public static native AppManager create();

        private native boolean native_IsObraLixServiceRunning(long nativeRef);

        /**
         * Like the other plain overrides, this returns the native result unchanged for the stored
         * nativeRef.
         */
        @Override
        public boolean IsObraLixServiceRunning() {
            return native_IsObraLixServiceRunning(this.nativeRef);
        }

        @Override
        public boolean getCurrentTouchIdState() {
            return false;
        }

        private native boolean native_getCurrentTouchIdState (long _nativeRef);

        @Override
        public String getBrandingLogo() {
            return native_getBrandingLogo(this.nativeRef);
        }

        private native String native_getBrandingLogo(long nativeRef);

        @Override
        public void setWindowSize(long w, long h) {
            native_setWindowSize(this.nativeRef, w, h);
        }

        private native void native_setWindowSize(long nativeRef, long w, long h);

        @Override
        public void setJSBundleAsLoaded() {
            native_setJSBundleAsLoaded(this.nativeRef);
        }

        private native void native_setJSBundleAsLoaded(long nativeRef);

        @Override
        public long checkConnectionType(String connectionURL) {
            return native_checkConnectionType(this.nativeRef, connectionURL);
        }

        private native long native_checkConnectionType(long nativeRef, String connectionURL);

        /**
         * Enrolls against the URL and resolves with the connection type, the enroll URI and the
         * original URL. Each listener callback settles the promise with its own error code and
         * message.
         */
        @ReactMethod
        public void checkConnectionType(String connectionURL, Promise promise) {
            // Enrollment needs an activity, so without one the call rejects at once with a general
            // error.
            if (reactContext.getCurrentActivity() == null) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "Please try again");
                return;
            }
            // This runs before the try, so an exception here propagates to the caller instead of
            // becoming a rejection.
            rnztaApi.releaseProvisioningMode();
            try {
                // The trailing false distinguishes this call from isPcsURL, which passes true.
                // Results arrive later through the listener, not as a return value.
                rnztaApi.enroll(reactContext.getCurrentActivity(), connectionURL, new ZtaManagerImpl.EnrollListener() {
                    @Override
                    public void onSuccess(int connection_type_success, String connection_enroll_uri) {
                        WritableMap resultMap = Arguments.createMap();

                        // For example, onSuccess(2, "x") resolves {connectionType: 2,
                        // connectionEnrollURL: "x", serverURL: connectionURL}.
                        resultMap.putInt("connectionType", connection_type_success);
                        resultMap.putString("connectionEnrollURL", connection_enroll_uri);
                        resultMap.putString("serverURL", connectionURL);

                        promise.resolve(resultMap);
                    }

                    @Override
                    public void onInvalidUrl() {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()), reactContext.getString(R.string.name_or_idn_incorrect_error));
                    }

                    @Override
                    public void onUserCancelled() {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "");
                    }

                    @Override
                    public void onServerDown() {
                        // Picks the message by asking the wrapper whether any network is
                        // connected: no network gives the check-connection text, otherwise the
                        // try-later text. Both use the SERVERDOWN code.
                        if (!mAndroidWrapper.isNetworkConnected()) {
                            promise.reject(String.valueOf(Errors.CONNECTION_ERROR_SERVERDOWN.getValue()), reactContext.getString(R.string.check_connection));
                        } else {
                            promise.reject(String.valueOf(Errors.CONNECTION_ERROR_SERVERDOWN.getValue()), reactContext.getString(R.string.connection_try_again_later));
                        }
                    }

                    @Override
                    public void onUnknown() {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_UNKNOWN.getValue()), reactContext.getString(R.string.username_or_password_unknown_error));
                    }
                }, false);
            } catch (Exception e) {
                // Catches only exceptions thrown synchronously by enroll; later outcomes come
                // through the listener.
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "");
            }
        }

        @Override
        public boolean isPcsURL(String connectionURL) {
            return native_isPcsURL(this.nativeRef, connectionURL);
        }

        private native boolean native_isPcsURL(long nativeRef, String connectionURL);

        /**
         * Same enrollment flow as checkConnectionType, with two differences:
         * releaseProvisioningMode sits inside the try, and enroll receives true. The promise
         * resolves to a boolean instead of a map.
         */
        @ReactMethod
        public void isPcsURL(String connectionURL, Promise promise) {
            if (reactContext.getCurrentActivity() == null) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "Please try again");
                return;
            }
            try {
                rnztaApi.releaseProvisioningMode();
                rnztaApi.enroll(reactContext.getCurrentActivity(), connectionURL, new ZtaManagerImpl.EnrollListener() {
                    @Override
                    public void onSuccess(int connection_type_success, String connection_enroll_uri) {
                        // True only when the returned type equals the CONNECTION_TYPE_CLASSICVPN
                        // value; any other successful type resolves false.
                        boolean isPCSURL = (connection_type_success == Enums.CONNECTION_TYPE_CLASSICVPN.getValue());
                        promise.resolve(isPCSURL);
                    }

                    @Override
                    public void onInvalidUrl() {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_INVALIDIDORNAME.getValue()), reactContext.getString(R.string.name_or_idn_incorrect_error));
                    }

                    @Override
                    public void onUserCancelled() {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "");
                    }

                    @Override
                    public void onServerDown() {
                        if (!mAndroidWrapper.isNetworkConnected()) {
                            promise.reject(String.valueOf(Errors.CONNECTION_ERROR_SERVERDOWN.getValue()), reactContext.getString(R.string.check_connection));
                        } else {
                            promise.reject(String.valueOf(Errors.CONNECTION_ERROR_SERVERDOWN.getValue()), reactContext.getString(R.string.connection_try_again_later));
                        }
                    }

                    @Override
                    public void onUnknown() {
                        promise.reject(String.valueOf(Errors.CONNECTION_ERROR_UNKNOWN.getValue()), reactContext.getString(R.string.username_or_password_unknown_error));
                    }
                }, true);
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "");
            }
        }

        @Override
        public HashMap<String, String> getTouchIDConfigDetails() {
            return null;
        }

        private native HashMap<String, String> native_getTouchIDConfigDetails(long nativeRef);

        /**
         * Resolves the enum's toString text for GENERAL_SUCCESS without reading any details. The
         * setters below resolve getValue() instead.
         */
        @ReactMethod
        public void getTouchIDConfigDetails(Promise promise) {
            promise.resolve(Errors.GENERAL_SUCCESS.toString());
        }

        @Override
        public HashMap<String, String> deviceInfo() {
            return native_deviceInfo(this.nativeRef);
        }

        private native HashMap<String, String> native_deviceInfo(long nativeRef);

        /**
         * Assembles device details from PulseUtil and SettingsUtil. The version label is a fixed
         * literal, not read from the package. Any exception rejects with that exception's
         * localized message.
         */
        @ReactMethod
        public void deviceInfo(Promise promise) {
            try {

                WritableMap resultMap = Arguments.createMap();

                resultMap.putString("deviceInfoID", PulseUtil.getAndroidDeviceId());
                resultMap.putString("deviceInfoOSVersion", SettingsUtil.getOSVersion());
                resultMap.putString("deviceInfoVersionLabel", "22.6.1 (r899854.8)");
                resultMap.putString("deviceInfoModel", SettingsUtil.getModelName());
                resultMap.putString("deviceInfoModelID", SettingsUtil.getModelId());
                resultMap.putString("deviceInfoBuild", SettingsUtil.getDeviceBuild());

                promise.resolve(resultMap);
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), e.getLocalizedMessage());
            }
        }

        @Override
        public void updateTouchIdConfigDetails() {
        }

        private native void native_updateTouchIdConfigDetails(long nativeRef);

        /**
         * Does no update; it only resolves the same success text as getTouchIDConfigDetails.
         */
        @ReactMethod
        public void updateTouchIdConfigDetails(Promise promise) {
            promise.resolve(Errors.GENERAL_SUCCESS.toString());
        }

        /**
         * Builds the single constant shouldPresentWelcomeScreen. It is true only when
         * PROFILE_CREATED is false or absent and the application holds no profiles. For example, a
         * fresh install with no flag and no profiles gives true; the flag set, or one stored
         * profile, gives false.
         */
        @Override
        public Map<String, Object> constantsToExport() {
            Map<String, Object> shouldPresentWelcomeScreen = new HashMap<>();

            // Reads reactContext, so this needs the context constructor to have run. A missing key
            // defaults to false.
            boolean firstLaunchPreference = ModuleRegistry.getProxy(reactContext, IAndroidWrapper.class, null).getPrefs().getBoolean("PROFILE_CREATED", false);

            if (firstLaunchPreference) {
                shouldPresentWelcomeScreen.put("shouldPresentWelcomeScreen", false);
            } else {
                // Used only when the flag is unset, so existing profiles still suppress the
                // welcome screen.
                if (JunosApplication.getApplication().getProfiles().size() > 0) {
                    shouldPresentWelcomeScreen.put("shouldPresentWelcomeScreen", false);
                } else {
                    shouldPresentWelcomeScreen.put("shouldPresentWelcomeScreen", true);
                }
            }

            return shouldPresentWelcomeScreen;
        }

        /**
         * Exposed to JavaScript directly. finishAffinity closes the current activity and those
         * below it in the same task. Without a context or activity, the call does nothing.
         */
        @Override
        @ReactMethod
        public void stopApplicaton() {
            if (reactContext != null && reactContext.getCurrentActivity() != null) {
                reactContext.getCurrentActivity().finishAffinity();
            }
        }

        private native void native_stopApplicaton(long nativeRef);

        @Override
        public long getUISelection() {
            return native_getUISelection(this.nativeRef);
        }

        private native long native_getUISelection(long nativeRef);

        /**
         * Returns the mode held by UiModeManager, not the native getUISelection value.
         */
        @ReactMethod
        public void getUISelection(Promise promise) {
            try {
                Log.i("Get UI mode");
                promise.resolve(UiModeManager.getUiMode());
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "getUISelection");
            }
        }

        @Override
        public void setUISelection(long uiSelection) {
            native_setUISelection(this.nativeRef, uiSelection);
        }

        /**
         * Stores the mode first, then runs extra work for two specific values only. Any other
         * value is just stored before resolving success.
         */
        @ReactMethod
        public void setUISelection(int uiSelection, Promise promise) {
            try {
                UiModeManager.setUiMode(uiSelection);
                // 71 triggers UiPreferenceNotifier.switchToClassicUi, and 70 makes a UiModeManager
                // for the current activity check for a mode change.
                if (uiSelection == 71) {
                    Log.i("UI mode switch to classic");
                    new UiPreferenceNotifier(reactContext).switchToClassicUi(uiSelection);
                } else if (uiSelection == 70) {
                    Log.i("UI mode switch to Admin Setting");
                    new UiModeManager(reactContext.getCurrentActivity()).checkUiModeChange();
                }
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } catch (Exception e) {
                promise.reject(String.valueOf(Errors.CONNECTION_ERROR_GENERALERROR.getValue()), "setUISelection");
            }
        }

        private native void native_setUISelection(long nativeRef, long uiSelection);

        @Override
        public boolean getLegacyUI() {
            return native_getLegacyUI(this.nativeRef);
        }

        private native boolean native_getLegacyUI(long nativeRef);

        /**
         * Reads the key_enable_react_ui boolean preference, which setLegacyUI writes, so the two
         * form a read/write pair.
         */
        @ReactMethod
        public void getLegacyUI(Promise promise) {
            try {
                boolean isClassicUIEnabled = PrefUtils.getBooleanPrefs(reactContext, "key_enable_react_ui");
                promise.resolve(isClassicUIEnabled);
            } catch (Exception e) {
                // The code string here comes from the constant's toString through concatenation,
                // unlike the numeric getValue() used by the enrollment rejections.
                promise.reject(Errors.CONNECTION_ERROR_GENERALERROR + "", "setLegacyUI");
            }
        }

        @Override
        public boolean isDarkThemeEnabled() {
            return native_isDarkThemeEnabled(this.nativeRef);
        }

        private native boolean native_isDarkThemeEnabled(long nativeRef);

        @Override
        public void setLegacyUI(boolean legacyUI) {
            native_setLegacyUI(this.nativeRef, legacyUI);
        }

        private native void native_setLegacyUI(long nativeRef, boolean legacyUI);

        /**
         * Persists the flag through PrefUtils and resolves the numeric success value.
         */
        @ReactMethod
        public void setLegacyUI(boolean legacyUI, Promise promise) {
            try {
                PrefUtils.saveToBooleanPrefs(reactContext, "key_enable_react_ui", legacyUI);
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());
            } catch (Exception e) {
                promise.reject(Errors.CONNECTION_ERROR_GENERALERROR + "", "setLegacyUI");
            }
        }

        @Override
        public boolean getIfttlsStatus() {
            return native_getIfttlsStatus(this.nativeRef);
        }

        private native boolean native_getIfttlsStatus(long nativeRef);

        @Override
        public void setIfttlsStatus(boolean ifttlsStatus) {
            native_setIfttlsStatus(this.nativeRef, ifttlsStatus);
        }

        private native void native_setIfttlsStatus(long nativeRef, boolean ifttlsStatus);

        @Override
        public boolean getIfttlsStatusForClassicProfile() {
            return native_getIfttlsStatusForClassicProfile(this.nativeRef);
        }

        private native boolean native_getIfttlsStatusForClassicProfile(long nativeRef);

        /**
         * Each call gets an instance from ConnectionApiImpl.Companion.createInstance(). Reads and
         * writes of the classic-profile flag go through that API, not through native code.
         */
        @ReactMethod
        public void getIfttlsStatusForClassicProfile(Promise promise) {
            try {
                promise.resolve(ConnectionApiImpl.Companion.createInstance().isIftTlsClassicEnabled());
            } catch (Exception e) {
                promise.reject(Errors.CONNECTION_ERROR_GENERALERROR + "", "getIfttlsStatusForClassicProfile");
            }
        }

        @Override
        public void setIfttlsStatusForClassicProfile(boolean ifttlsStatus) {
            native_setIfttlsStatusForClassicProfile(this.nativeRef, ifttlsStatus);
        }

        private native void native_setIfttlsStatusForClassicProfile(long nativeRef, boolean ifttlsStatus);

        @ReactMethod
        public void setIfttlsStatusForClassicProfile(boolean ifttlsStatusForClassicProfile, Promise promise) {
            try {
                ConnectionApiImpl.Companion.createInstance().setIftTlsClassicEnabled(ifttlsStatusForClassicProfile);
                promise.resolve(Errors.GENERAL_SUCCESS.getValue());

            } catch (Exception e) {
                promise.reject(Errors.CONNECTION_ERROR_GENERALERROR + "", "setIfttlsStatusForClassicProfile");
            }
        }

        private native HashMap<String, String> native_constantsToExport(long nativeRef);

        @Override
        public void shouldLaunchAppWithWelcomeScreen() {
            native_shouldLaunchAppWithWelcomeScreen(this.nativeRef);
        }

        private native void native_shouldLaunchAppWithWelcomeScreen(long nativeRef);

        @Override
        public String getEULAContentsURL() {
            return native_getEULAContentsURL(this.nativeRef);
        }

        /**
         * Resolves the fixed EULA_URL constant instead of the native value returned by the plain
         * override.
         */
        @ReactMethod
        public void getEULAContentsURL(Promise promise) {
            try {
                promise.resolve(EULA_URL);
            } catch (Exception e) {
                promise.reject(Errors.CONNECTION_ERROR_GENERALERROR + "", "getEULAContentsURL");
            }
        }

        private native String native_getEULAContentsURL(long nativeRef);

        /**
         * rnztaApi may still be null if no context constructor has run yet, so the guard skips
         * cancel in that case.
         */
        @Override
        public void cancelOnGoingNetworkRequest() {
            if (rnztaApi != null) {
                rnztaApi.cancel();
            }
        }

        /**
         * React Native registers the module under this name, which is the same key JavaScript
         * uses.
         */
        @Override
        public String getName() {
            return AppManager.APP_MANAGER;
        }

        /**
         * Uses the placeholder handle 1 and marks the instance as already destroyed, so
         * _djinni_private_destroy never calls nativeDestroy for it.
         */
        public CppProxy() {
            this.nativeRef = 1L;
            this.destroyed.set(true);
        }

        /**
         * Sets the same handle and destroyed flag as the no-arg constructor, and also wires up the
         * context. It publishes the context to the application object before building the wrapper
         * and the enrollment manager.
         */
        public CppProxy(ReactApplicationContext reactContext) {
            this.reactContext = reactContext;
            this.nativeRef = 1L;
            this.destroyed.set(true);
            JunosApplication.setReactNativeApplicationContext(reactContext);
            // Must be set before rnztaApi is built, because ZtaManagerImpl receives it and the
            // onServerDown callbacks query it.
            mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
            // Only the first instance creates the shared manager. Later instances reuse it with
            // the wrapper from that first construction.
            if (rnztaApi == null) {
                rnztaApi = new ZtaManagerImpl(mAndroidWrapper,
                        ComponentRegistry.getInstance().createConnectionProfileStore());
            }
        }
    }
}
