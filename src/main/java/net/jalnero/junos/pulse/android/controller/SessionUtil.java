/*
 * Static helpers for the sign-in controller. They report settings to analytics, read server
 * capability flags and the last realm from cookie strings, and match a host-plus-path against
 * saved profile urls. They also save host checker url and cookies in Prefs, clear cookies and web
 * views, and compare a server certificate's SHA-256 thumbprint with one looked up for the profile
 * url. The class keeps no state of its own; everything lives in JunosApplication, Prefs or the
 * WebView CookieManager.
 */
package net.jalnero.junos.pulse.android.controller;

import android.content.Context;
import android.content.Intent;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RemediationHCUiLess;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.obralix.R;

/**
 * Utility methods to help with session information.
 */
public final class SessionUtil {
    /**
     * Does nothing without an AnalyticsTracker instance. FIPS, Email and Intranet are logged in
     * every call, as On with 1 or Off with 0. The timeout entry needs a session with params, the
     * VPN entries need an active profile, and Softtoken is logged only when set.
     */
    public static void logSessionAnalytics(Session session) {
        if (AnalyticsTracker.getInstance() != null) {
            // Log the status of FIPS
            if (JunosApplication.getApplication().isFipsEnabled()) {
                AnalyticsTracker.getInstance().logSelectContent("FIPS", "On", "Settings", 1);
            } else {
                AnalyticsTracker.getInstance().logSelectContent("FIPS", "Off", "Settings", 0);
            }

            // Log the Email status
            if (session != null && session.params() != null
                    && !TextUtils.isEmpty(session.params().getEmailURL())) {
                AnalyticsTracker.getInstance().logSelectContent("Email", "On", "Settings", 1);
            } else {
                AnalyticsTracker.getInstance().logSelectContent("Email", "Off", "Settings", 0);
            }

            // Log the intranet access status
            if (JunosApplication.getApplication().intranetAllowed()) {
                AnalyticsTracker.getInstance().logSelectContent("Intranet", "On", "Settings", 1);
            } else {
                AnalyticsTracker.getInstance().logSelectContent("Intranet", "Off", "Settings", 0);
            }

            // Like the email check above, this also guards against params() returning null.
            if (session != null && session.params() != null) {
                // Log the PCS timeout value
                String timeout = String.valueOf(session.params().getMaxTimeout()) + " " + "Seconds";
                // For example, a max timeout of 3600 is logged as the value "3600 Seconds".
                AnalyticsTracker.getInstance().logSelectContent("PCS Session Timeout", timeout, "Settings", 1);
            }

            // VPN Connectivity related params
            VpnProfile profile = JunosApplication.getApplication().getActiveProfile();
            if (profile != null) {
                // Log SoftToken of VPN connectivity
                if (profile.isSoftToken()) {
                    AnalyticsTracker.getInstance().logSelectContent("VPN", "Softtoken", "Settings", 1);
                }

                // Log Ondemand profile status
                if (profile.isOnDemandProfile()) {
                    // Here "VPN On Demand" is the value and On or Off goes in the third argument,
                    // unlike the Settings entries above.
                    AnalyticsTracker.getInstance().logSelectContent("VPN", "VPN On Demand", "On", 1);
                } else {
                    AnalyticsTracker.getInstance().logSelectContent("VPN", "VPN On Demand", "Off", 0);
                }
            }
        }
    }

    /**
     * Builds a script that sets the page's uuid input to this device's UUID.
     */
    public static String getDeviceUuidScript() {
        // The script changes nothing on a page lacking an element with id uuid; the UUID is read
        // anew each time the script is built.
        return "var uuidInput = document.getElementById('uuid');" +
                "if( uuidInput ) {" +
                "uuidInput.setAttribute('value','" +
                SettingsUtil.getDeviceUUID() + "');" +
                "}";
    }

    /**
     * A plain substring test against the dsid_cookie string resource; a null or empty cookie gives
     * false.
     */
    public static boolean containsDsidCookie(String cookie) {
        if (!TextUtils.isEmpty(cookie)) {
            String paramForDsidCookie = JunosApplication.getContext().getString(R.string.dsid_cookie);
            return cookie.contains(paramForDsidCookie);
        }
        return false;
    }

    /**
     * @param cookie cookie string to read the server flags from
     */
    public static void setServerFlagsFromCookie(String cookie) {
        Log.d("updateCookieInformation, cookie = " + cookie);
        // A null or empty cookie leaves every server flag as it was; otherwise each flag is
        // overwritten, and a missing marker sets it false. All checks are substring tests anywhere
        // in the cookie string.
        if (!TextUtils.isEmpty(cookie)) {
            // Check disable PHC flag
            boolean phcDisabled = false;
            if (cookie.contains("DISABLE_PHC=1")) phcDisabled = true;

            JunosApplication.setServerSupportDisablePHC(phcDisabled);
            JunosApplication.setServerSupportForChromeOs(cookie.contains("SUPPORTCHROMEOS=1"));

            // With the marker present the call gets (true, "HC_HMAC_VERSION_COOKIE=2"); without
            // it, (false, "").
            if (cookie.contains("HC_HMAC_VERSION_COOKIE=2")) {
                JunosApplication.setServerSupportForHmacVersion(cookie.contains("HC_HMAC_VERSION_COOKIE=2"), "HC_HMAC_VERSION_COOKIE=2");
            } else {
                JunosApplication.setServerSupportForHmacVersion(cookie.contains("HC_HMAC_VERSION_COOKIE=2"), "");
            }
        }
    }

    /**
     * Always returns two elements, url then cookies, read under the keys saveHostCheckerPrefs
     * writes; an element is null if never saved.
     */
    public static List<String> getHostCheckerPrefs(Prefs prefs) {
        List<String> hostCheckerPrefs = new ArrayList<String>();

        String url = prefs.getString("hostchecker_prefs_url", null);
        String cookies = prefs.getString("hostchecker_prefs_cookies", null);

        hostCheckerPrefs.add(url);
        hostCheckerPrefs.add(cookies);

        return hostCheckerPrefs;
    }

    /**
     * Splits on ";" and returns the text after the first "=" of the first trimmed part containing
     * lastRealm, or null if no part does. For example, "a=1; lastRealm=Staff" gives "Staff".
     * cookies must be non-null, and a matching part needs text after its "=".
     */
    public static String extractLastRealm(String cookies) {
        String lastRealm = null;

        String[] cookieArr = cookies.split(";");
        for (String cook : cookieArr) {
            String lwr = cook.trim();
            if (lwr.contains("lastRealm")) {
                String[] withVal = lwr.split("=");
                lastRealm = withVal[1];
                break;
            }
        }

        return lastRealm;
    }

    /**
     * Matches the host plus path of each profile URL against hostWithPath; returns the first match or
     * null.
     */
    public static String findProfileNameByHost(String hostWithPath) {
        String profileName = null;

        List<VpnProfile> profiles = JunosApplication.getApplication().getProfiles();
        for (VpnProfile profile : profiles) {
            // Compare host plus path of the profile url
            String url = profile.getUrl();
            URL parsedURL = null;
            try {
                parsedURL = new URL(url);
            } catch (MalformedURLException e) {
                continue;
            }
            String host = parsedURL.getHost();
            if (!parsedURL.getPath().equals("/")
                    && TextUtils.isEmpty(parsedURL.getPath()) == false) {
                host += parsedURL.getPath();
            }
            String hostPlusPath = host;
            if (hostPlusPath.endsWith("/")) {
                hostPlusPath = String.copyValueOf(hostPlusPath.toCharArray(),
                        0, hostPlusPath.length() - 1);
            }

            if (hostPlusPath.equals(hostWithPath)) {
                profileName = profile.getName();
                break;
            }
        }
        return profileName;
    }

    /**
     * The HTML travels in the REMEDIATE_HC_HTML_CONTENT extra; FLAG_ACTIVITY_NEW_TASK lets a
     * context that is not an Activity start it.
     */
    public static void startRemediationActivity(Context context, String htmlContent) {
        Intent inthc = new Intent(context, RemediationHCUiLess.class);
        Bundle b = new Bundle();
        b.putString("REMEDIATE_HC_HTML_CONTENT", htmlContent);
        inthc.putExtras(b);
        inthc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(inthc);
    }

    /**
     * These keys must match the ones getHostCheckerPrefs reads.
     */
    public static void saveHostCheckerPrefs(Prefs prefs, String url, String cookie) {
        prefs.putString("hostchecker_prefs_url", url);
        prefs.putString("hostchecker_prefs_cookies", cookie);
        prefs.commit();
    }

    public static void clearPrefs(Prefs prefs) {
        prefs.clear();
        prefs.apply();
    }

    public static void clearSessionCookies() {
        // Passing null callbacks means completion of either removal is not reported.
        CookieManager.getInstance().removeSessionCookies(null);
        CookieManager.getInstance().removeAllCookies(null);
    }

    public static void stopAndDestroyWebView(WebView view) {
        // The view cannot be used again after destroy.
        view.stopLoading();
        view.destroy();
    }

    /**
     * Returns true only when both SHA-256 thumbprints are non-empty and equal; any exception or
     * missing value gives false. When no thumbprint is found for the profile url and the ZTA
     * classic reassert transition is on, a second lookup is made that also receives the server's
     * thumbprint.
     */
    public static boolean validateCertHash(String profileUrl, SslCertificate cert) {
        boolean matches = false;
        try {
            // Thumb-print of the certificate.
            String certThumbPrint = SSLUtilities.getThumbPrintFromCert_SHA256(cert.getX509Certificate());
            // Get one from the profile URL too
            String fromCertSha256 = SSLUtilities.getSessionX509ThumbPrint_SHA256Classic(profileUrl);
            if (JunosApplication.getApplication()
                    .getTransitionZTAClassicReassert()
                    && fromCertSha256 == null)
                fromCertSha256 = SSLUtilities.getSessionX509ThumbPrint_SHA256ClassicValidate(profileUrl, certThumbPrint);

            if (!TextUtils.isEmpty(fromCertSha256) && !TextUtils.isEmpty(certThumbPrint)) {
                matches = fromCertSha256.equals(certThumbPrint);
            } else {
                Log.e("certThumbPrint/fromCertSha256 is null/empty, cant complete HNV");
            }
        } catch (NoSuchAlgorithmException e) {
            Log.e("validateCertHash, NoSuchAlgorithmException = " + e.getMessage());
        } catch (CertificateEncodingException e) {
            Log.e("validateCertHash, CertificateEncodingException = " + e.getMessage());
        } catch (Exception e) {
            Log.e("validateCertHash, Exception = " + e.getMessage());
        }

        Log.d("validateCertHash = " + matches);

        return matches;
    }
}
