/*
 * Turns an incoming deep-link URI into an intent for PSActivity and launches it. onCreate picks a
 * caller id: the browser extra, else the referrer package, else an empty string. handleUri then
 * resets three server-support flags, pulls out the query string and routes on its method parameter
 * to handleVpnUrl or handleEnterpriseUrl, which copy parameters into intent extras. A VPN start
 * that has a host hands the intent to HostResolveTask, which resolves the host off the main thread
 * behind a progress dialog and then launches it. mBackgroundTaskInProgress is what keeps onCreate
 * from finishing the activity while that task is still pending.
 */
package net.obralix.pws.ui;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.ui.BaseActivity;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.analytics.AnalyticsTracker;

/**
 * JunosPulseUrlActivity is an invisible activity that intercepts {@code obralix://} URIs.
 */
public class JunosPulseUrlActivity extends BaseActivity
{
    private static final String TAG = "JunosPulseUrlActivity";

    /**
     * Created lazily by showProgressDialog and reused; it is only shown while HostResolveTask
     * runs.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set in onPreExecute and cleared in onPostExecute; onCreate reads it to decide whether to
     * finish immediately.
     */
    private boolean mBackgroundTaskInProgress;

    /**
     * Does nothing when the dialog was never created or is already hidden, so both onDestroy and
     * onPostExecute can call it.
     */
    private void dismissProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Only the onboard action starts PSActivity; any other action, or a missing one, is logged and
     * dropped.
     */
    private void handleEnterpriseUrl(Uri uri, UrlQuerySanitizer sanitizer) {
        Intent i = new Intent(this, PSActivity.class);

        String action = sanitizer.getValue("action");
        if (action == null) {
            Log.e(TAG, "Missing action parameter");
            return;
        }
        i.putExtra("ACTION", action.toString());

        if  (action.equals("onboard")) {
            String urlToParse = sanitizer.getValue("url");
            String url = null;
            try {
                url = new URL(urlToParse).getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            i.putExtra("HOST", url);

            String username = sanitizer.getValue("username");
            if (username != null) {
                // An empty username is skipped here, unlike the VPN path, which forwards any
                // non-null username.
                if (!TextUtils.isEmpty(username)) {
                    i.putExtra("USER_NAME", username);
                }
            }

            String dsid = sanitizer.getValue("DSID");
            String smSessionId = null;
            StringBuffer cookie = new StringBuffer();

            // The cookie is built as "DSID=<value>", with ";SMSESSION=<value>" appended when
            // present, e.g. DSID=abc and SMSESSION=xyz give "DSID=abc;SMSESSION=xyz".
            cookie.append("DSID=" + dsid);

            smSessionId = sanitizer.getValue("SMSESSION");
            if (smSessionId != null) {
                cookie.append(";SMSESSION=" + smSessionId);
            }

            if (cookie.length() > 0) {
                i.putExtra("COOKIE", cookie.toString());
            }

            startActivity(i);
            return;
        } else {
            Log.e(TAG, "obralix uri with unrecognized action: " + action);
            return;
        }
    }

    private void handleUri(Uri uri, String callerAppId)
    {
        if (uri == null) {
            Log.e(TAG, "obralix uri with no uri");
            return;
        }

        // These flags are reset to off before parsing, so each link starts from those defaults and
        // only handleVpnUrl's extras carry the new values.
        JunosApplication.setServerSupportForChromeOs(false);
        JunosApplication.setServerSupportDisablePHC(false);
        JunosApplication.setServerSupportForHmacVersion(false, "");

        String uriStr = uri.toString();
        // replaceFirst with "=.*" hides everything from the first dsid_cookie name and its "=" to
        // the end of the string, not just that one value.
        if (!TextUtils.isEmpty(uriStr)) {
            // the password and the session cookie are kept out of the log
            Log.d(TAG, "pulse secure uri received: "
                        + uriStr.replaceAll("password=[^&]*", "password=hidden")
                                .replaceFirst(getString(R.string.dsid_cookie) + "=.*", "DSID set"));
        }

        String queryStr = null;
        // The query is the text after the first '?'; with no '?' it is the text after the first
        // ':', e.g. "scheme:method=vpn&action=start" gives "method=vpn&action=start".
        int queryStartIndex = uriStr.indexOf('?');
        if (queryStartIndex > -1) {
             queryStr = uriStr.substring(queryStartIndex + 1);
        } else {
            int mailtoIndex = uriStr.indexOf(':');
            if (mailtoIndex > -1)
            {
                queryStr = uriStr.substring(mailtoIndex + 1);
            }
        }
        // queryStr stays null only when the URI contains neither '?' nor ':'.
        if (queryStr == null) {
            Log.e(TAG, "Can't find required query parameters");
            return;
        }
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
        //wildcard to allow for non standard parameters
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseQuery(queryStr);

        String method = sanitizer.getValue("method");
        String token = sanitizer.getValue("token");
        // A token alone passes this check, but with no method it still ends in the
        // unrecognized-method branch below.
        if (method == null && TextUtils.isEmpty(token)) {
            Log.e(TAG, "obralix uri with no method and no token");
            return;
        }
        if ("vpn".equals(method)) {
            handleVpnUrl(uri, sanitizer, callerAppId);
        } else if ("enterprise".equals(method)) {
            handleEnterpriseUrl(uri, sanitizer);
        } else {
            Log.e(TAG, "obralix uri with unrecognized method: " + method);
        }
    }

    /**
     * The start action fills the intent and, when a host is known, defers launching to
     * HostResolveTask. The stop action launches directly unless this is the initial login launch.
     * Any other action is logged and ignored.
     */
    private void handleVpnUrl(Uri uri, UrlQuerySanitizer sanitizer, String callerAppId)
    {
        Intent i = new Intent(this, PSActivity.class);

        String action = sanitizer.getValue("action");
        if (action == null) {
            Log.e(TAG, "Missing action parameter");
            return;
        }
        i.putExtra("ACTION", action.toString());

        if  (action.equals("start")) {
            if (AnalyticsTracker.getInstance() != null) {
                AnalyticsTracker.getInstance().logSelectContent("Configure VPN", "Browser", "Settings", 1L);
            }
            if (!TextUtils.isEmpty(callerAppId)) {
                i.putExtra("callerappid", callerAppId);
            }
            String urlPath;
            String dsid = null;
            String dsdid = null;
            String supportChromeOs = null;
            String supportHmacVersion = null;
            String supportDisablePhc = null;
            String username = null;
            String password = null;

            urlPath = uri.getPath();

            // Each session value is forwarded in "NAME=value" form, e.g. DSID=abc becomes the
            // extra "DSID=abc"; empty or absent values add no extra.
            dsid = sanitizer.getValue("DSID");
            if (!TextUtils.isEmpty(dsid)) {
                i.putExtra("DSID", "DSID=" + dsid);
            }

            dsdid = sanitizer.getValue("DSDID");
            if (!TextUtils.isEmpty(dsdid)) {
                i.putExtra("DSDID", "DSDID=" + dsdid);
            }

            supportChromeOs = sanitizer.getValue("SUPPORTCHROMEOS");
            if (!TextUtils.isEmpty(supportChromeOs)) {
                i.putExtra("SUPPORTCHROMEOS", "SUPPORTCHROMEOS=" + supportChromeOs);
            }

            supportHmacVersion = sanitizer.getValue("HC_HMAC_VERSION_COOKIE");
            if (!TextUtils.isEmpty(supportHmacVersion)) {
                // Only a positive integer is forwarded: "2" gives "HC_HMAC_VERSION_COOKIE=2" and
                // "0" adds nothing. A non-numeric value throws NumberFormatException, which the
                // catch in onCreate logs, so no activity is started.
                if (Integer.parseInt(supportHmacVersion) > 0) {
                    i.putExtra("HC_HMAC_VERSION_COOKIE", "HC_HMAC_VERSION_COOKIE=" + supportHmacVersion);
                }
            }

            supportDisablePhc = sanitizer.getValue("DISABLE_PHC");
            if (!TextUtils.isEmpty(supportDisablePhc)) {
                i.putExtra("DISABLE_PHC", "DISABLE_PHC=" + supportDisablePhc);
            }

            if (urlPath != null) {
                i.putExtra("PATH", urlPath);
            }

            // Username and password are only null-checked, so empty strings are still forwarded.
            username = sanitizer.getValue("username");
            if (username != null) {
                i.putExtra("username", username);
            }

            password = sanitizer.getValue("password");
            if (password != null) {
                i.putExtra("password", password);
            }

            String host = uri.getHost();
            if (uri.toString().contains("::") && uri.toString().contains("[") && uri.toString().contains("]")
                && !(host.startsWith("[") && host.endsWith("]"))) {
                int startIndexOfIPv6IPaddress = uri.toString().indexOf("[");
                int endIndexOfIPv6IPaddress = uri.toString().indexOf("]");
                host = uri.toString().substring(startIndexOfIPv6IPaddress, endIndexOfIPv6IPaddress + 1);
            }

            // A start with no host skips resolution and falls through to the direct startActivity
            // at the end.
            if (host != null) {
                i.putExtra("HOST", host);
                new HostResolveTask().execute(i);
                return;
            }
        } else if (action.equals("stop")) {
            if (LoginActivity.isInitialLaunch()) {
                Log.d(TAG, "obralix uri with action: " + action + " ignored");
                return;
            } else {
                Log.d(TAG, "obralix uri with action: " + action);
            }
        } else {
            Log.e(TAG, "obralix uri with unrecognized action: " + action);
            return;
        }
        // Reached by a stop outside the initial launch and by a start whose host is null.
        startActivity(i);
    }

    /**
     * Returns the package name carried as the host of an android-app referrer URI, and null for
     * any other referrer or none. onCreate wraps the call in a try block.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    protected String getReferrerPackageName()
    {
        Uri referrerUri = getReferrer();
        if (referrerUri != null) {
            String referrerScheme = referrerUri.getScheme();
            if ("android-app".equals(referrerScheme)) {
                String referrerHost = referrerUri.getHost();
                return referrerHost;
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The browser-supplied application id wins; the referrer is only consulted when that extra
        // is absent.
        String callerAppId = intent.getStringExtra("com.android.browser.application_id");
        if (callerAppId == null) {
            try {
                callerAppId = getReferrerPackageName();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (callerAppId == null) {
                callerAppId = "";
            }
        }

        Uri uri = intent.getData();
        // Any exception from parsing is logged here, so the activity still reaches the finish
        // check below.
        try {
            handleUri(uri, callerAppId);
        } catch (Exception e) {
            Log.e(TAG, "Exception handling uri", e);
        }

        // execute() runs onPreExecute synchronously on this thread, so the flag is already true
        // here when a host lookup was started and the task's onPostExecute does the finishing.
        if (!mBackgroundTaskInProgress) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing first keeps the dialog from staying attached to the window of the destroyed
        // activity.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Takes the PSActivity intent, replaces its HOST extra with the resolved name and hands it
     * back to the UI thread; a null result means nothing is launched.
     */
    private class HostResolveTask extends AsyncTask<Intent, Void, Intent> {
        @Override
        protected Intent doInBackground(Intent... params) {
            Intent intent = params[0];

            String host = intent.getStringExtra("HOST");
            if (TextUtils.isEmpty(host)) {
                Log.d("doInBackground, input hostname is empty");
                return null;
            }

            Log.d("doInBackground, input hostname = " + host);
            String ipv4Address = null;
            try  {
                // The first IPv4 entry wins and ends the loop. For other entries the value keeps
                // being overwritten, so with only IPv6 results the last one decides, and bracketed
                // input such as "[fe80::1]" is kept unchanged.
                InetAddress[] addresses = InetAddress.getAllByName(host);
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        ipv4Address = address.getHostName();
                        break;
                    } else {
                        if (host.startsWith("[") && host.endsWith("]")) {
                            ipv4Address = host;
                        } else {
                            ipv4Address = address.getHostName();
                        }
                    }
                }
            } catch (UnknownHostException e) {
                // An unresolvable host returns null, so onPostExecute only dismisses the dialog
                // and finishes.
                Log.d(TAG, "doInBackground, Unable to convert to a hostname " + host);
                return null;
            }

            if (ipv4Address != null) {
                intent.putExtra("HOST", ipv4Address);
            }

            return intent;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d("onPreExecute");
            // Shown before the flag is set and before doInBackground starts, so the non-cancelable
            // dialog covers the whole lookup.
            showProgressDialog();
            mBackgroundTaskInProgress = true;
        }

        @Override
        protected void onPostExecute(Intent intent)
        {
            Log.d("onPostExecute");

            // If the activity is already finishing, the result is dropped and nothing is launched.
            if (!isFinishing()) {
                dismissProgressDialog();

                if (intent != null) {
                    startActivity(intent);
                }

                if (mBackgroundTaskInProgress) {
                    mBackgroundTaskInProgress = false;
                }
                finish();
            }
        }
    }

    /**
     * The dialog is built once and is not cancelable, so it stays until dismissProgressDialog is
     * called.
     */
    private void showProgressDialog()
    {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.loading));
        }

        mProgressDialog.show();
    }
}
