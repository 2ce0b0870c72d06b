/*
 * Parses the portal home page. A 200 with a body is cleaned into an HTML tree, and the web content
 * div decides whether web access is enabled. When it is, the role and custom bookmark lists are
 * cleared and refilled from links in the user and system divs. The session timer is then read from
 * the same tree; if it is missing, a mobile index download is queued and set to stop after its
 * download. A parser exception is logged and keeps whatever was set before it.
 */
package net.jalnero.junos.pulse.android.session;

import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.xplatform.SessionWebBookmark;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class SessionIndexConnection extends SessionConnection {

    private static final String TAG = "Session";

	public SessionIndexConnection(Session s) {
		super(s, kSessionURLIndex);
	}

	public void handleDownloadResults(int code, byte[] results) {

		if (code != 200 || (results.length == 0)) {
			m_session.connectionFailed(Session.kErrorDownload);
			return;
		}

		// Whole seconds taken before parsing and handed to the timer parser as its reference time.
		long cur_time = System.currentTimeMillis() / 1000L;
		
		String pageText = new String(results);
		XmlHtmlParser parser = new XmlHtmlParser();

		try {
			TagNode node = parser.cleanHtml(pageText);
			if (node != null) {
				String divId = "webContentDiv";

				String xpath = "//div[@id=\"" + divId + "\"]";
				Object[] evalResult = parser.evaluateXPath(node, xpath);
				boolean isWebBookmarkPresent = false;
				if (evalResult != null && evalResult.length > 0) {
					isWebBookmarkPresent = true;
				}
				if (isWebBookmarkPresent) {
					m_session.params().setWebEnabled(true);

					// Both lists are emptied before refilling, so the result reflects only the
					// current page.
					m_session.params().getRoleBookmarks().clear();
					m_session.params().getCustomBookmarks().clear();

					// Links under webUserDiv become custom bookmarks, and those under webSystemDiv
					// role bookmarks.
					parseBookmarksInDiv("webUserDiv", parser, node, true);
					parseBookmarksInDiv("webSystemDiv", parser, node, false);

				} else {
					m_session.params().setWebEnabled(false);
				}

				boolean didFindTimerParam = SessionMobileIndexConnection.parseSessionTimer(node, parser, m_session, cur_time);

				if ( false == didFindTimerParam ) {

					SessionMobileIndexConnection mobileConnection = new SessionMobileIndexConnection(m_session);
					m_session.addConnection(mobileConnection);
					mobileConnection.setStopAfterDownload(true);
				}

			}

		} catch (Exception e) {
			Log.d(TAG, e.getMessage(), e);
		}		
	}

	/**
	 * Only anchors whose href contains launch.cgi count. The name is the anchor's own text when it
	 * has no child tags, or the text of its first child when that is a b tag; any other first
	 * child skips the link. An XPath error returns with nothing added.
	 */
	private void parseBookmarksInDiv(String divId, XmlHtmlParser parser,
			TagNode node, boolean isCustom) {

		String xpath = "//div[@id=" + "\"" + divId + "\"]" +  "//a"; 
		Object []anchorsResult = null;
		try {
			anchorsResult = parser.evaluateXPath(node, xpath);
		} catch (XPatherException e) {
			Log.d(TAG, e.getMessage(), e);
			return;
		}
		for (int i = 0; i < anchorsResult.length; i++) {
			TagNode aNode = (TagNode) anchorsResult[i];
			String url = null;
			String displayName = null;
			url = aNode.getAttributeByName("href");
			// Based on bookmark file name finding launch.cgi
			if (url == null || url.contains("launch.cgi") == false) {
				continue;
			}
			
			TagNode[] nestedAs = aNode.getChildTags();
			if (nestedAs == null || nestedAs.length <= 0) {
				if (aNode.getText() != null && aNode.getText().length() > 0) {
					displayName = aNode.getText().toString().trim();
				}
			} else {
				// Find the "b" tag
				TagNode tn = nestedAs[0];

				if (tn.getName().equals("b") == false) {
					// Invalid bookmarks tag
					continue;
				}
				displayName = tn.getText().toString().trim(); 
			}
			
			if (url != null && displayName != null) {
				SessionWebBookmark bookmark = new SessionWebBookmark( displayName, "", url, "");
			
				if (isCustom) {
					m_session.params().addCustomBookmark(bookmark);
				} else {
					m_session.params().addRoleBookmark(bookmark);
				}
			}
		}
	}
}
