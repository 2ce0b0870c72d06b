/*
 * Checks whether token-import links and their query strings have an accepted shape. A URI passes
 * when its scheme is the custom scheme or plain http, its location is either a dedicated authority
 * or the loopback address with one exact path, and it has a query. Query checks wrap the raw query
 * in a throwaway URI so URLEncodedUtils can split it into pairs. They then accept only a fixed set
 * of parameter names in a fixed order before checking each value. The class keeps no state, and
 * its checks can run in any order.
 */
package com.rsa.securidlib.android;

import com.rsa.securidlib.android.logging.Logger;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.ctf.CtfFactory;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class TokenImportDataValidator
{
    public static final String SCHEME_SECURID = "com.rsa.securid";
    public static final String SCHEME_SECURID_CTF_AUTHORITY = "ctf";
    public static final String SCHEME_SECURID_CTKIP_AUTHORITY = "ctkip";

    /**
     * The loopback host matches only together with the exact path constant for the same kind of
     * import, compared ignoring case.
     */
    public static final String LOCALHOST_AUTHORITY = "127.0.0.1";
    public static final String LOCALHOST_CTF_PATH = "/securid/ctf";
    public static final String LOCALHOST_CTKIP_PATH = "/securid/ctkip";

    public static final String SCHEME_HTTP_AUTHORITY = "rsa.com";
    public static final String SCHEME_HTTP_CTF_PATH = "/android/token/ctf";
    public static final String SCHEME_HTTP_CTKIP_PATH = "/android/token/ctkip";

    public static final String SCHEME_HTTP = "http";
    public static final String HTTP_PREFIX_SINGLESLASH = "http:/";
    public static final String HTTPS_PREFIX_SINGLESLASH = "https:/";

    // Ensure no instances can be created.
    private TokenImportDataValidator()
    {
    }

    /**
     * True when the parameter names form any accepted ctkip layout, whether or not a scheme
     * parameter leads it.
     */
    private static boolean hasCtkipParams(String query)
    {
        return checkCtkipParams(query, false);
    }

    static boolean isValidCtkipUri(URI uri)
    {
        // Short-circuits left to right, so a null URI never reaches the helpers; only a null query
        // is rejected here, so an empty query string still passes.
        return uri != null && hasSecuridScheme(uri) && isCtkipLocation(uri) && uri.getQuery() != null;
    }

    private static boolean isCtfLocation(URI uri)
    {
        if (uri != null)
        {
            String authority = uri.getAuthority();
            String path = uri.getPath();
    
            if (authority != null)
            {
                // The ctf authority matches with any path; the loopback authority matches only
                // with the exact ctf path, so a longer path fails. Both comparisons ignore case.
                if (authority.equalsIgnoreCase(SCHEME_SECURID_CTF_AUTHORITY) || path != null && (authority.equalsIgnoreCase(LOCALHOST_AUTHORITY) && path.equalsIgnoreCase(LOCALHOST_CTF_PATH)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Flags plain-http links on the fixed host with either legacy token path, all compared
     * ignoring case; https links, other hosts and other paths return false.
     */
    public static boolean isUnsupportedLegacyUrl(URI uri) {
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null && scheme.equalsIgnoreCase(SCHEME_HTTP)) {
                String authority = uri.getAuthority();
                if (authority != null && authority.equalsIgnoreCase(SCHEME_HTTP_AUTHORITY)) {
                    String path = uri.getPath();

                    if (path != null && (path.equalsIgnoreCase(SCHEME_HTTP_CTF_PATH) || path.equalsIgnoreCase(SCHEME_HTTP_CTKIP_PATH))) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public static boolean isValidCtfQuery(String query)
    {
        boolean isValid = false;
        
        if (query != null)
        {
            // A trailing ampersand is rejected outright, before any parameter splitting.
            if (!query.endsWith("&"))
            {
                // Requires exactly one parameter, named ctfData in any case.
                if (hasCtfDataParam(query))
                {
                    String ctfDataParameterValue = TokenImportDataParser.getCtfDataFromQuery(query);
            
                    Logger.getInstance().trace("");
                    Logger.getInstance().debug("ctfDataParameterValue received");
            
                    int ctfVersion = -1;
                    try
                    {
                        // A value the version detector cannot classify makes the query invalid
                        // instead of letting the exception escape.
                        ctfVersion = CtfFactory.detectVersion(ctfDataParameterValue);
                    }
                    catch (InvalidCtfFormatException e2)
                    {
                        return isValid;
                    }
            
                    Logger.getInstance().debug("ctfVersion - " + ctfVersion);
            
                    // Only version 2 gets a shape check: exactly 81 characters, each a digit. An
                    // 80-digit value, or 81 characters with one letter, returns false. Any other
                    // detected version is accepted without further checks.
                    if (ctfVersion == 2)
                    {
                        if (ctfDataParameterValue.length() != 81)
                        {
                            return isValid;
                        }
            
                        for (int i = 0; i < 81; i++)
                        {
                            if (!Character.isDigit(ctfDataParameterValue.charAt(i)))
                            {
                                return isValid;
                            }
                        }
                    }
            
                    isValid = true;
                }
            }
        }
        
        return isValid;
    }

    public static boolean isValidCtkipQuery(String query)
    {
        boolean isValid = false;

        // Null, empty and trailing-ampersand queries are rejected before parsing.
        if (query != null && query.length() != 0 && !query.endsWith("&"))
        {
            // The names must be url; scheme, url; url, activationCode; or scheme, url,
            // activationCode, in exactly that order.
            if (hasCtkipParams(query))
            {
                String schemeParam = TokenImportDataParser.getSchemeFromQuery(query);
                String urlParam = TokenImportDataParser.getUrlFromQuery(query);
                String activationCodeParam = TokenImportDataParser.getCtkipActCodeDataFromQuery(query);
                // This extracted URL goes through the prefix and syntax checks below, while
                // urlParam only feeds the length limit.
                String cktipUrlFromQuery = TokenImportDataParser.getCktipUrlFromQuery(query);

                /**
                 * With a scheme parameter, the scheme must be http or https and the url
                 * parameter must not carry its own http/https prefix.
                 */
                if (!hasSchemeUrlPair(query) || (schemeParam.toLowerCase().equals(SCHEME_HTTP) || schemeParam.toLowerCase().equals("https")) && !urlParam.toLowerCase().startsWith("http:") && !urlParam.toLowerCase().startsWith("https:")) 
                {
                    // The length limit applies to the raw url parameter: 1 to 1024 characters, so
                    // 1025 fails.
                    if (urlParam.length() <= 0 || urlParam.length() > 1024)
                    {
                        // Empty or longer than 1024 characters: invalid
                    }
                    else
                    {
                        // Ensure the URL is valid.
                        String cktipUrlParamLowerCase = cktipUrlFromQuery.toLowerCase();
                        if ((cktipUrlParamLowerCase.startsWith("http://") || cktipUrlParamLowerCase.startsWith("https://") || cktipUrlParamLowerCase.startsWith(HTTPS_PREFIX_SINGLESLASH) || cktipUrlParamLowerCase.startsWith(HTTP_PREFIX_SINGLESLASH)) && !(cktipUrlParamLowerCase.equals("http://") || cktipUrlParamLowerCase.equals("https://") || cktipUrlParamLowerCase.equals(HTTPS_PREFIX_SINGLESLASH) || cktipUrlParamLowerCase.equals(HTTP_PREFIX_SINGLESLASH))) {
    
                            try
                            {
                                // The URL is built only to see whether it parses; the object is
                                // discarded, and a MalformedURLException makes the query invalid.
                                new URL(cktipUrlFromQuery);
                            }
                            catch(MalformedURLException exception)
                            {
                                return isValid;
                            }
    
                            // The activation code is capped at 40 characters, so 41 fails; this
                            // runs only after the URL has passed.
                            if (activationCodeParam.length() > 40)
                            {
                                // Activation code longer than 40 characters: invalid
                            }
                            else
                            {
                                isValid = true;
                            }
                        }
                    }
                }
            }
        }

        return isValid;
    }

    /**
     * True only for the layouts that begin with scheme followed by url.
     */
    private static boolean hasSchemeUrlPair(String query)
    {
        return checkCtkipParams(query, true);
    }

    private static boolean hasSecuridScheme(URI uri)
    {
        if (uri != null)
        {
            String scheme = uri.getScheme();
    
            // Accepts the custom scheme or plain http, ignoring case; https is not accepted here.
            if (scheme != null && (scheme.equalsIgnoreCase(SCHEME_SECURID) || scheme.equalsIgnoreCase(SCHEME_HTTP)))
            {
                return true;
            }
        }

        return false;
    }

    private static boolean hasCtfDataParam(String query)
    {
    	boolean hasCtfDataParam = false;
    	
        if (query != null)
        {
        	try
        	{
	        	// The query is wrapped in a throwaway URI only so it can be split into name/value
	        	// pairs. A query that makes the URI invalid, such as one containing a space, lands
	        	// in the catch and yields false.
	        	String uriString = SCHEME_SECURID + "://" + SCHEME_SECURID_CTF_AUTHORITY + "?" + query;
	        	
	            URI uri = new URI(uriString);
	
	            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
	
	            // Exactly one pair is required, so ctfData followed by any extra parameter fails.
	            if (1 == params.size())
	            {
	            	NameValuePair param = params.get(0);
	            	if (param != null)
	            	{
	            		String name = param.getName();
	            		if (name != null)
	            		{
	            			if (0 == name.compareToIgnoreCase("ctfData"))
	            			{
	            				hasCtfDataParam = true;
	            			}
	            		}
	            	}
	            }
        	}
        	catch(Exception exception) {}
        }

        return hasCtfDataParam;
    }

    /**
     * Parses the query once and sets two flags: hasCtkipParams for any accepted layout, and
     * hasSchemeUrlPair for the layouts starting scheme, url. The boolean argument picks which flag
     * is returned. Names compare ignoring case but position matters, so activationCode first and
     * url second matches nothing. A parse exception leaves both flags false.
     */
    private static boolean checkCtkipParams(String query, boolean checkForSchemeUrlPair)
    {
        boolean hasCtkipParams = false;
        boolean hasSchemeUrlPair = false;
        if (query != null)
        {
        	try
        	{
	            // Spaces are percent-encoded first so the throwaway URI can be built; other
	            // characters a URI forbids still make it fail.
	            query = query.replace(" ", "%20");
	            String uriString = SCHEME_SECURID + "://" + SCHEME_SECURID_CTKIP_AUTHORITY + "?" + query;
	            URI uri = new URI(uriString);
	            List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
	            // Zero pairs or more than three leave both flags false.
	            switch (params.size())
	            {
		            case 1:
		            {
		            	NameValuePair param = params.get(0);
		            	String name = param.getName();
		            	if (name != null)
		            	{
		            		if (name.equalsIgnoreCase("url"))
		            		{
		            			hasCtkipParams = true;
		            		}
		            	}
		            	break;
		            }
	
		            case 2:
		            {
		            	NameValuePair param1 = params.get(0);
		            	NameValuePair param2 = params.get(1);
		            	String name1 = param1.getName();
		            	String name2 = param2.getName();
		            	if (name1 != null && name2 != null)
		            	{
		            		if (name1.equalsIgnoreCase("scheme") && name2.equalsIgnoreCase("url"))
		            		{
		            			hasSchemeUrlPair = true;
		            			hasCtkipParams = true;
		            		}
		            		else if (name1.equalsIgnoreCase("url") && name2.equalsIgnoreCase("activationCode"))
		            		{
		            			hasCtkipParams = true;
		            		}
		            	}
		            	break;
		            }
	
		            case 3:
		            {
			            NameValuePair param1 = params.get(0);
			            NameValuePair param2 = params.get(1);
			            NameValuePair param3 = params.get(2);
			            String name1 = param1.getName();
			            String name2 = param2.getName();
			            String name3 = param3.getName();
			            if (name1 != null && name2 != null && name3 != null)
			            {
			            	if (name1.equalsIgnoreCase("scheme") && name2.equalsIgnoreCase("url"))
			            	{
			            		if (name3.equalsIgnoreCase("activationCode"))
			            		{
			            			hasSchemeUrlPair = true;
			            			hasCtkipParams = true;
			            		}
			            	}
			            }
			            break;
		            }
	            }
        	}
            catch(Exception exception) {}
            if (!checkForSchemeUrlPair)
            {
                return hasCtkipParams;
            }

            return hasSchemeUrlPair;
        }

        // A null query reports false for either flag.
        return hasCtkipParams;
    }
    
    static boolean isValidCtfUri(URI uri)
    {
        // Same checks as isValidCtkipUri but with the ctf location test.
        return uri != null && hasSecuridScheme(uri) && isCtfLocation(uri) && uri.getQuery() != null;
    }

    private static boolean isCtkipLocation(URI uri)
    {
        if (uri != null)
        {
            String authority = uri.getAuthority();
            String path = uri.getPath();
    
            if (authority != null)
            {
                // The ctkip authority matches with any path; the loopback authority needs the
                // exact ctkip path, ignoring case.
                if (authority.equalsIgnoreCase(SCHEME_SECURID_CTKIP_AUTHORITY) || path != null && (authority.equalsIgnoreCase(LOCALHOST_AUTHORITY) && path.equalsIgnoreCase(LOCALHOST_CTKIP_PATH)))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
}
