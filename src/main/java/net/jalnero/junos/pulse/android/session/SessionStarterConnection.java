/*
 * Downloads starter.cgi, finds the start page it points to and queues the matching next
 * connection. parseStartPathFromPage reads the body's onload attribute and takes the second quoted
 * argument of startFunc. Failing that, it pulls a quoted path out of the preStartFunc() text.
 * handleDownloadResults sends index.cgi to SessionIndexConnection and every other path to
 * SessionMobileIndexConnection, storing launch.cgi paths as the start URL first. No path, or a
 * failed download, fails the session.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.util.Log;

import org.htmlcleaner.TagNode;

public class SessionStarterConnection extends SessionConnection {
    private static final String TAG = "Session";
    
    public SessionStarterConnection(Session session)
    {
        super(session, "/dana/home/starter.cgi");
    }
    
    /**
     * Returns null when the page cannot be cleaned or no path is found; exceptions are logged, not
     * thrown.
     */
    private String parseStartPathFromPage(String pageText)
    {
        //try to parse out the body onload="" using an xml html parser
        XmlHtmlParser xmlHtmlParser = new XmlHtmlParser();
        TagNode node;
        String startPathFound = null;

        try
        {
           node = xmlHtmlParser.cleanHtml(pageText);
           if (node != null)
           {
              // find the onload attribute on the body tag
              Object[] foundNodes = xmlHtmlParser.evaluateXPath(node, "/body/@onload");
              // Exactly one onload value is required; zero or several are treated as not found.
              if ((foundNodes != null)  && (foundNodes.length == 1))
              {
                 String onloadText = (String)foundNodes[0];
                 if (onloadText != null)
                 {
                    // The pattern must span the whole attribute. For "startFunc(x,
                    // '/dana/home/index.cgi', '');" group 1 is "/dana/home/index.cgi".
                    Pattern pattern = Pattern.compile("^startFunc\\(.+, '(.+)', '.*'\\);$");
                    Matcher matcher = pattern.matcher(onloadText);
                    if (matcher.find()) {
                        startPathFound = matcher.group(1);
                    }
                    else
                    {
                        // in case it doesn't match the above pattern, the new page value is set in the preStartFunc() function.
                        int preStart = pageText.indexOf("preStartFunc()");            
                        if (preStart >= 0)
                        {
                            int preEnd = pageText.indexOf("}", preStart);
                            if (preEnd > preStart)
                            {
                                String preStartFunc = pageText.substring(preStart, preEnd + 1);
                                int varRedPage = preStartFunc.indexOf("var redPage = ");
                                if (varRedPage < 0)
                                {
                                    // look for the string 'dana/home/
                                    varRedPage = preStartFunc.indexOf("'/dana/home/");
                                }
                                // A match at index 0 is also rejected. The substring is the text
                                // between the opening quote and the closing quote.
                                if (varRedPage > 0)
                                {
                                    // For "var redPage = '/dana/home/x.cgi';" the first quote
                                    // after the match opens the value and the following "';"
                                    // closes it, giving "/dana/home/x.cgi". With the fallback
                                    // match, the opening quote is the match itself.
                                    int valueStart = preStartFunc.indexOf("'", varRedPage) + 1;
                                    int postqo = preStartFunc.indexOf("';", varRedPage);
                                    if ((valueStart > varRedPage) && (postqo > valueStart))
                                    {
                                        startPathFound = preStartFunc.substring(valueStart, postqo);
                                    }
                                }
                            }
                        }
                    }
                 }
                 else
                     Log.d(TAG, "parseStartPathFromPage onloadText is null");            
              }
             else
                 Log.d(TAG, "parseStartPathFromPage onloadAttributes is null or length not 1");
           }          
        }
        catch (Exception e)
        {
            Log.d(TAG, e.getMessage(), e);       
        }
        
        return startPathFound;
    }
    
    @Override
    public void handleDownloadResults(int statusCode, byte[] content)
    {
        // An empty 200 body fails like any other status.
        if ((statusCode == HttpURLConnection.HTTP_OK) && (content.length != 0))
        {
            String pageText = new String(content);
            
            String startPathFound = parseStartPathFromPage(pageText);
            if (startPathFound != null)
            {
                if (startPathFound.equals("/dana/home/index_mobile_webkit.cgi"))
                {
                    m_session.addConnection(new SessionMobileIndexConnection(m_session));
                }
                else if (startPathFound.equals("/dana/home/index.cgi"))
                {
                    m_session.addConnection(new SessionIndexConnection(m_session));
                }
                else if (startPathFound.indexOf("launch.cgi") >= 0)
                {
                    // tunnel start page set the start path to this launch.cgi
                    m_session.params().setStartURL(startPathFound);
                    m_session.addConnection(new SessionMobileIndexConnection(m_session));
                }
                else
                {
                    // Any other path also falls back to the mobile index.
                    m_session.addConnection(new SessionMobileIndexConnection(m_session));
                }
            }
            else
            {
                // not found..
                m_session.connectionFailed(Session.kErrorDownload);
            }
        }
        else
        {
            m_session.connectionFailed(Session.kErrorDownload);
        }
    }
}
