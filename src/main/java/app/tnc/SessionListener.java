package app.tnc;

/**
 * Receives the configured locale once HostCheckerNar has read its arguments; session ID and URL
 * are passed as null.
 */
public interface SessionListener {

	/**
	 *
	 * Called by HostCheckerNar once its arguments have been read.
	 *
	 * @param sessionID the session ID
	 * @param url the IVE URL
	 * @param locale the configured locale
	 */
	public void onConfigured(String sessionID, String url, String locale);
}
