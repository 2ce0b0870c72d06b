/*
 * Holds a web bookmark's name, URL, launch URL and description, which are set once by the
 * constructor and never changed; SessionParameters saves and restores these four fields.
 */
package net.jalnero.xplatform;

public class SessionWebBookmark {
	private String m_name;
	private String m_url;
	private String m_launchURL;
	private String m_description;

	public SessionWebBookmark(String name, String url, String launchURL,
			String description) {
		m_name = name;
		m_url = url;
		m_launchURL = launchURL;
		m_description = description;
	}

	public String getDescription() {
		return m_description;
	}

	public String getLaunchURL() {
		return m_launchURL;
	}

	public String getName() {
		return m_name;
	}

	public String getURL() {
		return m_url;
	}

}
