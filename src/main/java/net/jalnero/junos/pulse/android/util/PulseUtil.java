package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebViewClient;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Small helpers shared by the VPN, sign-in and workspace code. */
public class PulseUtil {
    private static final Pattern IPV4 =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static ExecutorService sWorker;

    /**
     * The application context. The util classes are built apart from JunosApplication (which
     * keeps the same object in sContext), so they take it from the process's ActivityThread.
     */
    static Context appContext() {
        return android.app.ActivityThread.currentApplication();
    }

    /** Strips CR and LF so that a value written to the log cannot forge log lines. */
    public static String removeCRLF(String s) {
        if (s == null) return null;
        return s.replace("\r", "").replace("\n", "");
    }

    /** The device's ANDROID_ID, the id the gateway and the controller know this device by. */
    public static String getAndroidDeviceId() {
        Context ctx = appContext();
        if (ctx == null) return "";
        String id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Keeps the first and last two characters of a secret for the log, masking the rest. */
    public static String opaquify(String s) {
        if (s == null) return null;
        if (s.length() <= 4) return "****";
        StringBuilder sb = new StringBuilder(s.substring(0, 2));
        for (int i = 2; i < s.length() - 2; i++) sb.append('*');
        return sb.append(s.substring(s.length() - 2)).toString();
    }

    /** An IPv4 address held in an int (network order, first octet in the low byte) as dotted text. */
    public static String toIPAddress(Integer address) {
        if (address == null) return "";
        int a = address;
        return (a & 0xff) + "." + ((a >> 8) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >>> 24) & 0xff);
    }

    public static boolean isKnoxVpnSupported() {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung")
                && classExists("com.samsung.android.knox.net.vpn.GenericVpnPolicy");
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean checkIfChromeOS() {
        Context ctx = appContext();
        return ctx != null && ctx.getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    public static boolean isOperatedOnChromeBook() {
        return checkIfChromeOS();
    }

    /** The agent prefix a Chrome OS device sends in front of the app's own agent text. */
    public static String getChromeOsUserAgent() {
        return "Mozilla/5.0 (X11; CrOS " + System.getProperty("os.arch") + ") ";
    }

    /** The system HTTP proxy that applies to the URL, as "host:port", or null for none. */
    public static String getProxySetting(String url) {
        String host = System.getProperty("http.proxyHost");
        if (host == null || host.isEmpty()) return null;
        String port = System.getProperty("http.proxyPort", "8080");
        return host + ":" + port;
    }

    public static boolean isHostInProxyExclList(Context context, String host) {
        String excl = System.getProperty("http.nonProxyHosts");
        if (host == null || excl == null || excl.isEmpty()) return false;
        for (String pattern : excl.split("[|,]")) {
            pattern = pattern.trim();
            if (pattern.isEmpty()) continue;
            String regex = Pattern.quote(pattern.toLowerCase(Locale.US)).replace("*", "\\E.*\\Q");
            if (host.toLowerCase(Locale.US).matches(regex)) return true;
        }
        return false;
    }

    public static boolean isUrlInProxyExclList(Context context, String url) {
        return isHostInProxyExclList(context, Uri.parse(url).getHost());
    }

    /** A gateway name as shown to the user: the host part when it is a URL, else the name. */
    public static String getGatewayFriendlyName(String gateway) {
        if (gateway == null) return "";
        Uri uri = Uri.parse(gateway);
        return uri.getHost() != null ? uri.getHost() : gateway;
    }

    /** Host and path of a URL, without scheme, query and trailing slash: the key of its stored credentials. */
    public static String getUrlPath(String url) {
        if (url == null) return null;
        try {
            URL u = new URL(url.contains("://") ? url : "https://" + url);
            String path = u.getPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            return u.getHost().toLowerCase(Locale.US) + (u.getPort() > 0 ? ":" + u.getPort() : "") + path;
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * The controller that certificate-authenticated calls go to: scheme, host and port of the
     * enrolled SDP (ZTA) connection's URL, whose client certificate signs them; null without one.
     */
    public static String getBaseUrlForCertAuth() {
        net.jalnero.junos.pulse.android.JunosApplication app = net.jalnero.junos.pulse.android.JunosApplication.getApplication();
        net.jalnero.junos.pulse.android.sql.VpnProfile sdp = app == null ? null : app.getSDPProfile();
        if (sdp == null || sdp.getUrl() == null) return null;
        try {
            URL u = new URL(sdp.getUrl().contains("://") ? sdp.getUrl() : "https://" + sdp.getUrl());
            return u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static boolean hostnameContainsUpperCase(URL url) {
        String host = url == null ? null : url.getHost();
        return host != null && !host.equals(host.toLowerCase(Locale.US));
    }

    /** The URL with its host part in lower case; the rest (path, query) is kept as is. */
    public static URL toLowerCaseHostname(URL url) throws MalformedURLException {
        return new URL(url.getProtocol(), url.getHost().toLowerCase(Locale.US), url.getPort(), url.getFile());
    }

    public static boolean isIPv4Address(String s) {
        return s != null && IPV4.matcher(s).matches();
    }

    public static boolean isIPv6Address(String s) {
        if (s == null || !s.contains(":")) return false;
        String t = s.startsWith("[") && s.endsWith("]") ? s.substring(1, s.length() - 1) : s;
        if (!t.matches("[0-9a-fA-F:.%\\w]+")) return false;
        try {
            return InetAddress.getByName(t) instanceof java.net.Inet6Address;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized ExecutorService getWorkerThreadService() {
        if (sWorker == null) sWorker = Executors.newSingleThreadExecutor();
        return sWorker;
    }

    /** A user-facing text for a WebViewClient error code. */
    public static String getWebViewError(int errorCode, Context context) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP: return "The server could not be found.";
            case WebViewClient.ERROR_CONNECT: return "Could not connect to the server.";
            case WebViewClient.ERROR_TIMEOUT: return "The connection to the server timed out.";
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: return "The secure connection to the server failed.";
            case WebViewClient.ERROR_BAD_URL: return "The server address is not valid.";
            case WebViewClient.ERROR_AUTHENTICATION: return "Authentication with the server failed.";
            default: return "The page could not be loaded (error " + errorCode + ").";
        }
    }

    /** The date in UTC, ISO-8601 with seconds ("2024-01-31T09:15:00Z"). */
    public static String getUtcDateTime(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /** The keys whose value equals the given one. */
    public static List<String> getKeysForValue(Map<String, ?> map, Object value) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, ?> e : map.entrySet()) {
            if (value == null ? e.getValue() == null : value.equals(e.getValue())) keys.add(e.getKey());
        }
        return keys;
    }

    /** The MTU of the active Wi-Fi network, or 0 when none is known. */
    public static int getNetworkWifiMTU(ConnectivityManager cm) {
        if (cm == null) return 0;
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                LinkProperties lp = cm.getLinkProperties(n);
                if (lp != null) return lp.getMtu();
            }
        }
        return 0;
    }

    /** The DSID cookie's value from a cookie header ("DSID=..; other=.."), or the text as is. */
    public static String getDsidFromCookies(String cookies) {
        if (cookies == null) return null;
        for (String part : cookies.split(";")) {
            String p = part.trim();
            if (p.regionMatches(true, 0, "DSID=", 0, 5)) return p.substring(5);
        }
        return cookies;
    }

    /** Random bytes as hex text, n bytes long before encoding. */
    public static String generateCryptoNounceRandomBytes(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return SMUtility.toHexString(b);
    }

    /** The int as 4 big-endian bytes. */
    public static byte[] bigIntToByteArray(int value) {
        byte[] raw = BigInteger.valueOf(value).toByteArray();
        byte[] out = new byte[4];
        for (int i = 0; i < 4 && i < raw.length; i++) out[3 - i] = raw[raw.length - 1 - i];
        return out;
    }

    /** HMAC of time, payload and nonce under the nonce as key, hex encoded. */
    public static String hmacGenerator(byte[] time, byte[] payload, byte[] nonce, String algorithm) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(nonce, algorithm));
        mac.update(time);
        if (payload != null) mac.update(payload);
        mac.update(nonce);
        return SMUtility.toHexString(mac.doFinal());
    }
}
