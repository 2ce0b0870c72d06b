/*
 * Drives onboarding as a chain of steps: global certificates, local certificates, VPN profiles,
 * then Wi-Fi networks, each started by the previous step's success callback. The constructor
 * parses the stored profile XML and builds one provisioner per step. startOnboarding shows a start
 * dialog, and that dialog's activity result begins the global certificate step. A failed step, or
 * success of the Wi-Fi step, shows a finish dialog whose result triggers retry, which re-reads the
 * profile and starts over. hasError and attemptCount are shared between the callback threads and
 * the UI runnables, and they set the finish dialog's mode.
 */
package net.jalnero.junos.pulse.android.provisioning;

import android.app.Activity;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.certificatestore.CertificateStore;
import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.jalnero.junos.pulse.android.ui.OnboardFinishDialog;
import net.jalnero.junos.pulse.android.ui.OnboardStartDialog;
import net.jalnero.junos.pulse.android.util.Log;

public class OnboardProvisioner implements ProvisionCallback
{
	private final String tag = OnboardProvisioner.class.getName();
	
	/** flag to track any failures. */
	private boolean hasError = false;
	
	/** number of times onboarding was attempted. */
	private int attemptCount = 0;
	
	private ActivityContext activityContext = null;
	private CertProvisioner certProvisioner = null;
	private VpnProfileProvisioner vpnProvisioner = null;
	private WifiProvisioner wifiProvisioner = null;
	
	/**
	 * Cached provisioners; when set, they are used instead of
	 * creating new ones.
	 */
	private static CertProvisioner certProvisionerCache = null;
	private static VpnProfileProvisioner vpnProvisionerCache = null;
	private static WifiProvisioner wifiProvisionerCache = null;


	public OnboardProvisioner(ActivityContext context) 
	{
		activityContext = context;
		initProvisioners();
	}
	
	/**
	 * Wraps the activity so provisioners and dialogs can use it, and so callbacks from worker
	 * threads can post work to the UI thread.
	 */
	public static class ActivityContext
	{
		private android.app.Activity activity = null;
		public ActivityContext(android.app.Activity activity)
		{
			this.activity = activity;
		}
		
		Activity getActivity()
		{
			return activity;
		}
		
		public void postToUiThread(Runnable run)
		{
			activity.runOnUiThread(run);
		}
	}
	

	/**
	 * Returns 0 when no error is recorded, 1 for an error within the first two attempts, and 2
	 * from the third attempt on; for example, a failure with attemptCount 3 gives 2.
	 */
	private int getFinishState()
	{
		int finishState = 0;
		if (hasError)
		{
			finishState = attemptCount < 3 ?  1 : 2;
		}
		return finishState;
	}
	
	/**
	 * Re-reads the stored XML on every call, so a retry picks up a profile stored since the last
	 * attempt; when the XML is empty on a retry, the fields keep the provisioners from the
	 * previous attempt.
	 */
	private void initProvisioners()
	{
		String profileXml = SettingsStore.getByodProfileXml();
		// When the stored profile is empty, the provisioner fields stay null, and onboarding is
		// not started.
		if (TextUtils.isEmpty(profileXml))
		{
			Log.d(tag, "Profile XML is empty.");
			return;
		}		
		OnboardProfileParser parser = new OnboardProfileParser(profileXml);
		
		certProvisioner = createCertProvisioner(parser);
		vpnProvisioner = createVpnProvisioner(parser);
		wifiProvisioner = createWifiProvisioner(parser);
	}
	
	/**
	 * Rebuilds the provisioners, clears the previous run's error flag and shows the start dialog
	 * again, which counts one more attempt.
	 */
	private void retry()
	{
		initProvisioners();
		hasError = false;
		startOnboarding();
	}
	
	/**
	 * Synchronized because the VPN and Wi-Fi steps report from their own background threads. A
	 * failure at any step stops the chain and shows the finish dialog; a success starts the next
	 * step, and success of the Wi-Fi step ends the run. Types not listed are ignored.
	 */
	@Override
	public synchronized void onProvisionResult(int type, int result) 
	{
		Log.d(tag, "Provosioning complete.  type = " + type + ", result = " + result);
		if (result != EnterpriseUtil.PROVISION_RESULT_SUCCESS)
		{
			hasError = true;
			showFinishDialog();
			return;
		}
		
		switch (type)
		{
			case EnterpriseUtil.PROVISION_TYPE_CERT_GLOBAL:	// start local certificates
				SettingsStore.copyToClipboard(activityContext.getActivity(), "");
				certProvisioner.provisionLocal();
				break;
			case EnterpriseUtil.PROVISION_TYPE_CERT_LOCAL:	// start vpn profiles
				vpnProvisioner.provisionAsync();
				break;
			case EnterpriseUtil.PROVISION_TYPE_VPN:	// start wifi profiles
				wifiProvisioner.provisionAsync();
				break;
			case EnterpriseUtil.PROVISION_TYPE_WIFI: // all steps completed
				hasError = false;
				showFinishDialog();
				break;
		}
	}	
	
	/**
	 * Routes activity results by request code. The start dialog begins the global certificate
	 * step. The finish dialog triggers a retry whatever resultCode is. A certificate install
	 * result is passed on as a success flag.
	 */
	public void onActivityResult(int requestCode, int resultCode)
	{
		Log.d(tag, "Provosioning activity result. code = " + requestCode + ", result = " + resultCode);
		
		switch (requestCode)
		{
			case EnterpriseUtil.REQUEST_CODE_ONBOARD_START:
				certProvisioner.provisionGlobal();
				break;
			case EnterpriseUtil.REQUEST_CODE_ONBOARD_FINISH:
				retry();
				break;
			case CertificateStore.REQUEST_CODE_INSTALL_CERT:
				certProvisioner.onInstallResult(resultCode == Activity.RESULT_OK);
				break;
		}
	}
	
	private CertProvisioner createCertProvisioner(final OnboardProfileParser parser)
	{
		CertProvisioner instance = certProvisionerCache;
		if (null != instance)
		{
			return instance;
		}
		
		return new CertProvisioner(activityContext.getActivity(), 
				parser.getGlobalCertificates(), parser.getLocalCertificates(), this);		
	}
	
	private VpnProfileProvisioner createVpnProvisioner(OnboardProfileParser parser)
	{
		VpnProfileProvisioner instance = vpnProvisionerCache;
		if (null != instance)
		{
			return instance;
		}
		
		return new VpnProfileProvisioner(activityContext.getActivity(), parser.getVpnProfiles(), this);
	}
	
	private WifiProvisioner createWifiProvisioner(OnboardProfileParser parser)
	{
		WifiProvisioner instance = wifiProvisionerCache;
		if (null != instance)
		{
			return instance;
		}
		
		return new WifiProvisioner(parser.getWifiMatcher(), parser.getCredentials(), this);
	}
	
	/**
	 * Returns without counting an attempt when the profile was empty; only certProvisioner is
	 * checked because initProvisioners assigns all three provisioners together.
	 */
	public void startOnboarding() 
	{
		if (null == certProvisioner)
		{
			Log.d(tag, "No provisioners; onboarding not started.");
			return;
		}
		
		attemptCount++;
		
		activityContext.postToUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				OnboardStartDialog dialog = new OnboardStartDialog();
				dialog.setCertCount(certProvisioner.getCount());
				dialog.show(activityContext.getActivity().getFragmentManager(), "OnboardStart");
			}
		});
	}
	
	/**
	 * getFinishState runs inside the runnable, so it reads hasError and attemptCount when the UI
	 * thread executes it, not when the dialog was requested.
	 */
	private void showFinishDialog() 
	{
		activityContext.postToUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Finish dialog.
				OnboardFinishDialog dialog = new OnboardFinishDialog();
				dialog.setMode(getFinishState());
				dialog.setProvisionCounts(certProvisioner.getCount(), vpnProvisioner.getCount(), wifiProvisioner.getNetworkCount());
				dialog.show(activityContext.getActivity().getFragmentManager(), "OnboardFinish");
			}
		});
	}
}
