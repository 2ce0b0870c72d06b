/*
 * Downloads the mobile web bookmarks page and rebuilds the session's bookmark lists from it. Once
 * the page is cleaned into an HTML tree, both lists are emptied. They are then refilled from the
 * links under the userbmTable list as custom bookmarks and the systembmTable list as role
 * bookmarks. A failed or empty download fails the session without touching the lists.
 */
package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.xplatform.SessionWebBookmark;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

// get the actual content
public class SessionWebBookmarksConnection extends SessionConnection {
    
    private static final String TAG = "Session";

    public SessionWebBookmarksConnection(Session session)
    {
        super(session, "/dana/home/webbookmarks_mobile_webkit.cgi");
    }
    
    /**
     * Adds one bookmark per link inside the named ul whose href contains launch.cgi, using the
     * trimmed link text as the name and the href as the path. Other links are skipped, and an
     * XPath error adds nothing.
     */
    private void parseBookmarksInList(String listName, XmlHtmlParser xmlHtmlParser, TagNode node, boolean custom)
    {
        int i;
        String path = "//ul[@id=\"" + listName + "\"]//a";
        Object[] bookmarkNames = null;
        try
        {
            bookmarkNames = xmlHtmlParser.evaluateXPath(node, path);
        }
        catch (XPatherException e)
        {
            Log.d(TAG, e.getMessage(), e);
            return;
        }
        for (i = 0; i < bookmarkNames.length; i++) 
        {
           TagNode nameNode = (TagNode) bookmarkNames[i];
           String bookmarkText = nameNode.getText().toString().trim();
           String bookmarkPath = nameNode.getAttributeByName("href");
           if ((bookmarkPath != null) && (bookmarkPath.contains("launch.cgi"))&& (bookmarkText != null))
           {
               SessionWebBookmark bm = new SessionWebBookmark(bookmarkText, "", bookmarkPath, "");
               if (custom)
                   m_session.params().addCustomBookmark(bm);
               else
                   m_session.params().addRoleBookmark(bm);
           }
        }
    }
    
    @Override
    public void handleDownloadResults(int statusCode, byte[] content)
    {
        if ((statusCode == HttpURLConnection.HTTP_OK) && (content.length != 0))
        {
            String pageText = new String(content);
            
            //try to parse bookmarks using an xml html parser
            XmlHtmlParser xmlHtmlParser = new XmlHtmlParser();
            TagNode node;

            try
            {
               node = xmlHtmlParser.cleanHtml(pageText);
               if (node != null)
               {
                   // The lists are cleared only after the page was cleaned, so a page that cannot
                   // be cleaned keeps the previous bookmarks.
                   m_session.params().getRoleBookmarks().clear();
                   m_session.params().getCustomBookmarks().clear();
                   parseBookmarksInList("userbmTable", xmlHtmlParser, node, true);
                   parseBookmarksInList("systembmTable", xmlHtmlParser, node, false);
               }          
            }
            catch (Exception e)
            {
                Log.d(TAG, e.getMessage(), e);       
            }
        }
        else
        {
            m_session.connectionFailed(Session.kErrorDownload);
        }
    }
}
