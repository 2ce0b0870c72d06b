/*
 * Manages a full-screen WebView for sign-in and starts the sign-in flow in SignInController when
 * React props change. The constructor and each start path capture the current Activity, and
 * createViewInstance keeps the latest WebView; both are handed to startSignIn. A true
 * shouldStartLogin, when resumeSession is not already true, builds a launch bundle from the
 * selected profile and its stored cookie prefs, while a true resumeSession forwards the Activity's
 * intent extras unchanged. loaderMessage and shouldShowLoader are only stored.
 */
package com.obralix.webloginview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obralix.logincontrol.LoginControl;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Prefs;

public class WebLoginView extends SimpleViewManager<WebView> {

    private static final String TAG = "WebLoginView";
    private boolean shouldShowLoader;
    private String loaderMessage;
    private WebView loginWebView;
    private ReactApplicationContext reactApplicationContext;
    private Activity activity;
    private boolean shouldStartLogin = true;
    /**
     * Blocks a fresh start only if it is already true when shouldStartLogin is applied.
     */
    private boolean resumeSession = false;

    public WebLoginView(ReactApplicationContext context) {
        this.reactApplicationContext = context;
        setReactActivityContext();
    }

    private IJunosApplication getApplicationRef() {
        return (IJunosApplication)reactApplicationContext.getApplicationContext();
    }

    /**
     * Treats a session as present only when both the cookies and connection entries are non-empty;
     * for example cookies set but connection "" gives false.
     */
    private boolean ifSessionExists(Prefs prefs) {
        String cookies = prefs.getString("cookies", "");
        String host = prefs.getString("connection", "");
        return !(TextUtils.isEmpty(cookies) || TextUtils.isEmpty(host));
    }

    /**
     * True only for a non-null third-party profile whose package name is exactly KnoxFramework; a
     * third-party profile with a null package name yields false.
     */
    public boolean isKNOXProfile(VpnProfile vpnProfile) {
        if (vpnProfile != null && vpnProfile.isThirdParty() ) {
            String pkgName = vpnProfile.getThirdPartyPkgName();
            if (pkgName != null && pkgName.equals("KnoxFramework")) {
                return true;
            }
        }
        return false;
    }

    @ReactProp(name = "loaderMessage")
    public void setLoaderMessage(WebView webView, String message) {
        loaderMessage = message;
    }

    @ReactProp(defaultBoolean = true, name = "shouldStartLogin")
    public void setProps(WebView webView, boolean shouldStartLogin) {
        this.shouldStartLogin = shouldStartLogin;
        Log.d(TAG, "setProps: "+shouldStartLogin);
        if(shouldStartLogin && !resumeSession){
            setReactActivityContext();
            // If no activity has ever been captured, activity is still null here and no sign-in
            // is started.
            if (activity == null) {
                Log.d(TAG, "setProps: activity is null");
                return;
            }
            Intent intent = activity.getIntent();
            // Starts from the profile held by LoginControl; an always-on launch instead looks up
            // the intent's profileId, defaulting to -1, and a lookup that finds nothing ends at
            // the null check below.
            VpnProfile profile =  LoginControl.getInstance().getProfile();
            if(intent != null && intent.getExtras() != null) {
                if(intent.getExtras().getBoolean("IS_ALWAYS_ON", false)) {
                    long profileId = intent.getExtras().getLong("profileId", -1);
                    profile = JunosApplication.getApplication().getProfile(profileId);
                }
            }

            if(profile==null) {
                Log.d(TAG, "setProps: profile is null");
                return;
            }
            Bundle bundle = new Bundle();
            // The profile is re-read by name through the application before its cookie prefs are
            // fetched.
            Prefs prefs = JunosApplication.getApplication().getCookiePrefs(getApplicationRef().getProfile(profile.getName()));
            boolean hasFedAuthCookies = prefs.getBoolean("isSamlProfile", false);
            boolean isBrowserBasedLaunch = prefs.getBoolean("isBrowserBasedLaunch", false);
            boolean isVpnConnected = getApplicationRef().isVpnConnected();

            //pass on session attributes
            if (ifSessionExists(prefs) && !isVpnConnected  && (profile.isSDPProfile() || hasFedAuthCookies) ) {
                Log.d(TAG, "setProps: session exist :: resuming zta ::");
                String cookies = prefs.getString("cookies", "");
                String host = prefs.getString("connection", "");
                String path = prefs.getString("cookies_path", "");
                String dsDid = prefs.getString("cookies_dsdid", "");
                String supportChromeOS = prefs.getString("SUPPORTCHROMEOS", "");
                String disablePHC = prefs.getString("DISABLE_PHC","");
                String hmacValue = prefs.getString("HC_HMAC_VERSION_COOKIE", "");
                bundle.putString("SUPPORTCHROMEOS", supportChromeOS);
                bundle.putString("DISABLE_PHC", disablePHC);
                bundle.putString("HC_HMAC_VERSION_COOKIE", hmacValue);
                bundle.putString("HOST", host);
                bundle.putBoolean("KNOX", isKNOXProfile(profile));
                // The stored cookie string travels under the DSID key.
                bundle.putString("DSID", cookies);
                bundle.putString("DSDID", dsDid);
                bundle.putString("PATH", path);
                bundle.putBoolean("isBrowserBasedLaunch", isBrowserBasedLaunch);
                if (!cookies.isEmpty()) {
                    bundle.putBoolean("pulse_resume_vpn", true);
                }
            }

            // Added on every path that gets this far, with or without resumed session data.
            bundle.putBoolean("pulse_start_vpn", true);
            bundle.putLong("profileId", profile.getDatabaseId());
            net.obralix.react.bridge.login.module.SignInController.INSTANCE.startSignIn(activity, loginWebView, bundle);

        }
    }

    /**
     * Keeps the last captured Activity when none is current, so activity stays null only if no
     * Activity was ever seen.
     */
    public void setReactActivityContext() {
        if (reactApplicationContext.getCurrentActivity() != null) {
            activity = reactApplicationContext.getCurrentActivity();
        } else {
            Log.e(TAG, "Fatal: getCurrentActivity is null");
        }
    }

    @ReactProp(name = "resumeSession")
    public void setResume(WebView webView, boolean shouldResume) {
        Log.d(TAG, "setResume: "+shouldResume);
        resumeSession = shouldResume;
        if (shouldResume) {
            setReactActivityContext();
            // The extras bundle is passed as is and may itself be null when the intent has none.
            if( activity != null && activity.getIntent() != null) {
                Bundle bundle = activity.getIntent().getExtras();
                net.obralix.react.bridge.login.module.SignInController.INSTANCE.startSignIn(activity, loginWebView, bundle);
            } else {
                Log.d(TAG, "setProps: Null");
            }
        }
    }

    @ReactProp(name = "shouldShowLoader")
    public void setShouldShowLoader(WebView webView, boolean shouldShow) {
        shouldShowLoader = shouldShow;
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        // Only the most recently created WebView is kept, and sign-in started before any view
        // exists passes a null WebView.
        loginWebView = new WebView(reactContext);
        loginWebView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return loginWebView;
    }

    @Override
    public String getName() {
        // The TAG string doubles as the component name JavaScript uses.
        return TAG;
    }
}
