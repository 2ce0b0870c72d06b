/*
 * Runs the logout request and, when the gateway redirects to SAML single logout, carries out that
 * logout before the connection is released. With no stored caller package, it registers a receiver
 * for the logout notifier broadcast and posts a SAML logout screen to the main thread. It then
 * blocks the download thread on ack until the broadcast or onSamlLogoutComplete wakes it. A stored
 * Chrome or Firefox caller gets the redirect opened in that browser, and the connection is removed
 * at once. Any other redirect clears ack and marks server SAML logout as off.
 */
package net.jalnero.junos.pulse.android.session;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.PrefUtils;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SAMLLogoutViewController;
import net.jalnero.junos.pulse.android.util.Log;

public class SessionLogoutConnection extends SessionConnection implements SAMLLogoutViewController.SamlLogoutSessionListener{

    public static final String SAMLLogoutURL = "SAMLLogoutURL";
	public static final String SAMLLogoutResponse = "SAMLLogoutResponse";
    /**
     * Broadcast action that releases a blocked logout; the receiver listening for it is registered
     * as not exported.
     */
    public static final String SAMLSingleLogoutNotifier = "net.SAMLSingleLogout.notifier";
    public static final String Chrome = "com.android.chrome";
    public static final String FireFox = "org.mozilla.firefox";
    /**
     * Query marker that this class and the base class use to recognise a SAML logout redirect in a
     * Location header.
     */
    public static final String SAMLRequest = "SAMLRequest=";
    public static final String TAG = "SessionLogoutConnection";
    /**
     * Set on the main thread at each screen launch; true when the key_enable_react_ui preference
     * is false.
     */
    private boolean reactUI = false;

    /**
     * Monitor shared by waitTillChange and change. It is set to null on a non-SAML redirect, after
     * which synchronizing on it throws an exception that those methods catch and print.
     */
    Integer ack = new Integer(0);

	/**
	 * Kept so the anonymous receiver can unregister itself by reference once its broadcast
	 * arrives.
	 */
	BroadcastReceiver mSAMLSingleLogoutReceiver;

    public SessionLogoutConnection(Session s) {
		super(s, kSessionURLLogout);
	}

    /**
     * Wakes one thread waiting on ack. A notify with no waiter has no effect, so the download
     * thread must already be waiting.
     */
    private void change() {
        try {
            synchronized (ack) {
                ack.notify();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void unRegisterReceiver(BroadcastReceiver receiver) {
        Context mContext = JunosApplication.getApplication();
        mContext.unregisterReceiver(receiver);
    }

    /**
     * Blocks until change runs and always returns true; an interrupt or other exception ends the
     * wait early after printing the trace.
     */
    private boolean waitTillChange() {
        try {
            synchronized(ack) {
                ack.wait();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Blanks each cookie the WebView cookie manager holds for url by rewriting it as name= with
     * the URL's domain; e.g. a=1; b=2 yields a=; Domain=host and b=; Domain=host. Entries without
     * an equals sign are left, and a URL that fails to parse returns before any change.
     */
    public void deleteCookies(String url) {
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        String domainName;
        try {

            domainName = getDomainName(url);
        }catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        if(cookieManager == null) {
            return;
        }

        try {

            String cookies = cookieManager.getCookie(url);
            if (cookies != null){
                String[] cookieList = cookies.split("; ");
                if (cookieList != null) {
                    for (String cookie : cookieList) {
                        if (cookie.isEmpty() == false) {
                            int index = cookie.indexOf('=');
                            if (index != -1) {
                                cookie = cookie.substring(0, index);
                                cookie += "=; Domain=" + domainName;
                                cookieManager.setCookie(url, cookie);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getDomainName(String url) throws MalformedURLException
    {
        if(!url.startsWith("http") && !url.startsWith("https")){
            url = "http://" + url;
        }
        URL netUrl = new URL(url);
        String host = netUrl.getHost();
        if(host.startsWith("www")){
            host = host.substring(4);
        }

        return host;
    }

	/**
	 * Replaces the base redirect rules for logout. Only a non-SDP active profile on the logout
	 * path with a SAML request in the location takes the SAML route and sets the server flag.
	 */
	protected void handleRedirect(String url) {
        final String sLocation = url;
        Log.d("Got URL as a redirect" + url);
        VpnProfile activeProfile = JunosApplication.getApplication().getActiveProfile();
        if (( activeProfile != null) &&
            ( !activeProfile.isSDPProfile()) &&
            ( url.contains(SAMLRequest)) &&
            ( this.getSessionConnection().m_downloadPath.contains(kSessionURLLogout))) {

            JunosApplication.isServerSAMLSLOEnabled = true;
            SharedPreferences prefs =
                    JunosApplication.getApplication().getSharedPreferences("Cookie Preferences", Context.MODE_PRIVATE);
            // An empty stored caller package means the logout runs in this app's own screen;
            // otherwise a browser handles it.
            String callerPkgName = prefs.getString("caller_pkg_name", "");

            if (callerPkgName.isEmpty())  {
                // create and register a receiver here
                // for receiving broadcast and unblock the request.

                // Register for the SAMLSingleLogoutNotifier message
                IntentFilter filter = new IntentFilter();
                filter.addAction(SAMLSingleLogoutNotifier);
                // On the notifier broadcast the receiver removes this connection, unregisters
                // itself and wakes the thread blocked in waitTillChange.
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent.getAction().contains(SAMLSingleLogoutNotifier)) {
                            try {
                                Bundle b = intent.getExtras();
                                b.getBoolean(SAMLLogoutResponse, false);
                                SessionConnection sc = getSessionConnection();
                                if (sc.m_downloadPath.contains(kSessionURLLogout)) {
                                    Log.d(TAG, " onRecieve with removeConnection for url" + sc.m_downloadPath);
                                    m_session.removeConnection(sc);
                                }
                                unRegisterReceiver(mSAMLSingleLogoutReceiver);
                                change();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                };
                ContextCompat.registerReceiver(JunosApplication.getApplication(), receiver, filter,
                        ContextCompat.RECEIVER_NOT_EXPORTED);
                // Stored so the receiver above can pass itself to unRegisterReceiver.
                mSAMLSingleLogoutReceiver = receiver;

                try {
                    // The launch is posted to the main thread, while this thread continues
                    // straight to the wait below.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Intent intent;
                            // Picks the context that starts SAMLLogoutViewController: the React
                            // Native context when reactUI is true, the application context
                            // otherwise.
                            reactUI = !PrefUtils.getBooleanPrefs(JunosApplication.getApplication().getApplicationContext(),
                                    "key_enable_react_ui");
                            if (reactUI)
                                intent =  new Intent(JunosApplication.getReactNativeApplicationContext(), SAMLLogoutViewController.class);
                            else
                                intent =  new Intent(JunosApplication.getApplication().getApplicationContext(), SAMLLogoutViewController.class);

                            // Lets the activity start from a context that is not an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra(SAMLLogoutURL, sLocation);
                            if (reactUI)
                                ContextCompat.startActivity(JunosApplication.getReactNativeApplicationContext(), intent, null);
                            else
                                ContextCompat.startActivity(JunosApplication.getApplication().getApplicationContext(), intent, null);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d("Before waitTillChange Thread Sleep");
                // doDownload does not continue until the receiver or onSamlLogoutComplete calls
                // change; it then returns without its own removeConnection.
                waitTillChange();
                Log.d("Thread Awakes after notify");
            } else {
                SessionConnection sc = this.getSessionConnection();
                // Browsers are matched by package substring and the connection is removed without
                // waiting. An unsupported caller is only logged, and the connection is still
                // removed.
                if (callerPkgName.contains(Chrome)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sLocation));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(Chrome);
                    ContextCompat.startActivity(JunosApplication.getApplication().getApplicationContext(), intent, null);
                } else if (callerPkgName.contains(FireFox)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sLocation));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage(FireFox);
                    ContextCompat.startActivity(JunosApplication.getApplication().getApplicationContext(), intent, null);
                } else {
                    Log.d("Not support " + callerPkgName);
                }

                Log.d("Removing session for :" + sc.m_downloadPath);
                m_session.removeConnection(sc);
            }
        } else {
		    // Non-SAML path: none of the base class redirect rules are applied, since this
		    // override does not call them.
		    ack = null;
            JunosApplication.isServerSAMLSLOEnabled = false;
        }
	}

    @Override
    public void handleDownloadResults(int code, byte[] results){

    }
	/**
	 * Uses the base mapping: type 2 gets service-unavailable, all others the download error.
	 */
	protected void handleServiceUnavailable() {
		super.handleServiceUnavailable();
	}

	@Override
	protected void handleRedirect(HttpURLConnection conn) {
    }

	@Override
	public void onSamlLogoutComplete(boolean completed) {
	    Log.d("onSamlLogoutComplete "+ completed);
	    if(completed) {
            Log.d("stopSAMLLogout"+completed);
        }
        change();
    }

    /**
     * Returns this object itself, not a shared instance.
     */
    public SessionLogoutConnection getInstance() {
	    return this;
    }
}
