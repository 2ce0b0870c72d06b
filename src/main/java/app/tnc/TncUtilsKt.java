/*
 * Static helpers that pass logging, parameter, session, state and platform queries to the TncHost
 * in the static host field. While that field is null they do nothing, or return false, null or 0.
 * The field is separate from TncHost.getInstance and must be assigned before any call has an
 * effect. Also holds a hex dump used for logging and small parsers for numbers and key-value
 * strings.
 */
package app.tnc;

import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

public class TncUtilsKt {

    public static void logException(Exception e) {
        // Copying the field into a local makes the null check and the call use the same object
        // even if host changes in between.
        TncHost h = TncUtilsKt.host;

        if (h != null) {
            h.logException(e);
        }
    }

    public static void logInfo(String message) {
        TncHost h = TncUtilsKt.host;

        if (h != null) {
            h.logInfo(message);
        }
    }

    public static void logWarning(String message) {
        TncHost h = TncUtilsKt.host;

        if (h != null) {
            h.logWarning(message);
        }
    }

    public static boolean isFirefox() {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.isFirefox() : false;
    }

    public static boolean isLinux() {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.isLinux() : false;
    }

    public static boolean isMacOs() {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.isMacOs() : false;
    }

    public static String getParameter(String k) {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.getParameter(k) : null;
    }

    public static SessionListener getSession() {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.getSession() : null;
    }

    public static void setState(int s) {
        TncHost h = TncUtilsKt.host;

        if (h != null) {
            h.setState(s);
        }
    }

    public static String getVersion() {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.getVersion() : null;
    }

    public static void configureConnection(HttpsURLConnection conn, int timeout) {
        TncHost h = TncUtilsKt.host;

        if (h != null) {
            h.configureConnection(conn, timeout);
        }
    }

    public static int getIntParameter(String k) {
        TncHost h = TncUtilsKt.host;
        return h != null ? h.getIntParameter(k) : 0;
    }


    public static void	dumpHex(byte buf[]) {
                int offset = 0;
                int len = buf.length;
                // Each 66-char line holds 16 bytes as hex in three-column groups, starting at
                // column 0, and their ASCII form starting at column 50. For example, byte 0x41
                // puts "41" at columns 0 and 1 and 'A' at column 50.
                char[] hexline = new char[66];

                while (len > 0) {
                    for (int i = 0; i < hexline.length; i++) {
                        hexline[i] = 0x20;
                    }

                    // The last line takes whatever remains; 20 bytes give one line of 16 and one
                    // of 4.
                    int lim = 16 < len ? 16 : len;
                    for (int i = 0; i < lim; i++) {
                        byte b = buf[offset + i];

                        hexline[3 * i + 0] = Character.forDigit((b & 0xf0) >>> 4, 16);
                        hexline[3 * i + 1] = Character.forDigit(b & 0xf, 16);
                        // Bytes 0x80 and above are negative as Java bytes, so they fall outside
                        // the range and print as '.'.
                        hexline[50 + i] = (b >= 0x20 && b <= 0x7f) ? (char)b : '.';
                    }

                    offset += lim;
                    len -= lim;
                    logInfo(String.valueOf(hexline));
                }
            }


    public static boolean isNullOrEmpty(String nextToken) {
        return ((null == nextToken) || (0 == nextToken.length()));
    }

    public static int getIntOrDefault(String param, String paramName, int defaultValue) {

        int result;

        // A null or empty input falls back to the default with an info log. Unparsable text such
        // as "12x" falls back with a warning instead.
        if(!TncUtilsKt.isNullOrEmpty(param)){
            try {
                result = Integer.parseInt(param);
            } catch(NumberFormatException e) {
                result = defaultValue;
                TncUtilsKt.logWarning("Invalid value for " + paramName + "=" + param + "; expected integer; using default = " + result);
            }
        } else {
            result = defaultValue;
            TncUtilsKt.logInfo("Using default for " + paramName + "=" + result);
        }
        return result;
    }

    public static long getLongOrDefault(String param, String paramName, long defaultValue) {

        long result;

        // Same rules as getIntOrDefault, but parsed as a long.
        if(!TncUtilsKt.isNullOrEmpty(param)){
            try {
                result = Long.parseLong(param);
            } catch(NumberFormatException e) {
                result = defaultValue;
                TncUtilsKt.logWarning("Invalid value for " + paramName + "=" + param + "; expected long integer; using default = " + result);
            }
        } else {
            result = defaultValue;
            TncUtilsKt.logInfo("Using default for " + paramName + "=" + result);
        }
        return result;
    }

    /**
     * Example with sep ',': "a=1, b = 2,junk,c=" gives a=1, b=2 and c with an empty value. Keys
     * and values are trimmed, a segment with no '=' is skipped, and a repeated key keeps its last
     * value.
     */
    public static Properties parseProperties(String s, char sep) {
        Properties properties = new Properties();
        int x = 0;
        while (x < s.length()) {
            int eq = s.indexOf('=', x);
            int comma = s.indexOf(sep, x);
            // The '=' counts only when it falls before the next separator. Otherwise the segment
            // has no key and is skipped, as "junk" is in the example above.
            if (eq != -1 && (comma == -1 || eq < comma)) {
                String key = s.substring(x, eq).trim();
                String value;
                if (comma != -1) {
                    value = s.substring(eq + 1, comma).trim();
                    x = comma + 1;
                } else {
                    value = s.substring(eq + 1).trim();
                    x = s.length();
                }
                properties.setProperty(key, value);
            } else if (comma != -1) {
                x = comma + 1;
            } else {
                x = s.length();
            }
        }
        return properties;
    }

    /**
     * Every forwarding helper above reads this field; while it is null they are no-ops or return
     * defaults.
     */
    public static TncHost host;
}
