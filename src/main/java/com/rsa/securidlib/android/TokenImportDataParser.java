/*
 * Pulls named parameters out of CTF and CTKIP import query strings. Each call puts a fixed scheme
 * and host in front of the query to make a full URI and parses it in UTF-8 with URLEncodedUtils.
 * Every call parses the query again, and parameter names match regardless of case. Parse failures
 * give empty strings rather than exceptions.
 */
package com.rsa.securidlib.android;

import java.net.URI;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TokenImportDataParser {
    public static final String CTF_PARAM_NAME = "ctfData";
    public static final String CTKIP_ACTCODE_PARAM_NAME = "activationCode";
    public static final String CTKIP_SCHEME_PARAM_NAME = "scheme";
    public static final String CTKIP_URL_PARAM_NAME = "url";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String HTTPS_SCHEME = "https:";
    public static final String HTTP_SCHEME = "http:";
    public static final String UTF8 = "UTF-8";

    /**
     * The private constructor stops instances from being created; all members are static.
     */
    private TokenImportDataParser() {
    }

    protected static String getSchemeFromQuery(String ctkipUriQuery) {
        return parseQuery(ctkipUriQuery, 0);
    }

    public static String getCktipUrlFromQuery(String ctkipUriQuery) {
        String ctkipUrl = parseQuery(ctkipUriQuery, 1);
        String scheme = parseQuery(ctkipUriQuery, 0);
        if (!ctkipUrl.toLowerCase().startsWith(HTTP_SCHEME) && !ctkipUrl.toLowerCase().startsWith(HTTPS_SCHEME)
                && (scheme.toLowerCase().equals(HTTP) || scheme.toLowerCase().equals(HTTPS))) {
            ctkipUrl = scheme + "://" + ctkipUrl;
        }
        return ctkipUrl;
    }

    /**
     * The query is not space-escaped here, unlike in parseQuery. A raw space makes the URI
     * constructor throw, and the method returns an empty string. If ctfData appears more than
     * once, the last value wins.
     */
    public static String getCtfDataFromQuery(String ctfUriQuery) {
        String ctfData = "";
        try {
            URI uri = new URI("com.rsa.securid://ctf?" + ctfUriQuery);
            List<NameValuePair> params = URLEncodedUtils.parse(uri, UTF8);
            Iterator iterator = params.iterator();
            while (iterator.hasNext()) {
                NameValuePair pair = (NameValuePair) iterator.next();
                if (pair.getName().compareToIgnoreCase(CTF_PARAM_NAME) == 0) {
                    ctfData = pair.getValue();
                    if (ctfData == null) {
                        ctfData = "";
                    }
                }
            }
            return ctfData;
        } catch (Exception e) {
            return ctfData;
        }
    }

    public static String getCtkipActCodeDataFromQuery(String ctkipUriQuery) {
        return parseQuery(ctkipUriQuery, 2);
    }

    protected static String getUrlFromQuery(String ctkipUriQuery) {
        return parseQuery(ctkipUriQuery, 1);
    }

    /**
     * Spaces become %20 so the URI constructor accepts them. For repeated names the last value
     * wins, null values become "", and the activation code is trimmed. Position 0 gives the
     * scheme, 1 the URL, 2 the activation code, and any other position "". A null query or parse
     * error is swallowed, and the method returns whatever values were read before the failure.
     */
    private static String parseQuery(String ctkipUriQuery, int position) {
        String scheme = "";
        String url = "";
        String actCode = "";
        String result = "";
        try {
            Iterator iterator = URLEncodedUtils.parse(new URI("com.rsa.securid://ctkip?" + ctkipUriQuery.replace(" ", "%20")), UTF8).iterator();
            while (iterator.hasNext()) {
                NameValuePair pair = (NameValuePair) iterator.next();
                String currentName = pair.getName();
                if (currentName.compareToIgnoreCase("scheme") == 0) {
                    scheme = pair.getValue();
                    if (scheme == null) {
                        scheme = "";
                    }
                }
                if (currentName.compareToIgnoreCase("url") == 0) {
                    url = pair.getValue();
                    if (url == null) {
                        url = "";
                    }
                } else if (currentName.compareToIgnoreCase("activationCode") == 0) {
                    actCode = pair.getValue();
                    if (actCode == null) {
                        actCode = "";
                    }
                    actCode = actCode.trim();
                }
            }
        } catch (Exception e) {
        }
        switch (position) {
            case 0:
                return scheme;
            case 1:
                return url;
            case 2:
                return actCode;
            default:
                return result;
        }
    }
}
