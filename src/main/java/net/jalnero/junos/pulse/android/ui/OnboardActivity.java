/*
 * Runs device onboarding. On create it checks the API level and then either asks to disconnect an
 * existing VPN session or starts a dedicated onboarding Session that syncs with the server, using
 * the HOST, COOKIE and USER_NAME intent extras. A progress dialog stays up during the sync.
 * sessionSyncCompleted turns the result code into an onboarding status and, on success, hands off
 * to an OnboardProvisioner, which then receives the dialog-button and activity results forwarded
 * from here. The onboarding status in SettingsStore acts as shared state: each step writes it,
 * onResume reads it to close the activity once provisioning is done or has failed, and
 * sessionLogoutCompleted reads it to resume after a VPN disconnect.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.jalnero.junos.pulse.android.provisioning.OnboardProvisioner;
import net.jalnero.junos.pulse.android.provisioning.SettingsStore;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.util.AlertDialogUtil;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.analytics.AnalyticsTracker;
import net.obralix.obralix.R;

public class OnboardActivity extends BaseActivity implements
		OnboardDialog.OnboardDialogListener, Session.Listener {

	private final String TAG = OnboardActivity.class.getName();
	/**
	 * Assigned only in parseBYODProfile, and cleared when the start-cancel or finish dialogs close
	 * the activity.
	 */
	private OnboardProvisioner mProvisioningManager = null;

	/**
	 * Extras of the launching intent, stored in onCreate and read by startOnboarding.
	 */
	Bundle mIntentBundle = null;

	/** Progress dialog shown while syncing with the server. */
	private ProgressDialog mProgressDialog;

	/**
	 * A session used only for the onboarding sync, separate from the application's VPN session;
	 * finishOnboarding detaches it and clears it.
	 */
	private Session mOnboardSession = null;

	/**
	 * Used to get a reference to the application object cast to a real
	 * {@link JunosApplication} type instead of the standard {@link Application}
	 * type.
	 * 
	 * @return A reference to the application object cast to a real
	 *         {@link JunosApplication} type.
	 */
	private JunosApplication getApplicationReference() {
		return (JunosApplication) getApplicationContext();
	}

	/**
	 * Asks the user to disconnect the currently established VPN session
	 */
	private void disconnectVPNSession() {
		new OnboardDialogDisconnectVPN().show(getFragmentManager(), "OnboardDisconnectVPN");
	}

	/**
	 * Request codes are checked in a fixed order: disconnect-VPN, error, start-cancel, then
	 * finish; any other code and button pair, such as START with the positive button, falls
	 * through to the provisioner.
	 */
	@Override
	public void onDialogButtonClick(int requestCode, int buttonId) {

		/** Disconnect VPN dialog */
		if (requestCode == EnterpriseUtil.REQUEST_CODE_ONBOARD_DISCONNECT_VPN) {
			if (buttonId == OnboardDialog.ONBOARD_DIALOG_CODE_POSITIVE) {

				// On confirm, this activity registers as a listener on the application's VPN
				// session so that sessionLogoutCompleted can restart onboarding once the logout
				// finishes. The AFTER_VPN_DISCONNECT status marks this logout as one started for
				// onboarding.
				Session session = getApplicationReference().getSession();

				if (session != null) {
					session.addCallback(OnboardActivity.this);
					Log.d(TAG, "stopVpn called");
					getApplicationReference().stopVpn();
					session.startLogout();
					SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_AFTER_VPN_DISCONNECT);
				}
			} else {
				/** Exit the activity */
				finish();
			}
			return;
		}

		/** Error dialog dismissed */
		if (requestCode == EnterpriseUtil.REQUEST_CODE_ONBOARD_ERROR) {
			// The error dialog shown by showError reports its dismissal under this request code.
			finish();
			return;
		}

		/** Callback for exiting with cancel confirm dialog */
		if (requestCode == EnterpriseUtil.REQUEST_CODE_ONBOARD_START && buttonId == OnboardDialog.ONBOARD_DIALOG_CODE_NEGATIVE) {
			mProvisioningManager = null;
			finish();
			return;
		}

		/** Exit without save confirm */
		if (requestCode == EnterpriseUtil.REQUEST_CODE_ONBOARD_FINISH && (buttonId == OnboardDialog.ONBOARD_DIALOG_CODE_POSITIVE
				|| buttonId == OnboardDialog.ONBOARD_DIALOG_CODE_NEGATIVE)) {
			mProvisioningManager = null;
			finish();
			return;
		}

		mProvisioningManager.onActivityResult(requestCode, buttonId);
	}

	private void showError(String errorMessage) {
		Log.d(TAG, "Provision failed.");
		// Sets status 4, the value onResume treats as failed; callers in sessionSyncCompleted
		// also set 4 just before calling this.
		SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
		OnboardDialogError fragment = new OnboardDialogError();
		fragment.setErrorString(errorMessage);
		fragment.show(getFragmentManager(), "OnboardErrorFailed");
	}
	/**
	 * Detaches from the onboarding session so no further callbacks arrive, drops the reference,
	 * and clears the onboarding-session certificate held by SSLUtilities; both the end of a sync
	 * and the progress-dialog Cancel button call it.
	 */
	private void finishOnboarding(){
		Log.d(TAG,"finishOnboarding");
		if (mOnboardSession != null) {
			mOnboardSession.removeCallback(this);
			mOnboardSession = null;
		}
		SSLUtilities.clearOnboardingSessionCert();
	}
	/**
	 * Dismisses the progress dialog and tears down the onboarding session before looking at the
	 * result, so every branch below runs with no live onboarding session. Only kErrorSuccess goes
	 * on to provisioning. Every other code sets FAILED and shows an error dialog, except
	 * kErrorInvalidCert, which shows the untrusted-certificate alert.
	 */
	@Override
	public void sessionSyncCompleted(Session session, int onboardErrorId) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			Log.d(TAG,"sessionSyncCompleted, mProgressDialog != null");
			mProgressDialog.dismiss();
		} else {
			Log.d(TAG,"sessionSyncCompleted, mProgressDialog is null");
		}
		finishOnboarding();
		Log.d(TAG, "sessionSyncCompleted: errorCode=" + onboardErrorId);

		switch (onboardErrorId) {
		case Session.kErrorSuccess: {
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_IN_PROGRESS);
			parseBYODProfile();
		}
			break;

		case Session.kErrorNeedsLogin: {
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
			showError(getString(R.string.lost_session));
		}
			break;
		case Session.kErrorOnboardingFailed: {
			Log.d(TAG, "Failed to onboard");
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
			// The server's HTML error text is parsed only for the log; the user sees a generic
			// message.
			Spanned result = Html.fromHtml(session.getErrorString());
			Log.d(TAG, result.toString());
			showError(getString(R.string.enterprise_onboard_error_failed));
		}
			break;
		case Session.kErrorInvalidCert: {
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
			/* Show the untrusted certificate alert */
			AlertDialogUtil.viewInvalidCertAlertDialogWithURLConn(new SslCertificate(SSLUtilities.getUntrustedCert()),this);
		}
			break;
		case Session.kErrorSessionTimedOut:
			Log.d(TAG, "Session timed out");
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
			showError(getString(R.string.lost_session));
			break;
		case Session.kErrorServiceUnavailable:
			Log.d(TAG, "Service unavailable");
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
			showError(getString(R.string.enterprise_onboard_error_failed_service_unavailable));
			break;
		default:
			Log.d(TAG, "Failed to download session parameters");
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED); 
			showError(getString(R.string.enterprise_onboard_error_failed_connection));
			break;
		}
	}

	/**
	 * Joins the pieces in this order: suffix, jp-compat part with spaces on both sides, the system
	 * http.agent property, then the versioned tail. For example, with version "1.0" the tail reads
	 * first-suffix + "(Version-1.0)" + last-suffix + " ".
	 */
	private String getUserAgent() {

		String userAgentLast = String.format("%s(Version-%s)%s ",getString(R.string.user_agent_suffix_first),
				getApplicationReference().getVersionName(),
				getString(R.string.user_agent_suffix_last));
		String userAgentJPCompat = " " + getString(R.string.user_agent_jp_compat) + " ";
		String userAgentSuffix = getString(R.string.user_agent_suffix)
				+ userAgentJPCompat
				+ System.getProperty("http.agent")
				+ userAgentLast;

		Log.d(TAG, "UA=" + userAgentSuffix);

		return userAgentSuffix;
	}

	/**
	 * Hands the synced onboarding profile to the provisioning manager.
	 */
	private void parseBYODProfile() {

		// The provisioner gets this activity wrapped in an ActivityContext; results from what it
		// starts come back here and are forwarded through onDialogButtonClick and
		// onActivityResult.
		mProvisioningManager = new OnboardProvisioner(new OnboardProvisioner.ActivityContext(
				OnboardActivity.this));
		mProvisioningManager.startOnboarding();

	}

	/**
	 * Needs mIntentBundle, which onCreate sets before it can call this.
	 */
	private void startOnboarding() {
		String userName = mIntentBundle
				.getString("USER_NAME");
		String cookie = mIntentBundle.getString("COOKIE");
		String url = mIntentBundle.getString("HOST");
		startSession(url, cookie, userName);
	}

	/** Triggers the download of the session */
	private void startSession(String host, String  cookieString,String userName) {
		Log.d(TAG, "creating session");
		mOnboardSession = new Session(host, getUserAgent(), (byte) 2);

		mOnboardSession.setonboardusernname(userName);
		mOnboardSession.setCookieString(cookieString);
		// The callback is registered before the sync starts, so the completion reaches
		// sessionSyncCompleted.
		mOnboardSession.addCallback(this);
		
		// mProgressDialog must already exist; onCreate creates it before any call that leads here.
		showProgressDialogWithCancel(getString(R.string.data_process));
		Log.d(TAG, "startSyncWithServer");
		mOnboardSession.startSyncWithServer();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		/** Forward result */
		mProvisioningManager.onActivityResult(requestCode, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onboard_conn);
		/**
		 * Onboarding is not supported below API level 14.
		 * */
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Below API 14 only a version alert appears; closing it finishes the activity, and no
			// session is created.
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_NOT_SUPPORTED);
			AlertDialog.Builder errorAlert = new AlertDialog.Builder(this);
			errorAlert.setTitle(R.string.enterprise_onboarding_dialog_title);
			errorAlert.setMessage(R.string.enterprise_onboard_error_android_version);
			errorAlert.setPositiveButton(R.string.ok,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int buttonId) {
					finish();
				}
			});
			errorAlert.show();
			return;
		}
		// The status is set to SIGN_IN before either branch, replacing any status left from an
		// earlier run.
		SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_SIGN_IN);
		mIntentBundle = getIntent().getExtras();
		mProgressDialog = new ProgressDialog(OnboardActivity.this,
				ProgressDialog.THEME_DEVICE_DEFAULT_DARK);
		/** Disconnect the VPN session, if one is already established */
		if (getApplicationReference().getSession() != null) {
			disconnectVPNSession();
			// Returns before the analytics call, so the screen is logged only when onboarding
			// starts directly.
			return;
		} else {
			startOnboarding();
		}
		if (AnalyticsTracker.getInstance() != null)
			AnalyticsTracker.getInstance().logActivityScreen(
				OnboardActivity.this,
				"Enterprise Onboard");
	}

	private void showProgressDialogWithCancel(String message) {
		// Neither the back key nor an outside touch closes the dialog; only its Cancel button
		// aborts, and that marks the status FAILED, tears down the session and closes the
		// activity.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setTitle(getString(R.string.enterprise_onboarding_dialog_title));
		mProgressDialog.setMessage(message);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mProgressDialog.hide();
						SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_FAILED);
						finishOnboarding();
						finish();
					}
				});
		mProgressDialog.show();
	}
	@Override
	public void sessionLogoutCompleted(Session session, int pulseReturnCode) {
		// Acts only on a logout started by the disconnect dialog: it detaches from the application
		// session, resets the status to SIGN_IN and starts the onboarding sync; other logouts are
		// ignored.
		if (SettingsStore.getOnBoardingStatus() == EnterpriseUtil.STATUS_PROVISION_AFTER_VPN_DISCONNECT) {
			Session onBoardSession = getApplicationReference().getSession();
			if (onBoardSession != null) {
				onBoardSession.removeCallback(this);
			}
			SettingsStore.setOnBoardingStatus(EnterpriseUtil.STATUS_PROVISION_SIGN_IN);
			startOnboarding();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The status is read again on each resume, so returning here after provisioning has
		// finished or failed closes the activity.
		if (SettingsStore.getOnBoardingStatus() == EnterpriseUtil.STATUS_PROVISION_DONE) {
			Log.d(TAG,"Provision done.");
			finish();
		}
		if (SettingsStore.getOnBoardingStatus() == EnterpriseUtil.STATUS_PROVISION_FAILED) {
			Log.d(TAG,"Provision failed.");
			finish();
		}
		Log.d(TAG,"Provision status = "+ SettingsStore.getOnBoardingStatus());
	}

	/**
	 * super is not called, so the framework's default saving of view state is skipped.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}
}
