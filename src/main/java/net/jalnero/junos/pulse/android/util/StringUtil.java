/*
 * Static string helpers: building a GET query, ASCII and email checks, and URL validation.
 * Validation first rewrites a value to https and then runs an http/https UrlValidator check on it.
 * isValidSmartConnectionSetUrl applies the same check to each "|"-separated part.
 */
package net.jalnero.junos.pulse.android.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.UrlValidator;

public class StringUtil {

	private static final String HTTPS = "https://";
	private static final String HTTP = "http://";
	private final static String SESSION_FAILOVER_URL_SEPRATOR = "\\|";

	private static final Pattern VALID_EMAIL_ADDRESS_REGEX =
			Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9._-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

	private StringUtil() {

	}

	/**
	 * Null or empty params return url unchanged. Each key and value is URL-encoded in UTF-8; the
	 * first pair uses "?" unless url already contains one. Example: "a/b?x=1" with {k: "v w"}
	 * gives "a/b?x=1&k=v+w".
	 */
	public static String createGetRequestUrl(String url, Map<String, String> params)
			throws UnsupportedEncodingException {
		if (params!=null && !params.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder(url);
			boolean isFirstParam = !url.contains("?");
			for(Map.Entry<String, String> entry : params.entrySet()) {
				if (isFirstParam) {
					stringBuilder.append("?");
					isFirstParam = false;
				} else {
					stringBuilder.append("&");
				}
				stringBuilder.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				stringBuilder.append("=");
				stringBuilder.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			url = stringBuilder.toString();
		}
		return url;
	}

	/**
	 * Null counts as ASCII; each char must lie in 0..127.
	 */
	public static boolean isASCII(String str) {
		if (str == null) return true;
		for (int i = 0; i < str.length(); i++) {
			int x = str.charAt(i);
			if (!(x >= 0 && x <= 127)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * find with the ^ and $ anchors means the whole string must match, with a final label of 2 to
	 * 6 letters in any case.
	 */
	public static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email)
				&& VALID_EMAIL_ADDRESS_REGEX.matcher(email).find();
	}

	public static boolean isValidSmartConnectionSetUrl(String text) {
		if (TextUtils.isEmpty(text)) {
			Log.d("Url is empty");
			return false;
		}

		// The separator is escaped because split takes a regex. "a.com|b.com" yields two parts,
		// and every part must pass.
		String []splitString = text.split(SESSION_FAILOVER_URL_SEPRATOR);
		for(String splitStr : splitString) {
			if(!isValidWebAddress(splitStr)) {
				Log.d("Url is not valid check: " + splitStr);
				return false;
			}
		}

		Log.d("Url valid check: true");
		return true;
	}

	public static boolean isValidUrl(String text) {
		if (TextUtils.isEmpty(text)) {
			Log.d("Url is empty");
			return false;
		}

		boolean valid = isValidWebAddress(text);
		Log.d("Url valid check: " + valid);
		return valid;
	}

	private static boolean isValidWebAddress(String text) {
		String []schemes = {"http","https"};
		UrlValidator urlValidator = new UrlValidator(schemes);
		return urlValidator.isValid(fixURL(text));
	}

	public static String fixURL(String url) {
		String fixUrl = url;
		if (!fixUrl.toLowerCase().startsWith(HTTPS)) {
			if (fixUrl.toLowerCase().startsWith(HTTP)) {
				int start = fixUrl.toLowerCase().indexOf(HTTP)
						+ HTTP.length();
				fixUrl = fixUrl.substring(start);
			}
			fixUrl = HTTPS + fixUrl;
		}
		return fixUrl;
	}
}
