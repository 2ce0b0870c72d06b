/*
 * Client side of a workspace REST protocol. It registers the device (by registration key, SAML or
 * session cookie), fetches policy and provisions VPN and Wi-Fi certificates for it, either by SCEP
 * enroll, renew and poll or as server-issued certificates, and reports device, app, compliance,
 * location and log data. Every outcome goes back asynchronously through getClient() callbacks, and
 * many calls are queued through PersistentSender so they can be retried. Requests funnel into
 * sendRequest (Hawk-signed, bearer or unauthenticated) or into HTTPS variants that use
 * client-certificate key managers. baseUrl, hawkSession, registrationState and the certificate
 * flags are shared state mirrored in Preferences; loadWorkspaceParams restores them lazily
 * whenever baseUrl is still null.
 */
package net.obralix.modules.proto;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.MySSLSocketFactory;
import android.net.http.SSLUtilities;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;

import com.dorbeno.api.JsonWrapper;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.ift.CorrelateLogger;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.obralix.csr.CertificateEnroller;
import net.obralix.csr.CertificateKeyPair;
import net.obralix.csr.EnrollmentResult;
import net.obralix.csr.Pkcs12Utils;
import net.obralix.callbacks.ApiClient;
import net.obralix.callbacks.AuthType;
import net.obralix.callbacks.CodedValue;
import net.obralix.callbacks.HttpStatusException;
import net.obralix.infra.BaseModule;
import net.obralix.infra.CommonUtils;
import net.obralix.infra.HawkCredentials;
import net.obralix.infra.LogSupport;
import net.obralix.location.LatLongInfo;
import net.obralix.modules.policy.ActiveSyncCertManager;
import net.obralix.modules.proto.IWorkspaceRestProtocol.Client.ErrorMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol.Client.ErrorMsg.ErrorType;
import net.obralix.modules.proto.retry.ResultCallback;
import net.obralix.modules.proto.retry.RetryTask.RetryPolicy;
import net.obralix.modules.sdp.SDPEnrollmentController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.Preferences;
import net.obralix.modules.system.Throttler;

/**
 * getClient(), from BaseModule, returns the IWorkspaceRestProtocol.Client that receives every
 * result, error and state-change callback issued here.
 */
public class ProtoImpl extends BaseModule<IWorkspaceRestProtocol.Client>
		implements IWorkspaceRestProtocol, ApiClient {
	private static final String DEBUG_REG_JSON = "csdebug/register.json";
	private static org.slf4j.Logger logger = CommonUtils.getCallerLogger();

	static {
		new File(Environment.getExternalStorageDirectory(), DEBUG_REG_JSON);
	}

	/**
	 * When this is disabled, sendRequest, getWithRetry, uploadFiles, uploadFileList and
	 * requestWithOptions return null without sending anything, so every caller of those must
	 * tolerate a null CodedValue.
	 */
	private RegistrationState registrationState = RegistrationState.unset;

	HawkCredentials hawkSession;
	/**
	 * Root for relative request paths. Each assignment here ends in "/api/v1". It is set by
	 * getAuthType, register, saveRegistration (from api_url), loadWorkspaceParams (from the
	 * persisted workspaceURL) and getWithRetry, which swaps in the cert-auth base; that swap also
	 * affects later sendRequest calls.
	 */
	String baseUrl;
	private String workspaceKey;
	private RegisterRespMsg.EnterpriseType enterpriseType;
	private String googleSenderId;
	private DeviceInfoMsg deviceInfo;

	/**
	 * SCEP bookkeeping for each certificate. While a certificate is installed, only its serial is
	 * loaded from prefs. Otherwise only the server-issued version string is loaded (see
	 * loadWorkspaceParams).
	 */
	private boolean wifiCertInstalled;
	private boolean vpnCertInstalled;
	/**
	 * Versions of the server-issued (non-SCEP) certificates, sent back in CertificateRequestMsg so
	 * the server can tell whether the device already holds the current one.
	 */
	private String vpnCertVersion;
	private String wifiCertVersion;
	private BigInteger vpnCertSerial;
	private BigInteger wifiCertSerial;

	/**
	 * Last apps state the server accepted in full. mergeAppsState diffs against it to decide
	 * whether a delta can be sent; it is replaced only in the success callback of sendAppsState.
	 */
	private AppsStateMsg appsState;

	/**
	 * throttle() is called right before every connection is opened in the request methods below,
	 * so all HTTP traffic from this instance shares this one limiter.
	 */
	Throttler rateLimiter = new Throttler(10, 5);

	private ActiveSyncCertManager policyApplier;
	private IAndroidWrapper androidWrapper;
	private PersistentSender taskQueue;
	/**
	 * Set once a device-info PUT that carried a google_device_id has succeeded on the old-server
	 * path. After that, sendDeviceInfo stops attaching a retry policy.
	 */
	private boolean googleDeviceInfoSent;

	/**
	 * Absolute, so sendRequest uses it as-is instead of prefixing baseUrl. downloadRegisterJson
	 * fetches it without auth.
	 */
	static String registerJsonUrl = "https://workspace-assets.example/register.json";

	/**
	 * With a Context, device info is collected now, which fillMissingDeviceInfo requires later,
	 * and the queue comes from PersistentSender.create(). Without one, no device info is loaded
	 * and createScheduled() is used instead.
	 */
	public ProtoImpl(Context context) {
		// A static JVM-wide setting, so it affects every HttpURLConnection in the process, not
		// only the ones opened here.
		HttpURLConnection.setFollowRedirects(true);
		androidWrapper = getProxy(IAndroidWrapper.class, null);
		policyApplier = new ActiveSyncCertManager(this, androidWrapper);
		hawkSession = new HawkCredentials();
		// Builds the signing client from whatever credentials HawkCredentials holds now.
		// completeRegistration and sendRequest rebuild it again after credentials change.
		hawkSession.rebuildHawkClient();
		if (context != null) {
			loadDeviceInfo(context);
			taskQueue = PersistentSender.create();
		} else {
			taskQueue = PersistentSender.createScheduled();
		}
	}

	/**
	 * True only when the device has an SDP profile or is managed, and the SDP version is
	 * VERSION_3. A managed device on any other SDP version gives false, which decides whether
	 * completeRegistration sends device info.
	 */
	private boolean isManagedClient() {
		boolean isSdpEnabled = androidWrapper.hasSdpProfileId();
		if (!isSdpEnabled && !androidWrapper.isManagedDevice()) {
			return false;
		}

		SDPEnrollmentController.SDPVersion sdpVersion = androidWrapper.getSdpVersion();
		return sdpVersion == SDPEnrollmentController.SDPVersion.VERSION_3;
	}

	/**
	 * Fills resp.vpn_cert_msg for the policy. With certificate auth and VPN both on, SCEP policies
	 * enroll, renew or poll. Otherwise the certificate is requested from the server, and a fresh
	 * one is forced when the device is owner, or in AFW mode on API 23 (&& binds tighter than ||).
	 * When certificate auth or VPN is off, SCEP state is reset to serial 0, not installed.
	 */
	private void applyVpnCertificate(PolicyMsg resp) throws CloneNotSupportedException {
		PolicyProperties policyProperties = resp.properties;
		if (policyProperties.vpn_certificate_auth && policyProperties.vpn_enabled) {
			if (policyProperties.vpn_use_scep_certificate) {
				// A null version clears the stored server-issued version, so switching back to
				// non-SCEP later fetches a new certificate.
				saveVpnCertificateState(new SavedCertificateMsg(null));
				boolean isPendingCert = Boolean.parseBoolean(androidWrapper.getPrefs().
						getString("SCEP_VPN_PENDING", String.valueOf(false)));
				// Enroll fresh when the policy forces it, or when nothing is installed and no
				// request is pending. Otherwise renewVpnCertificate either polls the pending
				// transaction or renews near expiry.
				if (policyProperties.vpn_force_update_scep_certificate || (!vpnCertInstalled && !isPendingCert)) {
					enrollVpnCertificate(resp);
				} else {
					renewVpnCertificate(resp, isPendingCert);
				}
			} else {
				// Resets only the SCEP installed flag and serial; the server-issued version kept
				// in vpnCertVersion is untouched.
				saveVpnCertificateState(new SavedScepCertificateMsg(BigInteger.valueOf(0), false));
				CertificateResponseMsg certResp;

				if (androidWrapper.isAfwMode() && Build.VERSION.SDK_INT == Build.VERSION_CODES.M ||
						androidWrapper.isDeviceOwner()) {
					if (androidWrapper.isDeviceOwner()) {
						// A device owner leaves AFW mode before the certificate is installed.
						androidWrapper.setAfwMode(false);
					}

					try {
						// The old key pair is removed first and an empty version is sent, so the
						// server issues a certificate unconditionally on this path.
						androidWrapper.removeKeyPairForAlias("PULSE_CERTIFICATE");

						String certsJson = post("/afw/spaces/%s/vpn-certificate", "POST",
								JsonWrapper.toJson(new CertificateRequestMsg(""))).value;

						certResp = JsonWrapper.fromJson(certsJson, CertificateResponseMsg.class);
						if (certResp != null) {
							resp.vpn_cert_msg = certResp;
							// On this path the version saved comes from the policy, not from the
							// response, and only when the policy carries one.
							if (!TextUtils.isEmpty(policyProperties.vpn_cert_version)) {
								// Save CERT version from Policy
								saveVpnCertificateState(new SavedCertificateMsg(policyProperties.vpn_cert_version));
							}
						}
					} catch (IOException e) {
						Log.w("", "failed to retrieve vpn certificate", e);
					}
				} else {
					// Asks the server only when no version is stored or the stored one differs
					// from the policy's. Example: stored "3", policy "4" sends a request carrying
					// "3".
					if (TextUtils.isEmpty(vpnCertVersion) || !vpnCertVersion.equals(policyProperties.vpn_cert_version)) {
						try {
							String certsJson = post("/afw/spaces/%s/vpn-certificate", "POST",
									JsonWrapper.toJson(new CertificateRequestMsg(vpnCertVersion))).value;

							certResp = JsonWrapper.fromJson(certsJson, CertificateResponseMsg.class);
							if (certResp != null) {
								// The response is applied only when it names a version different
								// from the stored one. The version then saved is the policy's, so
								// an identical reply leaves both the policy message and prefs
								// unchanged.
								if (!TextUtils.isEmpty(certResp.version) && !certResp.version.equals(vpnCertVersion)) {
									resp.vpn_cert_msg = certResp;
									saveVpnCertificateState(new SavedCertificateMsg(policyProperties.vpn_cert_version));
								}
							}
						} catch (IOException e) {
							Log.e("failed to retrieve vpn certificate", e);
						}
					}
				}
			}
		} else {
			// VPN certificate auth is off, so the SCEP state is marked not installed with serial
			// 0.
			saveVpnCertificateState(new SavedScepCertificateMsg(BigInteger.valueOf(0), false));
		}
	}

	/**
	 * Wi-Fi counterpart of applyVpnCertificate. It acts only when Wi-Fi is enabled, an SSID is set
	 * and the protocol string is exactly "WPA2-Enterprise-EAP-TLS"; in every other case SCEP state
	 * is reset. Unlike the VPN path, there is no forced re-issue branch.
	 */
	private void applyWifiCertificate(PolicyMsg resp) throws CloneNotSupportedException {
		if (resp == null) {
			return;
		}

		PolicyProperties policyProperties = resp.properties;
		Log.d("Wifi protocol: " + policyProperties.wifi_protocol);
		if (policyProperties.wifi_enabled && policyProperties.wifi_ssid != null &&
				policyProperties.wifi_protocol.equals("WPA2-Enterprise-EAP-TLS")) {
			if (policyProperties.wifi_use_scep_certificate) {
				// Clears the server-issued version, as on the VPN side.
				this.saveWifiCertificateState(new SavedCertificateMsg(null));

				boolean isPendingCert = Boolean.parseBoolean(androidWrapper.getPrefs().
						getString("SCEP_WIFI_PENDING", String.valueOf(false)));
				if (policyProperties.wifi_force_update_scep_certificate || (!wifiCertInstalled && !isPendingCert)) {
					enrollWifiCertificate(resp);
				} else {
					renewWifiCertificate(resp, isPendingCert);
				}
			} else {
				this.saveWifiCertificateState(new SavedScepCertificateMsg(BigInteger.valueOf(0), false));

				// Fetch only when the stored version is missing or differs from the policy's.
				if (TextUtils.isEmpty(wifiCertVersion) || !wifiCertVersion.equals(policyProperties.wifi_cert_version)) {
					try {
						String certsJson = post("/afw/spaces/%s/wifi-certificate", "POST",
								JsonWrapper.toJson(new CertificateRequestMsg(wifiCertVersion))).value;

						CertificateResponseMsg certResp = JsonWrapper.fromJson(certsJson, CertificateResponseMsg.class);
						if (certResp != null) {
							// Attached to the policy whenever a response parses. The version saved
							// is the one the server returned, not the policy's, and it is skipped
							// when empty.
							resp.wifi_cert_msg = certResp;
							if (!TextUtils.isEmpty(resp.wifi_cert_msg.version)) {
								this.saveWifiCertificateState(new SavedCertificateMsg(resp.wifi_cert_msg.version));
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						Log.w("", "Failed to retrieve wifi certificate", e);
					}
				}
			}
		} else {
			this.saveWifiCertificateState(new SavedScepCertificateMsg(BigInteger.valueOf(0), false));
		}
	}

	/**
	 * Each failure path still calls onAfwAuthenticationToken, with a null token, so the client
	 * always gets an answer. An unparsable body that yields a null message throws inside the
	 * anonymous initializer, lands in the RuntimeException branch and also reports null.
	 */
	@Override
	public void queryAfwAuthenticationToken() {
		Log.d("queryAfwAuthenticationToken");
		try {
			final AfwAuthTokenRespMsg msg = JsonWrapper.fromJson(post("/afw/spaces/%s/authentication-token", "POST", null).value,
					AfwAuthTokenRespMsg.class);
			getClient().onAfwAuthenticationToken(new QueryAfwAuthToken() {{ token = msg.authentication_token; }});
		} catch (HttpStatusException e) {
			Log.e("queryAfwAuthenticationToken failed", e);
			getClient().onAfwAuthenticationToken(new QueryAfwAuthToken() {{ token = null; }});
		} catch (IOException e) {
			Log.e("queryAfwAuthenticationToken failed", e);
			getClient().onAfwAuthenticationToken(new QueryAfwAuthToken() {{ token = null; }});
		} catch (RuntimeException e) {
			Log.e("queryAfwAuthenticationToken failed", e);
			getClient().onAfwAuthenticationToken(new QueryAfwAuthToken() {{ token = null; }});
		}
	}

	/**
	 * post and getWithToken call this after a 401 before their single resend.
	 */
	@Override
	public void expireCredentials() {
		hawkSession.expireNow();
	}

	@Override
	public void getNonce() {
		// The attestation nonce comes from the server; the reply goes to onNonceReceived. A failure
		// is only logged: SafetyNetImpl asks again on the next network change.
		try {
			String json = post("/afw/spaces/%s/safetynet/nonce", "GET", null).value;
			getClient().onNonceReceived(JsonWrapper.fromJson(json, SafetyNetGetResMsg.class));
		} catch (Exception e) {
			Log.e("getNonce failed", e);
		}
	}

	/**
	 * Any failure is only logged, and onAttestationReceived is then not called.
	 */
	@Override
	public void sendJWS(SafetyNetPostReqMsg msg) {
		// The server checks the signed attestation and answers with its verdict.
		try {
			String json = post("/afw/spaces/%s/safetynet/attestation", "POST", JsonWrapper.toJson(msg)).value;
			getClient().onAttestationReceived(JsonWrapper.fromJson(json, SafetyNetPostResMsg.class));
		} catch (Exception e) {
			Log.e("sendJWS failed", e);
		}
	}

	/**
	 * Queued under the key "EULA". A 404 becomes an empty EULA, while other HTTP errors are
	 * rethrown so the ResultCallback reports them. A body that parses to null sends an error from
	 * inside the task, which then still returns normally.
	 */
	@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
	@Override
	public void requestEula() {
		taskQueue.persistentSend("EULA", new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				EulaGetMsg msg = null;
				try {
					String eulaJson = post("/workspaces/eula", "GET", null).value;
					msg = JsonWrapper.fromJson(eulaJson, EulaGetMsg.class);
					Log.d("received eula " + eulaJson + "msg :" + msg);
				} catch (HttpStatusException exc) {
					// Only a missing resource is treated as "no EULA"; every other status
					// propagates to onResult.
					if (exc.getStatusCode() == 404)
					{
						Log.d("EULA url not found - assume empty");
						msg = new EulaGetMsg("", "");
					}
					else {
						throw exc;
					}
				}
				// Returning here counts as success for the queue, so onResult does not send a
				// second error.
				if (msg == null) {
					Log.e("eula resp empty");
					getClient().onError(new ErrorMsg(ErrorMsg.ErrorType.ServerErr,
							androidWrapper.getString(R.string.general_error_ctdocuments)));
					return null;
				}
				getClient().onEulaRecieved(msg);
				return null;
			}
		}, new ResultCallback() {
			@Override
			public void onResult(String key, boolean success, Exception exc) {
				// On failure, HTTP errors report the server's error message as ServerErr; anything
				// else, including a null exception, is NetworkErr.
				if (success)
					return;
				if (exc instanceof HttpStatusException) {
					String reason = ((HttpStatusException) exc).getErrorMessage();
					getClient().onError(new ErrorMsg(ErrorType.ServerErr, reason));
				}
				else {
					String reason = exc == null ? null : exc.getMessage();
					getClient().onError(new ErrorMsg(ErrorType.NetworkErr, reason));
				}
			}
		});
	}

	/**
	 * Makes a /info/version request on every call and decides the branch that sendDeviceInfo
	 * takes. Network or number-format failures, and a null server_version, give false.
	 */
	public boolean isOldServer() {
		boolean isOldDevice = false;
		try {
			String server_capabilities_json = post("/info/version", "GET", null).value;
			IWorkspaceRestProtocol.ServerCapabilitiesRespMsg serverVersionMsg =
					JsonWrapper.fromJson(server_capabilities_json, IWorkspaceRestProtocol.ServerCapabilitiesRespMsg.class);
			String version = serverVersionMsg.server_version;

			if (version != null) {
				// Traces: "1801.3-b12" becomes "1801.3" after the split, 1801.3 after the regex,
				// and false since it is not below 1736. "R1700-x" becomes "1700", giving true.
				String raw = version.split("-")[0];
				float vF = Float.parseFloat(raw.replaceAll("[^\\d.]", ""));
				Log.d("Server version is " + vF);
				isOldDevice = (vF < 1736);
			}
		} catch (IOException | NumberFormatException e) {
			e.printStackTrace();
		}
		Log.d("isOldServer " + isOldDevice);
		return isOldDevice;
	}

	/**
	 * Restores connection and certificate state from prefs. sendRequest and the other senders call
	 * it while baseUrl is null, so a freshly started process can send without registering again.
	 */
	void loadWorkspaceParams() {
		Log.d("loadWorkspaceParams");
		Preferences prefs = androidWrapper.getPrefs();
		baseUrl = prefs.getString("workspaceURL", null);
		workspaceKey = prefs.getString("workspaceKey", null);

		hawkSession.loadCredentials(prefs);

		vpnCertInstalled = Boolean.parseBoolean(prefs.getString("scepVpnCertInstalled", String.valueOf(false)));
		wifiCertInstalled = Boolean.parseBoolean(prefs.getString("scepWifiCertInstalled", String.valueOf(false)));

		// Exactly one of serial or version is loaded per certificate type, matching which kind of
		// certificate is in use. A missing serial pref reads as BigInteger 0.
		if (vpnCertInstalled) {
			vpnCertSerial = new BigInteger(prefs.getString("scepVpnCertSn", "0"));
		} else {
			vpnCertVersion = prefs.getString("proto.vpn.cert.version", null);
		}

		if (wifiCertInstalled) {
			wifiCertSerial = new BigInteger(prefs.getString("scepWifiCertSn", "0"));
		} else {
			wifiCertVersion = prefs.getString("proto.wifi.cert.version", null);
		}
	}

	/**
	 * Requests fresh Hawk credentials. It uses HawkNoRenew because sendRequest renews only for
	 * AuthType.Hawk, so this request is still signed without re-entering renewal. A 401 or 403
	 * reports AuthExpired; every other failure, including a reply without credentials, is only
	 * logged.
	 */
	public void renewCredentials() {
		logger.trace("ProtocolImpl::renewCredentials");
		if (hawkSession.getHawkId() == null || hawkSession.getHawkSecret() == null) {
			Log.e("Unable to renew credentials, Hawk id is not available. Kindly re-enroll");
		} else {
			try {
				CodedValue response = request("/auth/renew", AuthType.HawkNoRenew, "POST", null, null);
				String responseJson = response.value;
				// the response carries the new credentials, so only its arrival is logged
				Log.e("renewCredentials response received");

				RenewalRespMsg msg  = JsonWrapper.fromJson(responseJson, RenewalRespMsg.class);
				// Thrown only to reach the generic catch below, which logs the raw response.
				if (msg.result == null || msg.result.credentials == null) {
					throw new Exception("invalid response (no credentials) for auth/renew: " + responseJson);
				}
				Preferences prefs = androidWrapper.getPrefs();
				CredentialsInfo credentials = msg.result.credentials;
				hawkSession.regenerateCredentials(credentials, prefs);
			} catch (HttpStatusException e) {
				Log.e("renewCredentials HttpException", e);
				if (e.getStatusCode() == 403 || e.getStatusCode() == 401) {
					getClient().onError(new ErrorMsg(ErrorType.AuthExpired, e.getMessage()));
				}
			} catch (Exception e) {
				Log.e("renewCredentials exception:", e);
			}
		}
	}

	/**
	 * GETs the registration map without auth. When the top level holds an "afw" key, that nested
	 * map replaces it, so the result maps registration-key prefixes to server URLs for findRegUrl.
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> downloadRegisterJson() throws IOException {
		CodedValue resp = postWithoutAuth(registerJsonUrl, "GET", null);
		Map<String,Object> map = JsonWrapper.toMap(resp.value);
		if (map.containsKey("afw"))
			map = (Map<String,Object>) map.get("afw");
		return map;
	}

	/**
	 * Reports the outcome through onCreatedGoogleAccount in every path. The success path blocks
	 * the calling thread for 15 seconds before reporting.
	 */
	@Override
	public void createGoogleAccount(CreateGoogleAccountMsg msg) {
		try {
			String json = post("/afw/spaces/%s/google-account", "POST", JsonWrapper.toJson(msg)).value;
			if (json != null)
				Log.d("create google-account: unexpectedly returned {}", json);
			Log.d("delay account creation, to prevent gms/gsf crash");
			SystemClock.sleep(15000);

			getClient().onCreatedGoogleAccount(new CreatedGoogleAccountMsg(
					CreatedGoogleAccountMsg.CreateAccountResult.Created, 0, null));
		} catch (HttpStatusException e) {
			String reason = e.getErrorMessage();
			// 409 means AlreadyExists; every other HTTP status is Failed with that status code,
			// while non-HTTP failures report code 0.
			CreatedGoogleAccountMsg.CreateAccountResult result = (e.getStatusCode() == 409)
							? CreatedGoogleAccountMsg.CreateAccountResult.AlreadyExists
							: CreatedGoogleAccountMsg.CreateAccountResult.Failed;
			getClient().onCreatedGoogleAccount(new CreatedGoogleAccountMsg(result, e.getStatusCode(), reason));
		} catch (Exception e) {
			getClient().onCreatedGoogleAccount(new CreatedGoogleAccountMsg(CreatedGoogleAccountMsg.CreateAccountResult.Failed, 0, e.getMessage()));
			Log.e("createGoogleAccount failed", e);
		}
	}

	/**
	 * Longest-prefix match of regKey against the map keys. Example: keys "AB" and "ABC" with
	 * regKey "ABCD" give the URL under "ABC". Equal-length matches keep the first one the
	 * iteration reaches, since the length test is strict. Returns null when nothing matches; a
	 * matching key mapped to null throws from toString().
	 */
	String findRegUrl(String regKey, Map<String, Object> registrations) {
		if (registrations == null || regKey == null)
			throw new NullPointerException("pin,map");

		String matchingRegUrl = null;
		int matchLen = -1;

		for (String key : registrations.keySet()) {
			if (regKey.startsWith(key) && key.length() > matchLen) {
				matchLen = key.length();
				matchingRegUrl = registrations.get(key).toString();
			}
		}
		return matchingRegUrl;
	}

	/**
	 * Clears every queued task before switching servers, then persists the new baseUrl and asks it
	 * which auth type applies to the realm's host.
	 */
	@Override
	public void getAuthType(AuthTypeMsg authTypeMsg) {
		if (authTypeMsg == null) {
			Log.e("register failed: invalid input");
			getClient().onError(new ErrorMsg(ErrorType.RegErr, androidWrapper.getString(R.string.invalid_workspace_url)));
			return;
		}

		taskQueue.clearAll();
		try {

			// Saved to prefs right away, so loadWorkspaceParams restores this URL even if later
			// steps fail.
			baseUrl = authTypeMsg.url + "/api/v1";
			androidWrapper.getPrefs().putString("workspaceURL", baseUrl);
			String path = baseUrl + "/workspaces/auth-type";

			String realm = authTypeMsg.realm;
			// The realm must parse as a URL. A malformed one throws MalformedURLException, an
			// IOException, and is reported as NetworkErr.
			URL url = new URL(realm);
			Uri.Builder builder = Uri.parse(path).buildUpon();
			builder.appendQueryParameter("realm", url.getHost());
			builder.appendQueryParameter("client", "mobile_sdp");
			Log.d("url for auth type " + builder.toString());
			CodedValue resp = postWithoutAuth(builder.toString(), "GET", null);

			AuthTypeRespMsg respMsg = JsonWrapper.fromJson(resp.value, AuthTypeRespMsg.class);
			getClient().onGotAuthType(respMsg);
		} catch (HttpStatusException e) {
			Log.e("get auth type failed", e);
			getClient().onError(new ErrorMsg(ErrorType.ServerErr, e.getMessage()));
		} catch (IOException e) {
			Log.e("get auth type failed", e);
			getClient().onError(new ErrorMsg(ErrorType.NetworkErr, e.getMessage()));
		} catch (RuntimeException e) {
			Log.e("get auth type failed", e);
			getClient().onError(new ErrorMsg(ErrorType.RegErr, e.getMessage()));
		}
	}

	/**
	 * Queued under "app-visibility" and sent as a raw body; it is not re-encoded. Both HTTP and
	 * other failures map to AppVisibilityDataUpdateError.
	 */
	@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
	@Override
	public void sendAppVisibilityData(final String visibility) {
		taskQueue.persistentSend("app-visibility", new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				Log.d("x : " + visibility);
				String response = post("/workspaces/spaces/%s/app-visibility", "POST", visibility).value;
				Log.e("updated AppVisibility Data " + visibility);
				return null;
			}
		}, new ResultCallback() {
			@Override
			public void onResult(String key, boolean success, Exception exc) {
				if (success){
					getClient().onSentAppVisibilityData();
				}else if (exc instanceof HttpStatusException) {
					String reason = ((HttpStatusException) exc).getErrorMessage();
					getClient().onError(new ErrorMsg(ErrorType.AppVisibilityDataUpdateError, reason));
				}
				else {
					String reason = exc == null ? null : exc.getMessage();
					getClient().onError(new ErrorMsg(ErrorType.AppVisibilityDataUpdateError, reason));
				}
			}
		});
	}
	@Override
	public void queryGoogleAccount(final QueryGoogleAccountMsg msg) {
		Log.d("queryGoogleAccount");
		try {
			String json = post("/afw/spaces/%s/google-account", "GET", null).value;
			QueryGoogleAccountMsg respMsg = JsonWrapper.fromJson(json, QueryGoogleAccountMsg.class);
			getClient().onQueryGoogleAccount(respMsg);
		} catch (HttpStatusException e) {
			Log.e("queryGoogleAccount failed", e);
			// On any failure the client is told the account does not exist, echoing the account
			// name it asked about.
			getClient().onQueryGoogleAccount(new QueryGoogleAccountMsg(){{exists = false; google_account =msg.google_account; }});
		} catch (IOException e) {
			Log.e("queryGoogleAccount failed", e);
			getClient().onQueryGoogleAccount(new QueryGoogleAccountMsg(){{exists = false; google_account =msg.google_account; }});
		} catch (Exception e) {
			Log.e("queryGoogleAccount failed", e);
			getClient().onQueryGoogleAccount(new QueryGoogleAccountMsg(){{exists = false; google_account =msg.google_account; }});
		}
	}

	/**
	 * Moves to registering, resolves the server from register.json when no baseUrl is known, then
	 * posts the RegisterMsg without auth. Every failure moves the state to regerr before any
	 * client callback.
	 */
	@Override
	public void register(final RegisterMsg msg) {
		Log.d("register");
		setRegistrationState(RegistrationState.registering);

		try {
			// A known baseUrl skips the lookup, so a URL already chosen through getAuthType or
			// restored from prefs takes priority over the registration-key map.
			if (baseUrl == null){
				Log.d("No PWS API URL in mPWSApiUrl, downloading register.json file");
				Map<String, Object> map = downloadRegisterJson();

				// A null reg_key throws NullPointerException from findRegUrl and ends as RegErr in
				// the RuntimeException branch.
				String url = findRegUrl(msg.reg_key, map);
				if (url == null)  {
					Log.e("invalid regkey: {}", msg.reg_key);
					setRegistrationState(RegistrationState.regerr);
					getClient().onError(new ErrorMsg(ErrorType.AuthErr, "invalid regkey"));
					return;
				}
				Log.d("reg url={}", url);
				baseUrl = url + "/api/v1";
			}
			Log.d("mBaseUrl = {}", baseUrl);
			// A relative path, so it is sent to the baseUrl chosen above.
			CodedValue json = postWithoutAuth("/afw/register", "POST", JsonWrapper.toJson(msg));

			RegisterRespMsg response = JsonWrapper.fromJson(json.value, RegisterRespMsg.class);
			completeRegistration(response);
		} catch (HttpStatusException e) {
			Log.e("register failed", e);
			setRegistrationState(RegistrationState.regerr);
			String reason = e.getErrorMessage();
			// 403 shows the invalid-PIN string, 400 signals that AFW is not attached, and any
			// other status passes the server's message as ServerErr.
			if (e.getStatusCode() == 403) {
				getClient().onError(new ErrorMsg(ErrorType.RegErr, androidWrapper.getString(R.string.access_denied_pin_invalid)));
			} else if (e.getStatusCode() == 400) {
				getClient().onAfwNotAttachedError();
			} else {
				getClient().onError(new ErrorMsg(ErrorType.ServerErr, reason));
			}
		} catch (IOException e) {
			Log.e("register failed", e);
			setRegistrationState(RegistrationState.regerr);
			getClient().onError(new ErrorMsg(ErrorType.NetworkErr, e.getMessage()));
		} catch (RuntimeException e) {
			Log.e("register failed", e);
			setRegistrationState(RegistrationState.regerr);
			getClient().onError(new ErrorMsg(ErrorType.RegErr, e.getMessage()));
		}
	}
	/**
	 * Two steps: the SAML assertion is posted unauthenticated to msg.url to obtain a bearer token,
	 * and that token then authorizes /afw/register.
	 */
	@Override
	public void samlRegister(SamlRegisterMsg msg) {
		setRegistrationState(RegistrationState.registering);
		String url = msg.url;

		// A null URL ends in regerr without any onError callback; only the state change reports
		// it.
		if (url == null) {
			Log.e("invalid url");
			setRegistrationState(RegistrationState.regerr);
			return;
		}

		Log.d("reg url={}", url);
		// Only saml_response is copied, so no other field of the incoming message reaches the SAML
		// endpoint.
		final SamlRegisterMsg request = new SamlRegisterMsg();
		request.saml_response = msg.saml_response;

		try {
			CodedValue resp = postWithoutAuth(url, "POST", JsonWrapper.toJson(request));
			SamlRegisterRespMsg samlRegResp = JsonWrapper.fromJson(resp.value, SamlRegisterRespMsg.class);
			// sendBearerRequest puts its last argument into Authorization unchanged, so the
			// "Bearer " prefix is added here.
			resp = sendBearerRequest("/afw/register", "POST", null, "Bearer " + samlRegResp.bearer_token);
			RegisterRespMsg response = JsonWrapper.fromJson(resp.value, RegisterRespMsg.class);
			completeRegistration(response);
		} catch (HttpStatusException e) {
			Log.e("register failed", e);
			setRegistrationState(RegistrationState.regerr);
			if (e.getStatusCode() == 400) {
				getClient().onAfwNotAttachedError();
			} else {
				String reason = e.getErrorMessage();
				getClient().onError(new ErrorMsg(ErrorType.ServerErr, reason));
			}
		} catch (IOException e) {
			Log.e("register failed", e);
			setRegistrationState(RegistrationState.regerr);
			getClient().onError(new ErrorMsg(ErrorType.NetworkErr, e.getMessage()));
		} catch (RuntimeException e) {
			Log.e("register failed", e);
			setRegistrationState(RegistrationState.regerr);
			getClient().onError(new ErrorMsg(ErrorType.RegErr, e.getMessage()));
		}
	}

	/**
	 * On a managed device no request is made: a fabricated managed_client response is reported as
	 * registered. Otherwise the session cookie authenticates the POST, and the XSRF token saved
	 * from earlier responses goes with it.
	 */
	@Override
	public void sessionTokenRegister(SessionTokenRegisterMsg msg) {
		Log.d("register");
		if (androidWrapper.isManagedDevice()) {
			// skip registration if managed client
			RegisterRespMsg fakeResp = new RegisterRespMsg();
			fakeResp.client_type = RegisterRespMsg.ClientType.managed_client;

			setRegistrationState(RegistrationState.registered);
			getClient().onRegistered(fakeResp);
			Log.d("register skipped");
		} else {
			setRegistrationState(RegistrationState.registering);

			try {
				Log.d("mBaseUrl = {}", baseUrl);
				// get() sends NoAuth with the cookie, and sendRequest then also adds the stored
				// X-XSRF-TOKEN header.
				CodedValue resp = get("/afw/register", "POST", msg.dsidCookie);
				RegisterRespMsg response = JsonWrapper.fromJson(resp.value, RegisterRespMsg.class);
				completeRegistration(response);

			} catch (HttpStatusException e) {
				Log.e("register failed", e);
				setRegistrationState(RegistrationState.regerr);
				String reason = e.getErrorMessage();
				if (e.getStatusCode() == 403) {
					getClient().onError(new ErrorMsg(ErrorType.RegErr, androidWrapper.getString(R.string.access_denied_pin_invalid)));
				} else if (e.getStatusCode() == 400) {
					getClient().onAfwNotAttachedError();
				} else if (e.getStatusCode() == 409) {
					getClient().onError(new ErrorMsg(ErrorType.RegErr, reason));
				} else {
					getClient().onError(new ErrorMsg(ErrorType.ServerErr, reason));
				}
			} catch (IOException e) {
				Log.e("register failed", e);
				setRegistrationState(RegistrationState.regerr);
				getClient().onError(new ErrorMsg(ErrorType.NetworkErr, e.getMessage()));
			} catch (RuntimeException e) {
				Log.e("register failed", e);
				setRegistrationState(RegistrationState.regerr);
				getClient().onError(new ErrorMsg(ErrorType.RegErr, e.getMessage()));
			}
		}
	}

	/**
	 * Routes a SCEP result three ways: success stores the certificate, failure clears the pending
	 * flag, and a pending reply persists what a later poll needs. A null result or response leaves
	 * all state as it was.
	 */
	private void handleVpnCertResponse(PolicyMsg resp, KeyPair keyPair, EnrollmentResult result) {
		if (result == null || result.response == null) {
			return;
		}
		org.jscep.client.EnrollmentResponse scepResponse = result.response;
		if (scepResponse.isSuccess()) {

			storeVpnCertificate(resp, keyPair, result);
		} else if (result.response.isFailure()) {
			Preferences prefs = androidWrapper.getPrefs();
			// Pending state is completed. Set the pending state to false.
			prefs.putString("SCEP_VPN_PENDING", String.valueOf(false));
			Log.e("Error while enrolling/renewing the certificate: {}", result.response.getFailInfo().toString());
		} else {
			logger.info("Received pending response from the server, require certificate poll.");
			// The key pair is saved as PKCS#12 with its password, so renewVpnCertificate can
			// rebuild it when it polls this transaction.
			CertificateResponseMsg responseMsg = createCertificateResponse(result.certificate, keyPair);
			String id = result.response.getTransactionId().toString();
			Preferences prefs = androidWrapper.getPrefs();
			prefs.putString("SCEP_VPN_PENDING", String.valueOf(true));
			prefs.putString("SCEP_VPN_TRANSACTION_ID", id);
			prefs.putString("SCEP_VPN_CERT", responseMsg.certificate);
			prefs.putString("SCEP_VPN_PASSWORD", responseMsg.password);
		}
	}

	/**
	 * Order matters. Credentials are saved before the Hawk client is rebuilt, so the device-info
	 * PUT is signed with the new identity. The registered state and onRegistered come last, so
	 * they are reached only if the earlier steps did not throw.
	 */
	private void completeRegistration(RegisterRespMsg resp) {
		handleRegisterResponse(resp);
		hawkSession.rebuildHawkClient();

		// Device info goes out unless the server says managed_client, and even then when
		// isManagedClient() holds (SDP version 3).
		if (resp.client_type != RegisterRespMsg.ClientType.managed_client
				|| isManagedClient())
			sendDeviceInfo(null);

		setRegistrationState(RegistrationState.registered);

		getClient().onRegistered(resp);
	}

	/**
	 * Notifies the client on every call, even when the new state equals the old one.
	 */
	private void setRegistrationState(RegistrationState newState) {
		RegistrationState oldState = this.registrationState;
		this.registrationState = newState;
		getClient().onStateChange(new StateChangeMsg(oldState, newState));
	}

	//---------------------
	// policy

	private void applyDebugOverrides(PolicyMsg resp) {
		// Reads key=value pairs from the policy's debug string and lets HawkCredentials apply its
		// own keys. requestPolicy runs this after policyApplier.applyPolicy, so a refresh_sec
		// override reaches only the client's copy of the policy.
		if (resp == null || resp.properties == null || resp.properties.debug == null)
			return;

		Properties props = new Properties();
		try {
			// supports both whitespace-separated or newline
			String propsStr = resp.properties.debug.replaceAll(" +", "\n");
			props.load(new StringReader(propsStr));
		} catch (IOException e) {
			Log.d("failed to read debug prop: {}", resp.properties.debug);
			return;
		}

		hawkSession.applyDebugProperties(props);

		String refreshTime = props.getProperty("refresh_sec");
		if (refreshTime != null) {
			// Seconds become days. Example: refresh_sec=7200 gives 7200 / 3600 / 24 ≈ 0.083 days.
			// A non-numeric value throws NumberFormatException.
			resp.properties.policy_expiration_days = Double.parseDouble(refreshTime) / 3600 / 24;
			Log.d("debug refresh_sec=" + resp.properties.policy_refresh_time_hours + " (override policy_refresh_time_hours)");
		}
	}

	/**
	 * Public entry that stores the registration result without rebuilding the Hawk client or
	 * changing state, unlike completeRegistration.
	 */
	public void handleRegisterResponse(RegisterRespMsg regMsg) {
		Log.d("regmsg: " + regMsg);
		saveRegistration(regMsg);
	}

	/**
	 * Queued under "/policy". The steps run in order: stamp the refresh time, fill in support
	 * contact, attach Wi-Fi then VPN certificate messages, apply the policy, apply debug
	 * overrides, and hand it to the client. Exceptions from the certificate steps fail the task
	 * and reach onResult.
	 */
	@Override
	public void requestPolicy() {
		taskQueue.persistentSend("/policy", new Callable<Void>() {
			@Override
			public Void call() throws IOException, CloneNotSupportedException {
				CodedValue resp = post(
				"/afw/spaces/%s/policy", "GET", null);

				PolicyMsg policyMsg = JsonWrapper.fromJson(resp.value, PolicyMsg.class);

				Log.d("received new requested policy");

				if (policyMsg == null) {
					Log.e("requestPolicy failed - policyMsg is null");
					getClient().onError(new ErrorMsg(ErrorType.ServerErr, "Policy message is empty"));
					return null;
				}
				policyMsg.refresh_time = new Date();
				Log.d("policy refresh time is " + policyMsg.refresh_time);
				// Fills support email and phone into policyMsg.settings; a failure there is only
				// logged and does not stop the policy.
				fetchSupportInfo(policyMsg);
				applyWifiCertificate(policyMsg);
				applyVpnCertificate(policyMsg);
				// Runs after both certificate steps, so vpn_cert_msg and wifi_cert_msg set on the
				// policy are already present when it is applied.
				policyApplier.applyPolicy(policyMsg);

				applyDebugOverrides(policyMsg);
				getClient().onPolicy(policyMsg);
				return null;
			}
		}, new ResultCallback() {
			@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
			@Override
			public void onResult(String key, boolean success, Exception exc) {
				// Same failure mapping as requestEula: HTTP errors become ServerErr with the
				// server message, all others NetworkErr.
				if (success)
					return;
				if (exc instanceof HttpStatusException) {
					String reason = ((HttpStatusException) exc).getErrorMessage();
					getClient().onError(new ErrorMsg(ErrorType.ServerErr, reason));
				}
				else {
					String reason = exc == null ? null : exc.getMessage();
					getClient().onError(new ErrorMsg(ErrorType.NetworkErr, reason));
				}
			}
		});
	}

	/**
	 * Completes the message from the saved device info, then sends it. The branch depends on
	 * isOldServer, a network call: old servers get a queued PUT, newer ones a synchronous PUT.
	 * Both broadcast "device_info_sent" with a success flag when the application object exists.
	 */
	@Override
	public void sendDeviceInfo(DeviceInfoMsg msg) {
		if (msg == null)
			msg = new DeviceInfoMsg();

		// Throws IllegalStateException when no device info was loaded, for example after the
		// constructor received a null Context.
		fillMissingDeviceInfo(msg);

		if (TextUtils.isEmpty(msg.serial_number))
			Log.d("PUT device msg=" + msg);
		else
			Log.d("PUT device msg=" + msg.toString().replace(msg.serial_number, PulseUtil.opaquify(msg.serial_number)));

		if (isOldServer()) {
			// A retry policy is used only while a google_device_id is present and has not yet been
			// delivered. Otherwise null is passed, and the queue's default handling applies.
			final RetryPolicy retryPolicy = (googleDeviceInfoSent
					|| TextUtils.isEmpty(msg.google_device_id)) ? null : new RetryPolicy(5, 3000, 0.0, 0);
			final String json = JsonWrapper.toJson(msg);
			final DeviceInfoMsg infoMsg = msg;

			enqueueRequestWithRetry("/afw/spaces/%s/device", "PUT", json, new ResultCallback() {
				@Override
				public void onResult(String key, boolean success, Exception exc) {
					Log.d("", "sendDeviceInfo: success=" + success + "req.pol=" + String.valueOf(retryPolicy), exc);
					if (JunosApplication.getApplication() != null) {
						Intent intent = new Intent("device_info_sent");
						intent.putExtra("success", success);
						androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(JunosApplication.getApplication()).sendBroadcast(intent);
					}
					if (!success) {
						String errMsg;
						if (exc instanceof HttpStatusException) {
							HttpStatusException hse = (HttpStatusException) exc;
							Log.e("sendDeviceInfo failed", hse);
							errMsg = hse.getErrorMessage();
							getClient().onError(new ErrorMsg(ErrorType.ServerErr, errMsg));
						} else if (exc instanceof IOException) {
							IOException ioe = (IOException) exc;
							Log.e("sendDeviceInfo failed", ioe);
							errMsg = ioe.getMessage();
							getClient().onError(new ErrorMsg(ErrorType.NetworkErr, errMsg));
						}
						else {
							Log.e("sendDeviceInfo failed", exc);
							errMsg = exc == null ? null : exc.getMessage();
							getClient().onError(new ErrorMsg(ErrorType.NetworkErr, errMsg));
						}
						return;
					}

					// On this path onSentDeviceInfo fires only for messages that carry a
					// google_device_id, and only then is the one-time flag set.
					if (!TextUtils.isEmpty(infoMsg.google_device_id)) {
						getClient().onSentDeviceInfo();
						googleDeviceInfoSent = true;
					}
				}
			}, retryPolicy);
		}  else {
			// Only an IOException that is not an HttpStatusException clears this; an HTTP error
			// status still counts as sent.
			boolean success = true;
			try {
				CodedValue resp = post(
						"/afw/spaces/%s/device", "PUT", JsonWrapper.toJson(msg));
				// A 202 reply is recorded in prefs as deviceIdNotFound; the client is notified the
				// same way as for other 2xx codes.
				if (resp.code == 202) {
					androidWrapper.getPrefs().putBoolean("deviceIdNotFound", true);
				}

				getClient().onSentDeviceInfo();
			} catch (HttpStatusException e) {
				// HTTP errors are reported as sent, so the client continues as if the PUT had
				// succeeded.
				getClient().onSentDeviceInfo();
			} catch (IOException e) {
				Log.e("sendDeviceInfo", e);
				getClient().onError(new ErrorMsg(ErrorType.NetworkErr, e.getMessage()));
				success = false;
			}
			if (JunosApplication.getApplication() != null) {
				Intent intent = new Intent("device_info_sent");
				intent.putExtra("success", success);
				androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(JunosApplication.getApplication()).sendBroadcast(intent);
			}

		}
	}

	/**
	 * A SavedScepCertificateMsg updates the installed flag and serial, and a plain
	 * SavedCertificateMsg updates only the version. Each writes its own prefs keys, so the two
	 * kinds never overwrite each other.
	 */
	public void saveWifiCertificateState(SavedCertificateMsg certStateMsg) {
		if (certStateMsg instanceof SavedScepCertificateMsg) {
			SavedScepCertificateMsg scepCertStateMsg = (SavedScepCertificateMsg) certStateMsg;
			wifiCertInstalled = scepCertStateMsg.isScepCertInstalled;
			wifiCertSerial = scepCertStateMsg.serialNumber;
			androidWrapper.getPrefs().putString("scepWifiCertInstalled", String.valueOf(wifiCertInstalled));
			androidWrapper.getPrefs().putString("scepWifiCertSn", wifiCertSerial.toString());
		} else {
			wifiCertVersion = certStateMsg.version;
			androidWrapper.getPrefs().putString("proto.wifi.cert.version", wifiCertVersion);
		}
	}

	/**
	 * Wi-Fi counterpart of handleVpnCertResponse, using the SCEP_WIFI_* prefs keys.
	 */
	private void handleWifiCertResponse(PolicyMsg resp, KeyPair keyPair, EnrollmentResult result) {
		if (result == null || result.response == null) {
			return;
		}
		org.jscep.client.EnrollmentResponse scepResponse = result.response;
		if (scepResponse.isSuccess()) {
			storeWifiCertificate(resp, keyPair, result);
		} else if (result.response.isFailure()) {
			Preferences prefs = androidWrapper.getPrefs();
			// Pending state is completed. Set the pending state to false.
			prefs.putString("SCEP_WIFI_PENDING", String.valueOf(false));
			Log.e("Error while enrolling/renewing the certificate: {}", result.response.getFailInfo().toString());
		} else {
			logger.info("Received pending response from the server, require certificate poll.");
			CertificateResponseMsg responseMsg = createCertificateResponse(result.certificate, keyPair);
			String id = result.response.getTransactionId().toString();
			Preferences prefs = androidWrapper.getPrefs();
			prefs.putString("SCEP_WIFI_PENDING", String.valueOf(true));
			prefs.putString("SCEP_WIFI_TRANSACTION_ID", id);
			prefs.putString("SCEP_WIFI_CERT", responseMsg.certificate);
			prefs.putString("SCEP_WIFI_PASSWORD", responseMsg.password);
		}
	}

	/**
	 * Fetches the SCEP configuration, saves it for later renewals, removes the old VPN key pair
	 * from the keychain, generates a new key pair to the configured size and type, and enrolls.
	 * Network and key-generation failures are logged, and leave the policy without a VPN
	 * certificate message.
	 */
	private void enrollVpnCertificate(PolicyMsg resp) throws CloneNotSupportedException {
		try {
			String json = post("/afw/spaces/%s/scep-configuration", "GET", null).value;
			CertificateScepResponseMsg config = JsonWrapper.fromJson(json, CertificateScepResponseMsg.class);
			if (config == null) {
				return;
			}
			// Parsed a second time so the saved copy can have its challenge blanked while the
			// in-memory config still carries it for enrollment. renewVpnCertificate reads this
			// pref back with JsonWrapper.fromJson.
			CertificateScepResponseMsg toSave = JsonWrapper.fromJson(json, CertificateScepResponseMsg.class);
			toSave.challenge = "";
			androidWrapper.getPrefs().putString("SCEP_VPN_CONFIG", toSave.toString());

			Log.d("Removing existing VPN cert from keychain - {}",
					String.valueOf(androidWrapper.removeKeyPairForAlias("PULSE_CERTIFICATE")));

			CertificateEnroller enroller = getProxy(CertificateEnroller.class, null);
			KeyPair keyPair = enroller.generateKeyPair(config.key_size, config.key_type);
			EnrollmentResult result = enroller.enroll(keyPair, config);
			handleVpnCertResponse(resp, keyPair, result);
		} catch (IOException e) {
			Log.e("Failed to retrieve scep config for vpn cert enrollment", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("Error while generating key pair", e);
		}
	}

	/**
	 * Same as enrollVpnCertificate, except that existing Wi-Fi configurations for the policy's
	 * SSID are removed instead of a keychain alias.
	 */
	private void enrollWifiCertificate(PolicyMsg resp) throws CloneNotSupportedException {
		try {
			String json = post("/afw/spaces/%s/scep-configuration", "GET", null).value;
			CertificateScepResponseMsg config = JsonWrapper.fromJson(json, CertificateScepResponseMsg.class);
			if (config == null) {
				return;
			}

			CertificateScepResponseMsg toSave = JsonWrapper.fromJson(json, CertificateScepResponseMsg.class);
			toSave.challenge = "";
			androidWrapper.getPrefs().putString("SCEP_WIFI_CONFIG", toSave.toString());

			if (resp.properties != null && !TextUtils.isEmpty(resp.properties.wifi_ssid)){
				androidWrapper.getWifiPolicy().removeExistingConfigurations(resp.properties.wifi_ssid);
			}
			CertificateEnroller enroller = getProxy(CertificateEnroller.class, null);
			KeyPair keyPair = enroller.generateKeyPair(config.key_size, config.key_type);
			EnrollmentResult result = enroller.enroll(keyPair, config);
			handleWifiCertResponse(resp, keyPair, result);
		} catch (IOException e) {
			Log.e("Failed to retrieve scep config for wifi cert enrollment", e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("Error while generating key pair", e);
		}
	}

	/**
	 * Rebuilds the stored certificate and key pair from PKCS#12, then polls a pending enrollment,
	 * renews near expiry, re-attaches the current certificate, or re-enrolls once it has expired.
	 * A missing certificate or config returns silently.
	 */
	private void renewWifiCertificate(PolicyMsg resp, boolean isPending) throws CloneNotSupportedException {
		Preferences preferences = androidWrapper.getPrefs();
		String base64cert = preferences.getString("SCEP_WIFI_CERT", null);
		String password = preferences.getString("SCEP_WIFI_PASSWORD", null);
		CertificateKeyPair certificateKeyPair = Pkcs12Utils.parsePkcs12(base64cert, "SCEP_CERTIFICATE_ALIAS", password);

		String jsonConfig = preferences.getString("SCEP_WIFI_CONFIG", null);
		CertificateScepResponseMsg config = JsonWrapper.fromJson(jsonConfig, CertificateScepResponseMsg.class);

		// Either value missing means nothing was enrolled, or the prefs were cleared; no request
		// is made and the policy gets no Wi-Fi certificate message.
		if (certificateKeyPair == null || config == null) {
			return;
		}

		X509Certificate expiredCertificate = certificateKeyPair.getCertificate();
		KeyPair keyPair = new KeyPair(expiredCertificate.getPublicKey(), certificateKeyPair.getPrivateKey());

		CertificateEnroller enroller = getProxy(CertificateEnroller.class, null);
		if (isPending) {
			String transactionId = androidWrapper.getPrefs().getString("SCEP_WIFI_TRANSACTION_ID", null);
			org.jscep.transaction.TransactionId pendingTransaction;
			if (transactionId != null) {
				// The transaction id is rebuilt from the bytes of the string saved by
				// handleWifiCertResponse. Without a saved id nothing happens.
				pendingTransaction = new org.jscep.transaction.TransactionId(transactionId.getBytes());
				EnrollmentResult result = enroller.poll(expiredCertificate, keyPair, pendingTransaction, config);
				handleWifiCertResponse(resp, keyPair, result);
			}
		} else {
			Date now = new Date();
			// A certificate still valid at exactly notAfter counts as not expired.
			if (now.getTime() <= expiredCertificate.getNotAfter().getTime()) {

				boolean isRenewalScheduled = Boolean.parseBoolean(preferences.
						getString("SCEP_WIFI_CERT_RENEW", String.valueOf(false)));
				// Renewal starts at 90% of the validity span. Example: notBefore day 0, notAfter
				// day 100 gives day 90. The SCEP_WIFI_CERT_RENEW flag can force it earlier.
				Date renewalDate = computeRenewalDate(expiredCertificate.getNotBefore(),
						expiredCertificate.getNotAfter(), 90);

				if (isRenewalScheduled || now.getTime() >= renewalDate.getTime()) {
					EnrollmentResult result = enroller.renew(expiredCertificate, keyPair, config);
					handleWifiCertResponse(resp, keyPair, result);
				} else {
					// Not due yet: the current certificate is repackaged as PKCS#12 under a new
					// random password and attached to the policy.
					CertificateResponseMsg responseMsg = createCertificateResponse(expiredCertificate, keyPair);
					if (responseMsg != null) {
						resp.wifi_cert_msg = responseMsg;
					}
				}
			} else {
				Log.w("WiFi certificate expired");
				// Marking it not installed first makes enrollWifiCertificate start from a clean
				// state.
				saveWifiCertificateState(new SavedScepCertificateMsg(BigInteger.valueOf(0), false));
				enrollWifiCertificate(resp);
			}
		}
	}

	public CodedValue postWithoutAuth(final String path, final String method, final String json) throws IOException {
		return request(path, AuthType.NoAuth, method, json, null);
	}

	/**
	 * Persists the registration and regenerates Hawk credentials. api_url, when present, overrides
	 * baseUrl in memory only; workspaceURL in prefs is not updated here.
	 */
	private void saveRegistration(RegisterRespMsg regMsg) {
		workspaceKey = regMsg.key;
		enterpriseType = regMsg.afw_enterprise_type;
		googleSenderId = regMsg.google_sender_id;
		Preferences prefs = androidWrapper.getPrefs();
		hawkSession.regenerateCredentials(regMsg.credentials, prefs);
		String acc = regMsg.acc;
		// An empty acc is stored as the literal "nonnull", so proto.acc never holds an empty value
		// after registration.
		if (TextUtils.isEmpty(acc)) {
			acc = "nonnull";
		}
		if (!TextUtils.isEmpty(regMsg.api_url)) {
			baseUrl = regMsg.api_url + "/api/v1";
		}
		// A missing enterprise type defaults to EnterpriseType.google before it is persisted.
		if (enterpriseType == null) {
			enterpriseType = RegisterRespMsg.EnterpriseType.google;
		}
		prefs.putString("workspaceId", regMsg.id);
		prefs.putString("workspaceKey", workspaceKey);
		prefs.putString("enterpriseType", enterpriseType.toString());
		prefs.putString("googleSenderId", googleSenderId);
		prefs.putString("proto.acc", acc);
	}

	/**
	 * Sent immediately, not queued. Failures are only logged and the client gets no callback.
	 */
	@Override
	public void sendLocation(LatLongInfo info) {
		try {
			post("/workspaces/spaces/%s/location", "PUT", JsonWrapper.toJson(info));
			Log.i("Location updated to server successfully");
		} catch (HttpStatusException e) {
			String reason = e.getErrorMessage();
			logger.error("sendRequestedGPSLocation:SendHttpException:  " + reason);
		} catch (Exception e) {
			logger.error("Error in updating location " + e.getMessage());
		}
	}

	/**
	 * Queued under its path, so sendCompliance calls share one queue key. Only failures reach the
	 * client: HTTP errors as ServerErr, everything else as NetworkErr.
	 */
	@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
	@Override
	public void sendCompliance(ComplianceInfoMsg msg) {
		Log.e("PUT compliance msg=" + msg);
		enqueueRequest("/workspaces/%s/compliance", "PUT", JsonWrapper.toJson(msg), new ResultCallback() {
			@Override
			public void onResult(String key, boolean success, Exception exc) {
				if (success)
					return;
				if (exc instanceof HttpStatusException) {
					HttpStatusException hse = (HttpStatusException) exc;
					Log.e("sendComplianceInfo failed", hse);
					String reason = hse.getErrorMessage();
					getClient().onError(new ErrorMsg(ErrorType.ServerErr, reason));
				} else if (exc instanceof IOException) {
					IOException ioe = (IOException) exc;
					Log.e("sendComplianceInfo failed", ioe);
					getClient().onError(new ErrorMsg(ErrorType.NetworkErr, ioe.getMessage()));
				} else {
					Log.e("sendComplianceInfo failed", exc);
					getClient().onError(new ErrorMsg(ErrorType.NetworkErr, exc == null ? null : exc.getMessage()));
				}
			}
		});
	}

	/**
	 * The server name from the policy settings is placed into the path. On success email and phone
	 * are overwritten, even with null fields from the response; on failure the settings are left
	 * as they were.
	 */
	public void fetchSupportInfo(PolicyMsg policyMsg) {
		try {
			String json = post("/domains/" + policyMsg.settings.server_name + "/support-contact", "GET", null).value;
			Log.d("create google-account: unexpectedly returned {}", json);
			SupportInfoMsg supportInfo = JsonWrapper.fromJson(json, SupportInfoMsg.class);
			if (supportInfo != null) {
				policyMsg.settings.support_email = supportInfo.email;
				policyMsg.settings.support_phone = supportInfo.phone;
			}
		} catch (Exception e) {
			Log.e("requestSupportInfo failed", e);
		}
	}

	/**
	 * VPN counterpart of saveWifiCertificateState, with the same split between SCEP state and the
	 * server-issued version.
	 */
	@Override
	public void saveVpnCertificateState(SavedCertificateMsg certStateMsg) {
		if (certStateMsg instanceof SavedScepCertificateMsg) {
			SavedScepCertificateMsg scepCertStateMsg = (SavedScepCertificateMsg) certStateMsg;
			vpnCertInstalled = scepCertStateMsg.isScepCertInstalled;
			vpnCertSerial = scepCertStateMsg.serialNumber;
			androidWrapper.getPrefs().putString("scepVpnCertInstalled", String.valueOf(vpnCertInstalled));
			androidWrapper.getPrefs().putString("scepVpnCertSn", vpnCertSerial.toString());
		} else {
			vpnCertVersion = certStateMsg.version;
			androidWrapper.getPrefs().putString("proto.vpn.cert.version", vpnCertVersion);
		}
	}

	/**
	 * Mirrors renewWifiCertificate using the SCEP_VPN_* prefs and handleVpnCertResponse, with the
	 * same 90% renewal point and the same re-enroll on expiry.
	 */
	private void renewVpnCertificate(PolicyMsg resp, boolean isPending) throws CloneNotSupportedException {
		Preferences preferences = androidWrapper.getPrefs();
		String base64cert = preferences.getString("SCEP_VPN_CERT", null);
		String password = preferences.getString("SCEP_VPN_PASSWORD", null);
		CertificateKeyPair certificateKeyPair = Pkcs12Utils.parsePkcs12(base64cert, "SCEP_CERTIFICATE_ALIAS", password);

		String jsonConfig = preferences.getString("SCEP_VPN_CONFIG", null);
		CertificateScepResponseMsg config = JsonWrapper.fromJson(jsonConfig, CertificateScepResponseMsg.class);

		if (certificateKeyPair == null || config == null) {
			return;
		}

		X509Certificate expiredCertificate = certificateKeyPair.getCertificate();
		KeyPair keyPair = new KeyPair(expiredCertificate.getPublicKey(), certificateKeyPair.getPrivateKey());

		CertificateEnroller enroller = getProxy(CertificateEnroller.class, null);
		if (isPending) {
			String transactionId = androidWrapper.getPrefs().getString("SCEP_VPN_TRANSACTION_ID", null);
			if (transactionId != null) {
				org.jscep.transaction.TransactionId pendingTransaction = new org.jscep.transaction.TransactionId(transactionId.getBytes());
				EnrollmentResult result = enroller.poll(expiredCertificate, keyPair, pendingTransaction, config);
				handleVpnCertResponse(resp, keyPair, result);
			}
		} else {
			Date now = new Date();
			if (now.getTime() <= expiredCertificate.getNotAfter().getTime()) {

				boolean isRenewalScheduled = Boolean.parseBoolean(preferences.
						getString("SCEP_VPN_CERT_RENEW", String.valueOf(false)));
				Date renewalDate = computeRenewalDate(expiredCertificate.getNotBefore(),
						expiredCertificate.getNotAfter(), 90);

				if (isRenewalScheduled || now.getTime() >= renewalDate.getTime()) {
					EnrollmentResult result = enroller.renew(expiredCertificate, keyPair, config);
					handleVpnCertResponse(resp, keyPair, result);
				} else {
					CertificateResponseMsg responseMsg = createCertificateResponse(expiredCertificate, keyPair);
					if (responseMsg != null) {
						resp.vpn_cert_msg = responseMsg;
					}
				}
			} else {
				Log.w("Vpn certificate expired");
				saveVpnCertificateState(new SavedScepCertificateMsg(BigInteger.valueOf(0), false));
				enrollVpnCertificate(resp);
			}
		}
	}

	/**
	 * Hawk-signed request. A 401 expires the credentials and resends exactly once; a second 401 or
	 * any other status propagates to the caller.
	 */
	@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
	@Override
	public CodedValue post(final String path, final String method, final String json) throws IOException {
		try {
			return request(path, AuthType.Hawk, method, json, null);
		} catch (HttpStatusException e) {
			if (e.getStatusCode() == 401) {
				expireCredentials();
				return request(path, AuthType.Hawk, method, json, null);
			}
			else
				throw e;
		}
	}

	/**
	 * bearerToken is used verbatim as the Authorization header value.
	 */
	public CodedValue sendBearerRequest(String path, String method, String json, String bearerToken) throws IOException {
		return  request(path, AuthType.BearerToken, method, json, bearerToken);
	}

	/**
	 * Core sender. It builds the URL from baseUrl and workspaceId, signs or authorizes it, writes
	 * a zip or JSON body, and maps the status: 304 gives null, non-2xx throws HttpStatusException
	 * with the error body, and 2xx gives the body and code. A wake lock covers the whole exchange,
	 * including the one recursive resend used for clock skew.
	 */
	public CodedValue sendRequest(String methodPath, AuthType authType, String httpMethod,
								  String json, String bearerToken, boolean timeSkewRetried,
									  List<Uri> fileList, String cookie) throws IOException {
		if (registrationState == RegistrationState.disabled) {
			logger.info("not sending message due to disabled - " + httpMethod);
			return null;
		}
		// The wake lock times out after 30 seconds on its own, and the outer finally releases it
		// whether the request succeeds or throws.
		IAndroidWrapper.Callback timeout = androidWrapper.acquireWakeLock(30000);
		try {
			// Lazy restore after a restart. Rebuilding the Hawk client here makes it use the
			// credentials loadWorkspaceParams just loaded.
			if (baseUrl == null) {
				loadWorkspaceParams();
				hawkSession.rebuildHawkClient();
			}

			URL url;
			if (methodPath.contentEquals("/clients/enroll") || methodPath.contentEquals("/certificates/ca/client-trusted") ) {
				url = new URL(methodPath.startsWith("http") ? "" : baseUrl.replace("/v1", "") + methodPath);
			} else {
				// Other paths get the workspaceId substituted for %s. Example:
				// "/afw/spaces/%s/policy" with id "w1" appends "/afw/spaces/w1/policy". A path
				// starting with "http" is used without any base.
				url = new URL((methodPath.startsWith("http") ? "" : baseUrl) +
						String.format(methodPath, androidWrapper.getPrefs().getString("workspaceId", null)));
			}
			Log.d("sendHttpRequest: url={}", PulseUtil.removeCRLF(url.toString()));

			rateLimiter.throttle();
			HttpURLConnection httpcon = null;

			try {
				httpcon = (HttpURLConnection) url.openConnection();

				httpcon.setRequestMethod(httpMethod);
				httpcon.setConnectTimeout(10000);
				httpcon.setReadTimeout(30000);
				httpcon.setRequestProperty("X-Log-ID", CorrelateLogger.getCorrelateLog());

				// BearerToken sets the header directly. Every other auth type except NoAuth is
				// Hawk-signed over the final URI and method, and only AuthType.Hawk may trigger
				// renewal first.
				if (authType == AuthType.BearerToken) {
					httpcon.setRequestProperty("Authorization", bearerToken);
				} else if (authType != AuthType.NoAuth) {
					// Renewal happens before signing, so the header below already uses the new
					// credentials.
					if (authType == AuthType.Hawk && !hawkSession.areCredentialsValid()) {
						renewCredentials();
						hawkSession.rebuildHawkClient();
					}
					String authHeader = hawkSession.sign(url.toURI(), httpMethod);
					if (authHeader == null)
						Log.e("auth required but hawkClient==null. expect HTTP auth error...");
					else
						httpcon.setRequestProperty("Authorization", authHeader);
				}
				// The cookie and the saved XSRF token always go together; the token is empty when
				// none has been saved yet.
				if (!TextUtils.isEmpty(cookie)) {
					httpcon.setRequestProperty("Cookie", cookie);
					String xsrfToken = androidWrapper.getPrefs().
							getString("XSRF-TOKEN", "");
					httpcon.setRequestProperty("X-XSRF-TOKEN", xsrfToken);
				}

				// A file list takes precedence over json: the files are streamed as a zip built by
				// LogSupport.archiveLogs, and json is then ignored.
				if (fileList != null) {
					httpcon.setRequestProperty("Content-Type", "application/zip");
					httpcon.setDoOutput(true);
					OutputStream outstream;
					outstream = httpcon.getOutputStream();
					String spaceid = androidWrapper.getPrefs().getString("workspaceId", null);
					long filesZipped = LogSupport.archiveLogs(outstream, spaceid, fileList, false);
					Log.d("streamMergedLogsZip return count " + filesZipped);
					outstream.close();
				} else if (json != null) {
					httpcon.setDoOutput(true);
					httpcon.setRequestProperty("Content-Type", "application/json");

					OutputStreamWriter wr = new OutputStreamWriter(httpcon.getOutputStream());
					wr.write(json);
					wr.close();
				}

				httpcon.connect();
				String logStr = "sendHttpRequest: " +
						httpcon.getRequestMethod() + httpcon.getURL().toString() + " -  " + httpcon.getResponseCode() + httpcon.getResponseMessage();
				Log.e(logStr);

				long serverTime = httpcon.getDate();
				int status = httpcon.getResponseCode();
				// Every response with a Date header updates the Hawk clock offset. A 403 is resent
				// once with timeSkewRetried=true, so a second 403 falls through to
				// HttpStatusException.
				if (serverTime != 0) {
					hawkSession.setTimeOffset(httpcon.getDate());
					if (status == 403 && !timeSkewRetried) {
						// resend after fixing hawkmsg timestamp with new offset
						Log.d("fixed time skew, retrying");
						return sendRequest(methodPath, authType, httpMethod, json, bearerToken, true, fileList, cookie);
					}
				}
				// The value after the first '=' of Set-Cookie, up to its ';', is saved as the XSRF
				// token. Later cookie-bearing requests echo it in X-XSRF-TOKEN.
				String csrfToken = httpcon.getHeaderField("Set-Cookie");
				if(csrfToken != null && csrfToken.contains("XSRF-TOKEN") ) {
					String csrfTokenValue = csrfToken.substring(csrfToken.indexOf("=") + 1).split(";")[0];
					androidWrapper.getPrefs().putString("XSRF-TOKEN", csrfTokenValue);
				}

				// 304 Not Modified yields null, which callers such as post pass straight back up.
				if (status == 304) {
					return null;
				} else if (status < 200 || status >= 300) {
					// consume all bytes so connection closes
					throw new HttpStatusException(httpcon.getURL(), status, httpcon.getResponseMessage(), readStream(httpcon.getErrorStream()));
				}
				String response = readStream(httpcon.getInputStream());
				return new CodedValue(response, status);
			} catch (IOException e) {
				// When the connection exists, the log includes the status, with CR and LF removed
				// from the message, and the exception is rethrown unchanged.
				Log.e("sendHttpRequest: failed status={}", httpcon == null
						? null : httpcon.getResponseCode() + " " + PulseUtil.removeCRLF(httpcon.getResponseMessage()), e);
				throw e;
			} catch (URISyntaxException e) {
				Log.e("sendHttpRequest: Error generating HAWK auth header request" + methodPath + "space " + androidWrapper.getPrefs().getString("workspaceId", null), e);
				throw new RuntimeException(e);
			} finally {
				if (httpcon != null)
					httpcon.disconnect();
			}
		} finally {
			timeout.release();
		}
	}

	/**
	 * Takes the first certificate from the SCEP cert store, records it as installed with its
	 * serial, stores the PKCS#12 and password for later renewal, clears the renewal flag,
	 * schedules the renewal alarm, attaches the certificate to the policy and ends the pending
	 * state.
	 */
	private void storeVpnCertificate(PolicyMsg resp, KeyPair keyPair, EnrollmentResult result) {
		try {
			X509Certificate certificate = (X509Certificate) result.response.getCertStore().
					getCertificates(null).iterator().next();

			CertificateResponseMsg responseMsg = createCertificateResponse(certificate, keyPair);
			if (responseMsg != null) {
				this.saveVpnCertificateState(new SavedScepCertificateMsg(responseMsg.serialNumber, true));
				Preferences prefs = androidWrapper.getPrefs();
				prefs.putString("SCEP_VPN_CERT", responseMsg.certificate);
				prefs.putString("SCEP_VPN_PASSWORD", responseMsg.password);

				// Reset the renewal flag and schedule the renewal alarm.
				prefs.putString("SCEP_VPN_CERT_RENEW", String.valueOf(false));
				// Measured from now, not from notBefore. Example: 100 days left schedules the
				// alarm 90 days from now.
				Date renewalDate = computeRenewalDate(new Date(), new Date(responseMsg.validTo), 90);
				androidWrapper.scheduleAlarm(3, renewalDate.getTime());

				resp.vpn_cert_msg = responseMsg;
				prefs.putString("SCEP_VPN_PENDING", String.valueOf(false));
				Log.d("Cert enrollment completed SN :" + certificate.getSerialNumber().toString(16)
						+ "Issuer:{}" + certificate.getIssuerDN());
			}
		} catch (CertStoreException e) {
			Log.e("Error while accessing the certificate", e);
		}
	}

	/**
	 * Wi-Fi counterpart of storeVpnCertificate, using the SCEP_WIFI_* keys and alarm id 4 instead
	 * of 3.
	 */
	private void storeWifiCertificate(PolicyMsg resp, KeyPair keyPair, EnrollmentResult result) {
		try {
			X509Certificate certificate = (X509Certificate) result.response.getCertStore().
					getCertificates(null).iterator().next();

			CertificateResponseMsg responseMsg = createCertificateResponse(certificate, keyPair);

			if (responseMsg != null) {
				this.saveWifiCertificateState(new SavedScepCertificateMsg(responseMsg.serialNumber, true));
				Preferences prefs = androidWrapper.getPrefs();
				prefs.putString("SCEP_WIFI_CERT", responseMsg.certificate);
				prefs.putString("SCEP_WIFI_PASSWORD", responseMsg.password);

				// Reset the renewal flag and schedule the renewal alarm.
				prefs.putString("SCEP_WIFI_CERT_RENEW", String.valueOf(false));
				Date renewalDate = computeRenewalDate(new Date(), new Date(responseMsg.validTo), 90);
				androidWrapper.scheduleAlarm(4, renewalDate.getTime());


				resp.wifi_cert_msg = responseMsg;
				prefs.putString("SCEP_WIFI_PENDING", String.valueOf(false));
				Log.d("Cert enrollment completed SN :" + certificate.getSerialNumber().toString(16)
						+ ", Issuer:" + certificate.getIssuerDN());
			}
		} catch (CertStoreException e) {
			Log.e("Error while accessing the certificate", e);
		}
	}


	/**
	 * Returns start plus percentage% of the span between start and end.
	 */
	private Date computeRenewalDate(Date start, Date end, int percentage) {
		// Divides before multiplying to keep the long from overflowing, at the cost of truncation.
		// Example: a span of 1,050 ms at 90 gives 10 × 90 = 900 ms, not 945.
		long millis = (end.getTime() - start.getTime()) / 100 * percentage;
		return new Date(start.getTime() + millis);
	}

	/**
	 * Packs the certificate and private key into base64 PKCS#12 under SCEP_CERTIFICATE_ALIAS, and
	 * records serial and validity in milliseconds. Returns null when packing fails.
	 */
	private CertificateResponseMsg createCertificateResponse(X509Certificate certificate, KeyPair keyPair) {
		CertificateResponseMsg responseMsg = null;
		try {
			// A new random password is generated on every call, so each package differs from
			// earlier ones, and the stored password must always be saved together with its
			// certificate.
			UUID uuid = UUID.randomUUID();
			String passwordStr = uuid.toString();
			String p12Base64 = Pkcs12Utils.toPkcs12Base64(certificate, keyPair.getPrivate(),
					"SCEP_CERTIFICATE_ALIAS", passwordStr);
			responseMsg = new CertificateResponseMsg();
			responseMsg.certificate = p12Base64;
			responseMsg.serialNumber = certificate.getSerialNumber();
			responseMsg.password = passwordStr;
			responseMsg.validFrom = certificate.getNotBefore().getTime();
			responseMsg.validTo = certificate.getNotAfter().getTime();
		} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException e) {
			Log.d("", "Error while creating PKCS#12 base64 encoded string", e);
		}

		return responseMsg;
	}

	// returns a delta message when the new state only adds items, otherwise the full new state
	static AppsStateMsg mergeAppsState(AppsStateMsg priorAppsState, AppsStateMsg newAppsState) {
		// With no prior state there is nothing to diff, so the full new state is sent. Set
		// operations rely on AppStateItem's equals and hashCode.
		if (priorAppsState == null || priorAppsState.app_states == null)
			return newAppsState;

		// convert arrays into Sets
		Set<AppStateItem> priorSet = new HashSet<>(CommonUtils.asList(priorAppsState.app_states));

		// After the removeAll calls below, intersectSet holds prior items missing from the new
		// state, and newSet holds new items that were not in the prior state.
		Set<AppStateItem> intersectSet = new HashSet<AppStateItem>(priorSet);
		Set<AppStateItem> newSet = new LinkedHashSet<AppStateItem>(CommonUtils.asList(newAppsState.app_states));

		// find difference, preserving order
		intersectSet.removeAll(newSet);
		// Example: prior {A,B}, new {A,B,C} leaves intersectSet empty and newSet {C}, giving a
		// delta of [C]. If new equals prior, newSet is empty and the full state is returned.
		newSet.removeAll(priorSet);

		AppsStateMsg merged = new AppsStateMsg();
		merged.delta = true;
		merged.workspace_state = newAppsState.workspace_state;

		// a single item replaced by another with the same package counts as an addition only
		if (newSet.size() == 1 && intersectSet.size() == 1) {
			AppStateItem newItem = newSet.iterator().next();
			Iterator<AppStateItem> it = intersectSet.iterator();
			AppStateItem oldItem = it.next();
			// Example: prior {A,B}, new {A,C}, where C has the same package_name as B. B is
			// dropped from intersectSet, so the result is a delta [C].
			if (newItem.package_name.equals(oldItem.package_name))
				it.remove();
		}

		// Any removed item, or no change at all, means a delta cannot express it, so the full new
		// state is returned with delta left unset.
		if (newSet.size() == 0 || intersectSet.size() != 0)
			return newAppsState;

		// prep a delta header - contiguous set order is already preserved
		merged.app_states = new AppStateItem[newSet.size()];
		newSet.toArray(merged.app_states);

		// return a delta header
		return merged;
	}

	/**
	 * Normalizes states, diffs against the last accepted state, and queues a POST of either a
	 * delta or the full state. On success the full normalized msg, not the delta, becomes the new
	 * baseline.
	 */
	@Override
	public void sendAppsState(final AppsStateMsg msg) {
		// An enabled workspace is reported as policy_current.
		if (msg.workspace_state == AppsStateMsg.WorkspaceState.enabled)
			msg.workspace_state = AppsStateMsg.WorkspaceState.policy_current;

		if (msg.app_states != null)
			for (AppStateItem item : msg.app_states) {
				// System-enabled apps are sent with no_action, and system_missing is reported as
				// plain missing.
				if (item.state == InstallState.system_enabled)
					item.action = ServerActionState.no_action;
				if (item.state == InstallState.system_missing)
					item.state = InstallState.missing;
			}

		AppsStateMsg newMsg = mergeAppsState(appsState, msg);

		Log.d("Delta applyPolicy: state=" + newMsg.workspace_state + ", needed app changes:");
		if (newMsg.app_states != null)
			for (AppStateItem st : newMsg.app_states)
				Log.d("Delta applyPolicy: - " + st);

		enqueueRequest("/afw/spaces/%s/state", "POST", JsonWrapper.toJson(newMsg), new ResultCallback() {
			@Override
			public void onResult(String key, boolean success, Exception exc) {
				if (success) {
					// Set only after the server accepted the message, so a failed send is diffed
					// against the previous baseline next time.
					appsState = msg;
					getClient().onSentAppsState();
				}
				else {
					Log.e("sendAppsState failed", exc);
					String reason = exc == null ? null : exc.getMessage();
					getClient().onError(new ErrorMsg(ErrorType.NetworkErr, reason));
				}
			}
		});
	}


	/**
	 * Queued Hawk-signed send with no retry policy.
	 */
	public void enqueueRequest(final String path, final String method, final String json, ResultCallback callback) {
		enqueueRequestWithRetry(path, method, json, callback, null);
	}

	/**
	 * The path doubles as the queue key, so sends to the same path share one key in
	 * PersistentSender. The task calls post, and its 401 resend runs inside each attempt.
	 */
	public void enqueueRequestWithRetry(final String path, final String method, final String json,
										ResultCallback callback, RetryPolicy retryPolicy) {
		taskQueue.persistentSend(path, new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				post(path, method, json);
				return null;
			}
		}, callback, retryPolicy);
	}

	/**
	 * Exposes the queue to other modules; taskName is the queue key and no retry policy is set.
	 */
	@Override
	public void runAsync(String taskName, Callable<Void> action, ResultCallback callback) {
		taskQueue.persistentSend(taskName, action, callback, null);
	}

	/**
	 * No auth; the cookie, when given, also adds the stored X-XSRF-TOKEN header. No body is sent.
	 */
	@Override
	public CodedValue get(String path, String method, String cookie) throws IOException {
		return sendRequest(path, AuthType.NoAuth, method, null, null, false, null, cookie);
	}

	/**
	 * Like post, but with a cookie: a 401 expires the credentials and resends once.
	 */
	@Override
	public CodedValue getWithToken(String path, String method, String json, String cookie)
			throws IOException {
		try {
			return sendRequest(path, AuthType.Hawk, method, json, null, false, null, cookie);
		} catch (HttpStatusException e) {
			if (e.getStatusCode() == 401) {
				expireCredentials();
				return sendRequest(path, AuthType.Hawk, method, json, null, false, null, cookie);
			}
			else
				throw e;
		}
	}

	/**
	 * Plain send: no cookie, no files, and the clock-skew resend still allowed.
	 */
	@Override
	public CodedValue request(String path, AuthType authType, String method, String json, String bearerToken) throws IOException {
		return sendRequest(path, authType, method, json, bearerToken, false, null, null);
	}

	/**
	 * HTTPS variant authenticated by the SDP profile's client certificate instead of an
	 * Authorization header. It also updates the Hawk clock offset and resends once on 403.
	 */
	@Override
	public CodedValue getWithRetry(String path, String method, String json, boolean timeSkewRetried) throws IOException {
		if (registrationState == RegistrationState.disabled) {
			logger.info("not sending message due to disabled - " + method);
			return null;
		}

		IAndroidWrapper.Callback timeout = androidWrapper.acquireWakeLock(30000);
		try {
			if (baseUrl == null) {
				loadWorkspaceParams();
			}
			// When a cert-auth base exists it replaces baseUrl in the field itself, so later
			// sendRequest calls use it as well.
			String certBaseUrl = PulseUtil.getBaseUrlForCertAuth();
			if (certBaseUrl != null) {
				baseUrl = certBaseUrl + "/api/v1";
				Log.d("sendHttpsRequest", "certUrl :" + baseUrl);
			} else {
				Log.d("sendHttpsRequest", "certUrl is NULL");
			}
			URL url;
			// These two paths drop "/v1" from the base and get no workspaceId substitution, as in
			// sendRequest.
			if (path.contentEquals("/certificates/self/certificates/time_to_renew") || path.contentEquals("/certificates/ca/client-trusted")) {
				url = new URL(path.startsWith("http") ? "" :
						baseUrl.replace("/v1", "") +
								path);
			} else {
				url = new URL((path.startsWith("http") ? "" : baseUrl) +
						String.format(path, androidWrapper.getPrefs().getString("workspaceId", null)));
			}
			Log.d("sendHttpsRequest: url={}", PulseUtil.removeCRLF(url.toString()));

			rateLimiter.throttle();
			HttpURLConnection httpcon = null;

			try {
				httpcon = (HttpsURLConnection) url.openConnection();
				httpcon.setRequestMethod(method);
				httpcon.setConnectTimeout(10000);
				httpcon.setReadTimeout(30000);
				httpcon.setRequestProperty("X-Log-ID", CorrelateLogger.getCorrelateLog());
				try {
					// Builds key managers from the SDP profile and sets the resulting socket
					// factory on the connection. Any failure is only logged, and the request then
					// goes out with the connection's default socket factory.
					VpnProfile prof = JunosApplication.getApplication().getSDPProfile();
					if (prof != null) {
						KeyManager[] sMgrs = SSLUtilities.getKeyManagers(prof);
						Log.d("sendHttpsRequest", "sMgrs length :" + sMgrs.length);
						MySSLSocketFactory sslSocketFactory = SSLUtilities.trustUserAllowedHttpsCertificates(sMgrs,
								(byte) 3);
						if (null != sslSocketFactory) {
							((HttpsURLConnection) httpcon).setSSLSocketFactory(sslSocketFactory);
						} else {
							Log.d("sendHttpsRequest", "sslSocketFactory is NULL");
						}
					} else {
						Log.d("sendHttpsRequest", "sdpProfile is NULL");
					}
				} catch (Exception e) {
					Log.d("sendHttpsRequest", "Exception" + e.getMessage());
				}
				if (json != null) {
					httpcon.setDoOutput(true);
					httpcon.setRequestProperty("Content-Type", "application/json");

					OutputStreamWriter wr = new OutputStreamWriter(httpcon.getOutputStream());
					wr.write(json);
					wr.close();
				}

				httpcon.connect();
				String logStr = "sendHttpsRequest: " +
						httpcon.getRequestMethod() + httpcon.getURL().toString() + " -  " +
						httpcon.getResponseCode() +
						httpcon.getResponseMessage();
				Log.e(logStr);

				// Same clock-skew handling as sendRequest: the offset is updated from the Date
				// header, and one 403 resend is allowed.
				long serverTime = httpcon.getDate();
				int status = httpcon.getResponseCode();
				if (serverTime != 0) {
					hawkSession.setTimeOffset(httpcon.getDate());
					if (status == 403 && !timeSkewRetried) {
						// resend after fixing hawkmsg timestamp with new offset
						Log.d("fixed time skew, retrying");
						return getWithRetry(path, method, json, true);
					}
				}

				if (status == 304) {
					return null;
				} else if (status < 200 || status >= 300) {
					// consume all bytes so connection closes
					throw new HttpStatusException(httpcon.getURL(), status, httpcon.getResponseMessage(), readStream(httpcon.getErrorStream()));
				}
				String response = readStream(httpcon.getInputStream());
				return new CodedValue(response, status);
			} catch (IOException e) {
				Log.e("sendHttpsRequest: failed status={}", httpcon != null ? (httpcon.getResponseCode() + " " + PulseUtil.removeCRLF(httpcon.getResponseMessage())) : null, e);
				throw e;
			} finally {
				if (httpcon != null)
					httpcon.disconnect();
			}
		} finally {
			timeout.release();
		}
	}

	/**
	 * Copies the saved device info into every public field of msg that is still null or
	 * numerically zero. Boolean fields are never copied, because a Boolean is not a Number and is
	 * never null.
	 */
	void fillMissingDeviceInfo(DeviceInfoMsg msg) {
		if (deviceInfo == null) {
			throw new IllegalStateException("saveDeviceInfo not called. no saved device info");
		}
		// Records the SDK version before an upgrade whenever the wrapper reports one, before the
		// message is completed.
		if (androidWrapper.isUpgradingFromPreviousSdk()) {
			androidWrapper.saveSdkVersionBeforeUpgrade();
		}
		// Collects device info again when no device id is stored yet and phone-state permission is
		// granted (0 is PERMISSION_GRANTED).
		if (TextUtils.isEmpty(deviceInfo.android_device_id) && androidx.core.content.ContextCompat.checkSelfPermission(JunosApplication.getContext(),
				"android.permission.READ_PHONE_STATE") == 0) {
			loadDeviceInfo(JunosApplication.getContext());
		}
		// copy every unset (null or zero) field from the saved device info
		for (Field field : DeviceInfoMsg.class.getFields()) {
			try {
				Object value = field.get(msg);
				// intValue() truncates, so a double field of 0.5 also counts as unset and is
				// overwritten.
				if (value == null || value instanceof Number && ((Number) value).intValue() == 0) {
					field.set(msg, field.get(deviceInfo));
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException("failed to set field: " + field.getName(), e);
			}
		}
	}

	/**
	 * Uploads the given files as a zip to the debug-data endpoint. Passing timeSkewRetried=true
	 * means a 403 is not resent. Failures are only logged.
	 */
	@Override
	public void sendFileUris(List<Uri> fileList) {
		Log.d("start sendlogs");
		try {
			sendRequest("/afw/spaces/%s/debug-data", AuthType.Hawk, "POST", null, null, true, fileList, null);
		} catch (IOException e) {
			Log.e("error sending logs to server", e);
		} catch (Exception e) {
			Log.e("error sending logs", e);
		}
	}

	/**
	 * Reads the whole stream as text with the platform default charset and closes it. A null
	 * stream, such as a missing error stream, yields null. Close failures are logged, not thrown.
	 */
	static String readStream(InputStream stream) throws IOException {
		if (stream == null) {
			return null;
		}
		Reader reader = null;
		try {
			StringWriter writer = new StringWriter();
			reader = new InputStreamReader(stream);
			char[] buffer = new char[1024];
			int read;
			// read() returns -1 at end of stream; since the buffer is never empty, the loop stops
			// there.
			while ((read = reader.read(buffer)) > 0) {
				writer.write(buffer, 0, read);
			}
			return writer.toString();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				stream.close();
			} catch (IOException e) {
				Log.e(e.getMessage());
			}
		}
	}

	/**
	 * Must run before sendDeviceInfo; fillMissingDeviceInfo throws without it.
	 */
	public void loadDeviceInfo(Context context) {
		deviceInfo = DeviceInfoCollector.collectDeviceInfo(androidWrapper, context);
	}

	/**
	 * HTTPS POST to the cert-auth base with a fixed JSON body. It returns null when no cert-auth
	 * base exists. Client-certificate setup errors are only logged.
	 */
	@Override
	public CodedValue uploadFiles(String methodPath, AuthType authType, String httpMethod, String json,
			String bearerToken, boolean timeSkewRetried, List<Uri> fileList, String cookie) throws IOException {
		if (registrationState == RegistrationState.disabled) {
			logger.info("not sending message due to disabled - " + httpMethod);
			return null;
		}
		IAndroidWrapper.Callback timeout = androidWrapper.acquireWakeLock(30000);
		try {
			if (baseUrl == null) {
				loadWorkspaceParams();
			}
			// Unlike getWithRetry, this does not fall back to baseUrl: without a cert-auth base
			// nothing is sent.
			String finalUrl = PulseUtil.getBaseUrlForCertAuth();
			if (finalUrl == null) {
				Log.d(" finalUrl is null");
				return null;
			}
			// The workspaceId is substituted into %s, as in sendRequest.
			URL url = new URL((methodPath.startsWith("http") ? "" : finalUrl) +
					String.format(methodPath, androidWrapper.getPrefs().getString("workspaceId", null)));
			Log.d("sendHttpRequest: url={}", PulseUtil.removeCRLF(url.toString()));

			rateLimiter.throttle();
			HttpsURLConnection httpcon = null;

			try {
				httpcon = (HttpsURLConnection) url.openConnection();
				httpcon.setRequestMethod(httpMethod);
				httpcon.setConnectTimeout(10000);
				httpcon.setReadTimeout(30000);
				httpcon.setRequestProperty("X-Log-ID", CorrelateLogger.getCorrelateLog());
				// Key managers are passed even when null, meaning no client certificate is
				// offered.
				try {
					VpnProfile prof = JunosApplication.getApplication().getSDPProfile();
					KeyManager[] sMgrs = null;
					if (prof != null) {
						sMgrs = SSLUtilities.getKeyManagers(prof);
					}
					SSLUtilities.trustUserAllowedHttpsCertificates(sMgrs, (byte)1, httpcon, true);

				} catch (Exception e) {
					Log.d("ProtoImpl", "Exception" + e.getMessage());
				}
				httpcon.setRequestProperty("Content-Type", "application/json");
				httpcon.setDoOutput(true);
				// the body is an object with a single empty-named null member
				JsonObject body = new JsonObject();
				body.add("", (JsonElement) null);

				try (OutputStream os = httpcon.getOutputStream()) {
					byte[] input = body.toString().getBytes("UTF-8");
					os.write( input );
				} catch (Exception e){
					e.printStackTrace();
				}

				httpcon.connect();
				String logStr = "sendHttpRequest: " +
						httpcon.getRequestMethod() + httpcon.getURL().toString() + " -  " +
						httpcon.getResponseCode() +
						httpcon.getResponseMessage();
				Log.e(logStr);
				int status = httpcon.getResponseCode();
				// The body is read only for success codes, so error codes reach the
				// HttpStatusException path below.
				String response = (status >= 200 && status < 300) ? readStream(httpcon.getInputStream()) : null;
				Log.d("Response ---> "+response);

				// Resends once on a 403 when the response has a Date header, but the Hawk offset
				// is not updated first.
				if (httpcon.getDate() != 0 && status == 403 && !timeSkewRetried) {
					Log.d("fixed time skew, retrying");
					return uploadFiles(methodPath, authType, httpMethod, json, bearerToken, true, fileList, cookie);
				}

				if (status == 304) {
					return null;
				} else if (status < 200 || status >= 300) {
					// consume all bytes so connection closes
					throw new HttpStatusException(httpcon.getURL(), status, httpcon.getResponseMessage(), readStream(httpcon.getErrorStream()));
				}
				return new CodedValue(response, status);
			} catch (IOException e) {
				Log.e("sendHttpRequest: failed status={}", httpcon != null ? (httpcon.getResponseCode() + " " + PulseUtil.removeCRLF(httpcon.getResponseMessage())) : null, e);
				throw e;
			} finally {
				if (httpcon != null)
					httpcon.disconnect();
				timeout.release();
			}
		} finally {
			timeout.release();
		}
	}

	/**
	 * Streams the zipped files to an absolute URL, with the x-ms-blob-type BlockBlob header, over
	 * HTTPS with optional client-certificate setup. No auth header is set.
	 */
	@Override
	public CodedValue uploadFileList(String path, AuthType authType, String method, ArrayList<Uri> fileList, String cookie, boolean timeSkewRetried) throws IOException {
		if (registrationState == RegistrationState.disabled) {
			logger.info("not sending message due to disabled - " + method);
			return null;
		}
		URL url;
		// Parsed before the wake lock is taken, so a malformed path throws before any lock or
		// connection exists.
		url = new URL(path);
		IAndroidWrapper.Callback timeout = androidWrapper.acquireWakeLock(30000);
		try {
			if (baseUrl == null) {
				loadWorkspaceParams();
			}
			Log.d("sendHttpRequest: url={}", PulseUtil.removeCRLF(path));

			rateLimiter.throttle();
			HttpsURLConnection httpcon = null;
			int status;

			try {
				httpcon = (HttpsURLConnection)url.openConnection();
				httpcon.setRequestMethod(method);
				httpcon.setConnectTimeout(10000);
				httpcon.setReadTimeout(30000);
				try {
					VpnProfile prof = JunosApplication.getApplication().getSDPProfile();
					KeyManager[] sMgrs = null;
					if (prof != null) {
						sMgrs = SSLUtilities.getKeyManagers(prof);
					}
					SSLUtilities.trustUserAllowedHttpsCertificates(sMgrs, (byte)1, httpcon, true);

				}catch (Exception e) {
					Log.d("ProtoImpl","Exception" + e.getMessage());
				}

				httpcon.setRequestProperty("x-ms-blob-type","BlockBlob");
				httpcon.setRequestProperty("Content-Type", "application/zip");
				httpcon.setDoOutput(true);
				OutputStream outstream;
				outstream = httpcon.getOutputStream();
				String spaceid = androidWrapper.getPrefs().getString("workspaceId", null);
				// The workspaceId is passed to LogSupport.archiveLogs along with the files; the
				// zip goes straight into the request body.
				long filesZipped = LogSupport.archiveLogs(outstream, spaceid, fileList, false);
				Log.d("streamMergedLogsZip return count "+filesZipped);
				outstream.close();

				httpcon.connect();
				String logStr = "sendHttpRequest: " +
						httpcon.getRequestMethod() + httpcon.getURL().toString() + " -  " +
						httpcon.getResponseCode() +
						httpcon.getResponseMessage();
				Log.e(logStr);

				long serverTime = httpcon.getDate();
				status = httpcon.getResponseCode();
				// Resends once on a 403 when the response has a Date header, without touching the
				// Hawk offset.
				if (serverTime != 0) {
					if (status == 403 && !timeSkewRetried) {
						Log.d("fixed time skew, retrying");
						return uploadFileList(path, authType, method, fileList, cookie, true);
					}
				}

				if (status == 304) {
					return null;
				} else if (status < 200 || status >= 300) {
					// consume all bytes so connection closes
					throw new HttpStatusException(httpcon.getURL(), status, httpcon.getResponseMessage(), readStream(httpcon.getErrorStream()));
				}
				String response = readStream(httpcon.getInputStream());
				return new CodedValue(response, status);
			} catch (IOException e) {
				Log.e("sendHttpRequest: failed status={}", httpcon != null ? (httpcon.getResponseCode() + " " + PulseUtil.removeCRLF(httpcon.getResponseMessage())) : null, e);
				throw e;
			} finally {
				if (httpcon != null)
					httpcon.disconnect();
				timeout.release();
			}
		} finally {
			timeout.release();
		}
	}

	/**
	 * HTTPS POST of a compliance status to the cert-auth base. skipAuth=true sends
	 * {"status":"completed"}, otherwise {"status":"failed"}. It returns null when no cert-auth
	 * base exists or the state is disabled.
	 */
	@Override
	public CodedValue requestWithOptions(String methodPath, AuthType authType,
			String httpMethod, boolean timeSkewRetried, boolean skipAuth) throws IOException {
		if (registrationState == RegistrationState.disabled) {
			logger.info("not sending message due to disabled - " + httpMethod);
			return null;
		}
		IAndroidWrapper.Callback timeout = androidWrapper.acquireWakeLock(30000);
		try {
			if (baseUrl == null) {
				loadWorkspaceParams();
			}
			String finalUrl = PulseUtil.getBaseUrlForCertAuth();
			if (finalUrl == null) {
				Log.d(" finalUrl is null");
				return null;
			}
			// For a relative path, the URL is the cert-auth base followed by the path with
			// workspaceId substituted for %s.
			URL url = new URL(methodPath.startsWith("http") ? "" : finalUrl +
					String.format(methodPath, androidWrapper.getPrefs().getString("workspaceId", null)));
			Log.d("sendHttpRequest: url={}", PulseUtil.removeCRLF(url.toString()));

			rateLimiter.throttle();
			HttpURLConnection httpcon = null;

			try {
				httpcon = (HttpsURLConnection) url.openConnection();
				httpcon.setRequestMethod(httpMethod);
				httpcon.setConnectTimeout(10000);
				httpcon.setReadTimeout(30000);
				httpcon.setRequestProperty("X-Log-ID", CorrelateLogger.getCorrelateLog());
				try {
					VpnProfile prof = JunosApplication.getApplication().getSDPProfile();
					KeyManager[] sMgrs = null;
					if (prof != null) {
						sMgrs = SSLUtilities.getKeyManagers(prof);
					}
					SSLUtilities.trustUserAllowedHttpsCertificates(sMgrs, (byte)1, (HttpsURLConnection) httpcon, true);

				} catch (Exception e) {
					Log.d("ProtoImpl", "Exception" + e.getMessage());
				}
				httpcon.setRequestProperty("Content-Type", "application/json");
				httpcon.setDoOutput(true);
				JsonPrimitive status;
				if (skipAuth){
					status = new JsonPrimitive("completed");
				}
				else{
					status = new JsonPrimitive("failed");
				}
				JsonObject compliance = new JsonObject();
				compliance.add("status", status);

				try (OutputStream os = httpcon.getOutputStream()) {
					byte[] input = compliance.toString().getBytes("UTF-8");
					os.write( input );
				} catch (Exception e){
					e.printStackTrace();
				}


				httpcon.connect();
				String logStr = "sendHttpRequest: " +
						httpcon.getRequestMethod() + httpcon.getURL().toString() + " -  " +
						httpcon.getResponseCode() +
						httpcon.getResponseMessage();
				Log.e(logStr);
				int responseCode = httpcon.getResponseCode();
				String response = (responseCode >= 200 && responseCode < 300) ? readStream(httpcon.getInputStream()) : null;
				Log.d("Response ---> "+response);

				// Resends once on 403 when the response has a Date header, keeping the same
				// skipAuth so the body stays the same.
				if (httpcon.getDate() != 0 && responseCode == 403 && !timeSkewRetried) {
					Log.d("fixed time skew, retrying");
					return requestWithOptions(methodPath, authType, httpMethod, true, skipAuth);
				}

				if (responseCode == 304) {
					return null;
				} else if (responseCode < 200 || responseCode >= 300) {
					// consume all bytes so connection closes
					throw new HttpStatusException(httpcon.getURL(), responseCode, httpcon.getResponseMessage(), readStream(httpcon.getErrorStream()));
				}
				return new CodedValue(response, responseCode);
			} catch (IOException e) {
				Log.e("sendHttpRequest: failed status={}", httpcon != null ? (httpcon.getResponseCode() + " " + PulseUtil.removeCRLF(httpcon.getResponseMessage())) : null, e);
				throw e;
			} finally {
				if (httpcon != null)
					httpcon.disconnect();
				timeout.release();
			}
		} finally {
			timeout.release();
		}
	}
}
