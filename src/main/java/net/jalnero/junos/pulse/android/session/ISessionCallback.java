/*
 * Callback pair telling a listener that a Session's sync or logout has finished, each reported
 * with an integer result code.
 */
package net.jalnero.junos.pulse.android.session;

public interface ISessionCallback {

	public void sessionSyncCompleted(Session session, int resultCode);

	public void sessionLogoutCompleted(Session session, int resultCode);

}
