/*
 * Base class for one HTTP download tied to a session. doDownload turns the path into a URL, builds
 * a Retrofit client on the session's OkHttp client and runs the call synchronously. It then checks
 * the server certificate and routes the status to handleRedirect (302), handleServiceUnavailable
 * (503) or the subclass's handleDownloadResults. Failures map to session error codes, with one
 * retry through the session when retry is enabled. Subclasses share the session and path fields.
 * cancelNetworkCall can stop the in-flight call, and most paths end with the connection removing
 * itself from the session.
 */
package net.jalnero.junos.pulse.android.session;

import android.net.http.SSLUtilities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.network.schedulers.NetworkTaskScheduler;
import net.jalnero.junos.pulse.android.network.NetworkService;
import net.jalnero.junos.pulse.android.network.RetryCallHelper;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.AlwaysOnVpnUtil;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

public abstract class SessionConnection {
	private static final String TAG = "SessionConnection";

	protected static final String kSessionURLLogout  		 = "/dana-na/auth/logout.cgi" ;
	protected static final String kSessionURLBrowserRemoveDSIDCookie = "/dana-na/auth/end-session.cgi";
	protected static final String kSessionURLStarter  		 = "/dana/home/starter.cgi" ;
	protected static final String kSessionURLIndex    		 = "/dana/home/index.cgi" ;
	protected static final String kSessionURLMobileIndex     = "/dana/home/index_mobile_webkit.cgi" ;
	protected static final String kSessionURLAMParams 		 = "/dana/home/am_params.cgi" + "?" + "am=nc";
	protected static final String kSessionURLMobileParams    = "/dana/home/mobile_params.cgi";
	protected static final String kSessionURLGetX509Cert	 = "/";	
	protected static final String kSessionURLMobileWebBookmarks = "/dana/home/webbookmarks_mobile_webkit.cgi";
    protected static final String ksenddevicedetails         = "/dana/home/onboarding_device.cgi"; 
	protected static final String kResumePath                = "/dana-na/auth/url_default/sdp_mobile_login.cgi";
	protected static final String kResumePathSDP3            = "/dana-na/auth/sdp_mobile_login.cgi";
	protected static final String kResumeEndPath             = "sdp_mobile_login.cgi";
	protected static final String kSdpOtpPath                = "/api/v1/sdpotp";

	private static final int kReadBufferSize = 4096;

	protected String     m_downloadPath;
	protected Session    m_session;
	/**
	 * Set by doDownload just before execute, so a cancel before that point has no call to cancel
	 * but still turns retry off.
	 */
	private   Call<ResponseBody> call = null;
	/**
	 * When true, an IOException on a non-resume path asks the session to retry once; cleared after
	 * that retry or by cancelNetworkCall.
	 */
	protected boolean isRetryEnabled = false;

	/**
	 * Subclass hook for every status other than a non-root 302 and 503; bytes is an empty array
	 * when the response has no body.
	 */
	protected abstract void handleDownloadResults(int response, byte[] bytes);
	
	public SessionConnection(Session s, String downloadPath, boolean enableRetry) {
		m_downloadPath = downloadPath;
		m_session      = s;
		isRetryEnabled = enableRetry;   
	}

	/**
	 * Turns retry off first, so a cancelled call that surfaces as an IOException in doDownload
	 * reports a failure instead of retrying.
	 */
	public void cancelNetworkCall() {
		isRetryEnabled = false;
		if (null != call) {
			call.cancel();
		}
	}

	public SessionConnection(Session s, String downloadPath) {
		m_downloadPath = downloadPath;
		m_session      = s;
		this.isRetryEnabled = false;
	}

	/**
	 * Returns this same object; the logout subclass and its anonymous receiver reach the
	 * connection through it.
	 */
	public SessionConnection getSessionConnection() {
		return this;
	}

	/**
	 * Blocks the calling thread for the whole request, because the Retrofit call is run with
	 * execute.
	 */
	void doDownload (){
		Log.d(TAG, "doDownload, path = " + m_downloadPath);
		try {
            // Only the certificate root, mobile params and logout paths set this flag; other paths
            // leave it as it was.
            if (m_downloadPath.equals(kSessionURLGetX509Cert) ||
                m_downloadPath.equals(kSessionURLMobileParams) ||
                m_downloadPath.equals(kSessionURLLogout)) {
                SSLUtilities.setPerformSessionOperation(true);
            }

			final byte connType = m_session.getConnectionType();
			OkHttpClient httpClient = m_session.getHttpClient(m_downloadPath, null);
			String url;
			if (m_downloadPath.contains(kResumeEndPath)) {
				url = "https://" + m_downloadPath;
			} else if(m_downloadPath.contains(kSdpOtpPath)) {
				url = m_session.createHostNameURLForPath(m_downloadPath);
				Log.d("createHostNameURLForPath, url = " + url);
			} else {
				url = m_session.createURLForPath(m_downloadPath);
			}
			// The host is recorded for the certificate check. A URL that fails to parse raises
			// MalformedURLException, handled below.
			SSLUtilities.setHostName(new URL(url).getHost());
			Retrofit.Builder builder = new Retrofit.Builder();
			builder.baseUrl(RetryCallHelper.getBaseUrl(url));
			builder.client(httpClient);
			Retrofit retrofit = builder.build();
			NetworkService hostCheckerApi  = retrofit.create(NetworkService.class);
			// Query parameters, when the helper returns a map, go to the overload that takes it;
			// otherwise the plain URL overload is used.
			Map<String, String> headers = RetryCallHelper.getQueryParameterMap(url);
			if (headers != null) {
				call = hostCheckerApi.downloadFileWithDynamicUrlSync(url, headers);
			} else {
				call = hostCheckerApi.downloadFileWithDynamicUrlSync(url);
			}

			Response<ResponseBody> responseBodyResponse = call.execute();
			// A cancelled call skips all handling but still reaches the removeConnection below.
			if (!call.isCanceled()) {
				ResponseBody body = responseBodyResponse.body();
				// Checked after the response arrives. On failure the cached certificate for
				// connection type 1 or 2 is cleared, the session fails with the invalid-cert error
				// and all WebView cookies are removed. The connection stays registered.
				if (!SSLUtilities.isCertTrusted()) {
					Log.e(TAG, "Server X509Certificate is not trusted. Disconnecting session");
					if( connType == 1) {
						SSLUtilities.clearSessionCert();
					}
					else if (connType == 2) {
						SSLUtilities.clearOnboardingSessionCert();
					}
					m_session.connectionFailed(Session.kErrorInvalidCert);
					android.webkit.CookieManager.getInstance().removeAllCookie();
					return;
				}

				// A response that got here cancels any reconnect job an earlier IOException
				// scheduled.
				if(NetworkTaskScheduler.jobScheduled)
					NetworkTaskScheduler.cancelJob();

				{
					// A 302 from the root path is not treated as a redirect and goes to
					// handleDownloadResults with the other statuses.
					if (responseBodyResponse.code() == 302 &&
							!m_downloadPath.equals("/")) {
						Log.d(TAG, "HTTP_MOVED_TEMP: " + String.valueOf(responseBodyResponse.code()));
						handleRedirect(responseBodyResponse.headers().get("Location"));
						if((JunosApplication.getApplication().getActiveProfile() != null) &&
								!JunosApplication.getApplication().getActiveProfile().isSDPProfile() &&
								(responseBodyResponse.headers().get("Location").contains(SessionLogoutConnection.SAMLRequest)) &&
								(m_downloadPath.contains(kSessionURLLogout))){
							// SAML single logout keeps this connection until the logout flow removes it
							return;
						}
					}
					else if (responseBodyResponse.code() == 503) {
						Log.d(TAG, "HTTP_UNAVAILABLE: " + String.valueOf(responseBodyResponse.code()));
						handleServiceUnavailable();
					}
					else {
						// The body is read fully into memory; a null body becomes an empty array
						// so subclasses can test its length.
						handleDownloadResults(responseBodyResponse.code(), body == null ? new byte[]{} : body.bytes());
					}
				}
			}
			m_session.removeConnection(this);
		} catch(MalformedURLException e) {
			Log.d(TAG, e.getMessage(), e);
			m_session.connectionFailed(Session.kErrorDownload);
			return;
		} catch (IOException e) {
			Log.d(TAG, e.getMessage(), e);
			e.printStackTrace();
			// With always-on VPN or auto-reconnect on the active profile, a reconnect job for that
			// profile is scheduled before the failure is handled.
			if(AlwaysOnVpnUtil.getInstance().isAlwaysOnVpn() || JunosApplication.getApplication().isAutoReconnect(JunosApplication.getApplication().getActiveProfileName())) {
				Log.d(TAG, "Post Authentication: Scheduling job!");
				NetworkTaskScheduler.startJob(JunosApplication.getApplication().getActiveProfileName());
			}
			// Resume paths pass the error to handleDownloadFailedResults, which is empty in this
			// class. Other paths retry once when enabled and otherwise fail with the download
			// error.
			if (m_downloadPath.contains(kResumeEndPath)) {
				handleDownloadFailedResults(m_downloadPath, e, this);
			} else {
				if (isRetryEnabled) {
					m_session.remove(this);
					m_session.retryConnection();
					isRetryEnabled = false;
				} else {
					m_session.connectionFailed(Session.kErrorDownload);
					m_session.removeConnection(this);
				}
			}
		}  catch (Exception e) {
			// Other exceptions only reach the failure hook for the full resume path; on every
			// other path they fail the session with code 2 and remove this connection.
			e.printStackTrace();
			if (m_downloadPath.contains(kResumePath)) {
				Log.d(TAG, " handleDownloadFailedResults:UnknownHostException" + e);
				handleDownloadFailedResults(m_downloadPath, e, this);
			} else {
				m_session.connectionFailed(Session.kErrorDownload);
				m_session.removeConnection(this);
			}
		}
	}

	/**
	 * Empty by default; subclasses override it to react to resume failures, and sc is the
	 * connection that failed.
	 */
	protected void handleDownloadFailedResults(String url, Exception e, SessionConnection sc) {

	}

	String getDownloadPath(String path_str) {
		try {
			URL u_l = new URL(path_str);
			String h_n = u_l.getAuthority(); // host:port, so a gateway on another port keeps its path
			int index = path_str.indexOf(h_n);
			return path_str.substring(index + h_n.length());
		} catch (MalformedURLException e) {
			Log.d(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Same decisions as the string overload below, with Location read from the connection;
	 * doDownload itself calls only the string overload.
	 */
	protected void handleRedirect(HttpURLConnection conn) {
		String loc = conn.getHeaderField("Location");

		if (loc == null) {
			m_session.connectionFailed(Session.kErrorNeedsLogin);
		} else {
			if (loc.contains("welcome.cgi")) {
				if ((m_session.getConnectionType() == 2) && (loc.contains("welcome.cgi?p=timed-out"))) {
					m_session.connectionFailed(Session.kErrorSessionTimedOut);
				} else if ((m_session.getConnectionType() == 1) && (loc.contains("welcome.cgi?p=forced-off"))) {
					Log.d(TAG, "redirect url contains p-forced-off, multi-cluster case, re-authenticate");
					m_session.connectionFailed(Session.kErrorNeedsReauth);
				} else {
					if((JunosApplication.getApplication().getActiveProfile() != null) &&
					(!JunosApplication.getApplication().getActiveProfile().isSDPProfile() &&
					(loc.contains(SessionLogoutConnection.SAMLRequest) == false) &&
					(m_downloadPath.contains(kSessionURLLogout)))){
						m_session.connectionFailed(Session.kErrorNeedsLogin);
					}
				}
			}
		}
	}
	
	/**
	 * A null Location fails with needs-login. Only locations containing welcome.cgi are examined:
	 * timed-out fails connection type 2, and forced-off makes type 1 re-authenticate. Otherwise a
	 * non-SAML redirect during a non-SDP logout fails with needs-login, and any other location is
	 * ignored.
	 */
	protected void handleRedirect(String loc) {
		if (loc == null) {
			m_session.connectionFailed(Session.kErrorNeedsLogin);
		} else {
			if (loc.contains("welcome.cgi")) {
				if ((m_session.getConnectionType() == 2) && (loc.contains("welcome.cgi?p=timed-out"))) {
					m_session.connectionFailed(Session.kErrorSessionTimedOut);
				} else if ((m_session.getConnectionType() == 1) && (loc.contains("welcome.cgi?p=forced-off"))) {
					Log.d(TAG, "redirect url contains p-forced-off, multi-cluster case, re-authenticate");
					m_session.connectionFailed(Session.kErrorNeedsReauth);
				} else if(loc.contains(SessionLogoutConnection.SAMLRequest) == false ) {
					if ((JunosApplication.getApplication().getActiveProfile() != null) &&
							!JunosApplication.getApplication().getActiveProfile().isSDPProfile() &&
							(m_downloadPath.contains(kSessionURLLogout))) {
						m_session.connectionFailed(Session.kErrorNeedsLogin);
					}
				}
			}
		}
	}

	/**
	 * Only connection type 2 gets the service-unavailable error; every other type reports the
	 * download error.
	 */
	protected void handleServiceUnavailable() {
		Log.e("HTTP 503 code - service unavailable");
		if(m_session.getConnectionType() == 2) {
			m_session.connectionFailed(Session.kErrorServiceUnavailable);
		} else {
			m_session.connectionFailed(Session.kErrorDownload);
		}
	}


}
