/*
 * Handles the download of the mobile index page: a 404 queues SessionIndexConnection as a
 * fallback, and an error other than a non-empty 200 reports a download failure. A non-empty 200 is
 * cleaned into an HTML tree. The tree is searched for session timer values in script text and for
 * a link to the mobile web bookmarks page. The timer values and the web-enabled flag go into
 * m_session.params(), and when web is enabled a SessionWebBookmarksConnection is queued next.
 * Calling setStopAfterDownload(true) before the results arrive suppresses both follow-up
 * connections.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.util.Log;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

// get the actual content
public class SessionMobileIndexConnection extends SessionConnection {
   private static final String TAG = "Session";
   private boolean m_stopAfterDownload = false;

   public SessionMobileIndexConnection(Session session)
   {
      super(session, "/dana/home/index_mobile_webkit.cgi");
   }

   /**
    * Returns the integer that follows "name = " up to the next space, or 0 when the name is
    * absent, no space follows, or the text is not an int. For "top.DSmaxTimeout = 10717 ;" the
    * text between the assignment and the space is "10717", giving 10717. Only the first occurrence
    * is read.
    */
   private static long parseLongFromScript(String paramName, String text)
   {
      // try to find "top.DSmaxTimeout = 10717 ;" in the page
      long value = 0;
      String paramNameWithAssign = paramName + " = ";
      int paramStart = text.indexOf(paramNameWithAssign, 0);
      if (paramStart >= 0) {
          int paramEnd = paramStart + paramNameWithAssign.length();
          int endIndex = text.indexOf(' ', paramEnd);
          if (endIndex > paramEnd) {
              String numberStr = text.substring(paramEnd, endIndex);
              Integer n;
              try {
                  n = Integer.valueOf(Integer.parseInt(numberStr));
                  value = n.longValue();
              }
              catch (NumberFormatException e)
              {
                  Log.e("SessionException:" + e);
              }

          }
      }

      return value;
  }

   /**
    * Returns true at the first script whose text yields positive first-access and max-timeout
    * values, after storing them and the page's time difference minus now in the session params. A
    * missing time difference reads as 0, so the stored value becomes -now. An XPath error, or no
    * qualifying script, returns false and leaves the params unchanged.
    */
   public static boolean parseSessionTimer(TagNode node, XmlHtmlParser xmlHtmlParser,Session session, long now)
   {
      // find script that contains firstaccess and maxTimeout
      Object[] foundNodes = null;
      try
      {
         // find the script elements
         foundNodes = xmlHtmlParser.evaluateXPath(node, "//script");
      }
      catch (XPatherException e)
      {
         Log.d( TAG,e.getMessage(),e);
         return false;
      }
      for (int i = 0; i < foundNodes.length; i++)
      {
         TagNode scriptTag = (TagNode)foundNodes[i];
         String scriptContent = scriptTag.getText().toString();
         if (scriptContent != null)
         {
            long timediff = (int) SessionMobileIndexConnection.parseLongFromScript("top.DStimediff", scriptContent);
            long firstAccess = SessionMobileIndexConnection.parseLongFromScript("top.DSfirstAccess", scriptContent);
            long maxTimeout = SessionMobileIndexConnection.parseLongFromScript("top.DSmaxTimeout", scriptContent);
            if ((firstAccess > 0) && (maxTimeout > 0))
            {
               session.params().setTimeDiff((int)(timediff - now));
               session.params().setFirstAccess(firstAccess);
               session.params().setMaxTimeout(maxTimeout);
               return true;
            }
         }
      }
      return false;
  }


    @Override
    public void handleDownloadResults(int statusCode, byte[] content)
    {
        if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
        {
            // page was not found. Fall back to the desktop pages.
            if (!m_stopAfterDownload)
                m_session.addConnection(new SessionIndexConnection(m_session));
        }
        else if ((statusCode == HttpURLConnection.HTTP_OK) && (content.length != 0))
        {

            // Current time in whole seconds, subtracted from the page's time difference in
            // parseSessionTimer.
            long now = System.currentTimeMillis() / 1000;
            String pageText = new String(content);

            //try to parse firstaccess, maxtimeout and timediff
            XmlHtmlParser xmlHtmlParser = new XmlHtmlParser();

            TagNode node;
            try {
               node = xmlHtmlParser.cleanHtml(pageText);
               if (node != null) {
                   // parse the session timer
                   SessionMobileIndexConnection.parseSessionTimer(node, xmlHtmlParser, m_session, now);

                    // Web access is enabled only when the page links to the mobile web bookmarks
                    // page, and the flag is written either way once the tree is built.
                    Object[] foundNodes = xmlHtmlParser.evaluateXPath(node, "//a[@href=\"/dana/home/webbookmarks_mobile_webkit.cgi\"][1]");
                    if((foundNodes != null) && (foundNodes.length > 0)){
                        m_session.params().setWebEnabled(true);
                    } else {
                        m_session.params().setWebEnabled(false);
                    }
               }
            } catch (Exception e) {
               Log.d(TAG,e.getMessage(),e);
            }

            // If cleaning or XPath fails, the flag keeps whatever value it had before this
            // download.
            if (m_session.params().getWebEnabled() && !m_stopAfterDownload)
                m_session.addConnection(new SessionWebBookmarksConnection(m_session));

        }
        else
        {
            // Any other status, and also an empty 200, counts as a download failure.
            m_session.connectionFailed(Session.kErrorDownload);
        }
    }

    public void setStopAfterDownload(boolean yes)
    {
        m_stopAfterDownload = yes;
    }

}
