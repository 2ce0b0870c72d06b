/*
 * Stands in for the Android platform module with in-memory state that a test can set directly.
 * Installed apps, system packages and preferences live in fields and an anonymous HashMap-backed
 * Prefs. Package queries such as getPackageInfo, getAppInfo and getInstalledLauncherApps derive
 * their answers from those sets. createProfile reports to the IWorkspace module through the
 * registry and may run only once unless createProfileResult(false) resets it. Most platform
 * actions are empty bodies or fixed return values.
 */
package net.obralix.mock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.vpn.VpnAuthCredentials;
import net.jalnero.junos.pulse.android.vpn.VpnAuthUserChoice;
import net.obralix.infra.BaseModuleImpl;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyProperties;
import net.obralix.modules.proto.RegisterType;
import net.obralix.modules.sdp.ISDPController;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.system.LogPrefs;
import net.obralix.modules.system.PSPackageInfo;
import net.obralix.modules.system.Prefs;
import net.obralix.modules.system.wifi.WifiConfigurationManager;
import net.obralix.modules.workspace.AppData;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.pws.R;
import net.obralix.pws.ui.LaunchActivity;

public class MockAndroidWrapper extends BaseModuleImpl<IAndroidWrapper.Client> implements IAndroidWrapper
{
	/**
	 * setSDPVersion matches this anywhere in the realm string, not just as a path suffix.
	 */
	public static final String SDP_VERSION_3_URL_PATH = "/login/enroll";
	private final String mPrefSDPVersion = "mPrefSDPVersion";
	private final String mPrefIsManagedClientEnrolled = "isMcEnrolled";

	/**
	 * Set by createProfileResult; createProfile refuses to run again while it is true.
	 */
	public boolean mCreateProfileFinished;

	/**
	 * Packages listed here, or starting with com.android, count as system packages in
	 * getPackageInfo.
	 */
	public ArrayList<String> syspkgs;
	/**
	 * LinkedHashSet keeps insertion order and drops duplicates. getInstalledPackages,
	 * getInstalledLauncherApps, getAppInfo and getPackageInfo all read this set.
	 */
	LinkedHashSet<String> installedApps;
	/**
	 * Public so a test can flip it; isUSBDebuggingDisabled returns it unchanged.
	 */
	public boolean usbDebuggingDisabled = true;
	public boolean rootAccess = false;
	/**
	 * The single backing store. getPrefs wraps it anew on each call, but every wrapper writes to
	 * this one object.
	 */
	private Prefs prefs;

	public MockAndroidWrapper()
	{
		syspkgs = new ArrayList<String>();
		syspkgs.addAll(Arrays.asList(
			"com.google.chrome",
			"com.android.vending"
			));
		initPrefs();
		installedApps = new LinkedHashSet<>();
	}

	@Override
	public boolean createProfile(Activity act, int provisionForm, PersistableBundle data)
	{
		// After a successful first call this throws. If createProfileResult(false) ran in between,
		// the flag is cleared and the call is allowed again.
		if(mCreateProfileFinished)
			throw new RuntimeException("createProfile() called more than once");

		// The profile-created message goes out before the flag is set. A second call made from
		// within that notification would therefore not yet be refused.
		ModuleRegistry.getProxy(this, IWorkspace.class, null).profileCreated(new IWorkspace.ProfileCreatedMsg());
		createProfileResult(true);
		return true;
	}

	@Override
	public void createAfwAccountProfile(IWorkspaceRestProtocol.QueryAfwAuthToken authToken)
	{
		// Only the exact token GOOD_TOKEN succeeds. A null token fails, because equals is called
		// on the literal.
		if("GOOD_TOKEN".equals(authToken.token))
		{
			getClient().onAfwAccountProfileCreated();
		}
		else
		{
			getClient().onAfwProfileCreationFailed();
		}
	}

	@Override
	public Wakelock acquireLock(int timeOutInMinutes)
	{
		// Nothing is actually held, so release has nothing to undo.
		return new Wakelock()
		{
			@Override
			public void release() { }
		};
	}

	@Override
	public String getString(int id)
	{
		// Scans R.string constants by reflection to turn an id into str- plus the field name. An
		// id matching no field yields the fixed text String.
		for(Field f : R.string.class.getFields())
		{
			try
			{
				if(f.getInt(null) == id)
					return "str-" + f.getName();
			}
			catch(IllegalAccessException e)
			{
				// Returns at the first inaccessible field instead of checking the rest.
				return "str-" + id + ": " + e;
			}
		}
		return "String";
	}

	@Override
	public String getString(int id, Object ... args)
	{
		// The result is the plain getString text followed by the string form of
		// PSUtils.asList(args).
		return getString(id) + PSUtils.asList(args);
	}

	@Override
	public void storePrefsBundle(PersistableBundle b)
	{

	}

	@Override
	public void createProfileResult(boolean result)
	{
		// true marks profile creation finished; false clears the mark so createProfile may run
		// again.
		mCreateProfileFinished = result;
	}

	public void addSystem(String ... pkgs)
	{
		// A list, so adding the same package twice stores it twice; contains still answers the
		// same.
		syspkgs.addAll(Arrays.asList(pkgs));
	}

	public void addApps(String packageName)
	{
		installedApps.addAll(Collections.singletonList(packageName));
	}

	@Override
	public List<String> getInstalledPackages()
	{
		// Returns a fixed-size snapshot in insertion order. Adding to or removing from it throws
		// UnsupportedOperationException, and later addApps calls do not show up in it.
		return Arrays.asList(installedApps.toArray(new String[installedApps.size()]));
	}

	@Override
	public List<String> getInstalledLauncherApps()
	{
		ArrayList<String> nonGoogleApps = new ArrayList<>();
		Iterator<String> it = installedApps.iterator();
		while(it.hasNext())
		{
			String s = it.next();
			// Any package whose name contains google anywhere is dropped: com.google.chrome is
			// excluded, while org.foo.app is kept.
			if(!s.contains("google"))
				nonGoogleApps.add(s);
		}

		return nonGoogleApps;
	}

	@Override
	public void hideApp(String pkg, boolean hide)
	{
		// NoSuchMethodError is an Error, not an Exception, so a catch of Exception around the call
		// will not stop it.
		throw new NoSuchMethodError("hide not implemented in mock");
	}

	@Override
	public boolean isUSBDebuggingDisabled()
	{
		return usbDebuggingDisabled;
	}

	@Override
	public AppData getAppInfo(String pkg)
	{
		// Stays null when pkg is not in installedApps. A found package gets its own name as both
		// label and package, with an empty drawable as icon.
		AppData ad = null;
		Iterator<String> it = installedApps.iterator();
		while(it.hasNext())
		{
			String s = it.next();
			if(s.equals(pkg))
			{
				ad = new AppData();
				ad.setAppName(pkg);
				ad.setAppPackageName(pkg);
				ad.setAppIcon(new BitmapDrawable());
				break;
			}
		}
		return ad;
	}

	@Override
	public PasswordComplexityMsg getPasswordComplexity()
	{
		return new PasswordComplexityMsg();
	}

	@Override
	public void notifyPersonalProfileToAddDeviceAdmin()
	{

	}

	@Override
	public void notifyPersonalProfileToWipeDevice()
	{

	}

	@Override
	public void setInexactRepeatingAlarm(AlarmType action, long firsttime, long interval)
	{

	}

	@Override
	public void upgradeOsVersion()
	{

	}

	@Override
	public PSPackageInfo getPackageInfo(String package_name)
	{
		PSPackageInfo ret = new PSPackageInfo();
		ret.package_name = package_name;
		// The system check comes first. com.android.settings is system; it is SystemEnabled if
		// addApps added it and SystemDisabled if not.
		boolean is_system = package_name.startsWith("com.android") || syspkgs.contains(package_name);
		boolean is_installed = installedApps.contains(package_name);
		if(is_system)
		{
			ret.from_market = false;
			ret.installState = is_installed ? AppInstallState.SystemEnabled : AppInstallState.SystemDisabled;
		}
		else if(is_installed)
		{
			ret.from_market = true;
			ret.installState = AppInstallState.AppInstalled;
		}
		else
		{
			// from_market is left at whatever PSPackageInfo starts with.
			ret.installState = AppInstallState.AppNotInstalled;
		}
		return ret;
	}

	@Override
	public void savePreinstalledPackages()
	{

	}

	@Override
	public boolean setSecuredVpnAuthCredential(@NonNull final VpnAuthCredentials vpnAuthCredentials)
	{
		// VPN credential handling keeps nothing: stores report false, reads return null and
		// removes do nothing.
		return false;
	}

	@Nullable
	@Override
	public VpnAuthCredentials getSecuredVpnAuthCredential(@NonNull final String server)
	{
		return null;
	}

	@Override
	public void removeVPNAuthCredential(@NonNull final String url)
	{

	}

	@Override
	public boolean areAuthCredentialsMatching(@NonNull final VpnAuthCredentials vpnAuthCredentials)
	{
		return false;
	}

	@Override
	public VpnAuthUserChoice getSaveVPNAuthUserChoice()
	{
		return null;
	}

	@Override
	public void setSaveVPNAuthUserChoice(VpnAuthUserChoice choice)
	{

	}

	@Override
	public String getSaveVPNTempCredentials()
	{
		return null;
	}

	@Override
	public void setSaveVPNTempCredentials(String tempCredentials)
	{

	}

	@Override
	public void setVpnState(int vpnState)
	{

	}

	@Override
	public int getVpnState()
	{
		// Every state query in this stub block answers a fixed value whatever setter was called
		// before.
		return 0;
	}

	@Override
	public boolean isFingerprintSupported()
	{
		return false;
	}

	@Override
	public boolean isClassicODEnabled()
	{
		return false;
	}

	@Override
	public void setEnableClassicOD(boolean enableOD)
	{
		// Do nothing. mocking it.
	}

	@Override
	public WifiConfigurationManager getWifiConfigurationManager()
	{
		return null;
	}

	@Override
	public void applyWifiPolicy(final PolicyProperties policyProperties, final CertificateResponseMsg certificateResponseMsg, final boolean appActivated)
	{

	}

	@Override
	public void startWakeLock(int timeOutInMinutes)
	{

	}


	@Override
	public void setPasswordComplexity(PasswordComplexityMsg complexity, ProfileType profileType)
	{

	}

	@Override
	public void onPasswordExpiring()
	{

	}

	@Override
	public boolean isPasswordSufficient()
	{
		return true;
	}

	@Override
	public void setUserRestriction(String restriction, boolean enable)
	{

	}

	@Override
	public void disableCamera(boolean disable)
	{

	}

	@Override
	public void disableCrossProfileCallerId(boolean disable)
	{

	}

	@Override
	public void hideShortcuts(boolean startPulseActionsOnly)
	{

	}

	@Override
	public void reinstateShortcuts()
	{

	}

	@Override
	public void disableInstallNonMarketApps(boolean disable)
	{

	}

	@Override
	public boolean setAppRestrictions(String pkg, Map<String, Object> restrictions)
	{
		return false;
	}

	@Override
	public Map<String, Object> getAppRestrictions(String pkg)
	{
		return null;
	}

	@Override
	public boolean hasRestrictionsChanged(String pkg, final Map<String, Object> newRestrictions)
	{
		return false;
	}

	@Override
	public boolean installCertInAndroidForWorkProfile(InstallCertMsg installCertMsg)
	{
		return false;
	}

	@Override
	public boolean createDeviceProfile(Activity activity, int provisionForm, PersistableBundle data)
	{
		return false;
	}

	@Override
	public void notifyPersonalProfileToOpenScreenLock()
	{

	}

	@Override
	public void sendDeviceIntentToWorkprofile(Context context, boolean setupWorkProfileFlow)
	{
	}

	@Override
	public void startMainActivityFromNotification()
	{

	}

	@Override
	public void removeProfile()
	{

	}

	@Override
	public boolean isProfileCreated()
	{
		// Always true, whether or not createProfile has run.
		return true;
	}

	@Override
	public Class getMainActivityClass()
	{
		return LaunchActivity.class;
	}

	@Override
	public void wipeDevice()
	{

	}

	@Override
	public boolean setAppPermissions(String pkg, Map<String, String> permMap)
	{
		return false;
	}

	@Override
	public void setMainActivity(String mainActivity)
	{

	}

	@Override
	public Class getLaunchComponent()
	{
		return null;
	}

	@Override
	public void startMainActivity(Intent intent)
	{

	}

	@Override
	public boolean isCorpOwnedProvisioned()
	{
		return false;
	}

	@Override
	public void setEnablePZTMonitoring(boolean enableMonitoring)
	{

	}

	@Override
	public boolean isPZTMonitoringEnabled()
	{
		return false;
	}

	@Override
	public boolean isPZTAutoLaunch()
	{
		return false;
	}

	@Override
	public void setPZTAutoLaunch(boolean autoLaunch)
	{

	}

	@Override
	public void setPZTConnected(boolean enableMonitoring)
	{

	}

	@Override
	public boolean isPZTConnected()
	{
		return false;
	}

	@Override
	public void setPZTPrevStateMonitoring(boolean prevState)
	{

	}

	@Override
	public boolean isPZTPrevStateMonitoring()
	{
		return false;
	}

	@Override
	public boolean isAfwSupported()
	{
		return true;
	}

	@Override
	public void enableCrossProfileIntentSendLogs()
	{

	}

	@Override
	public void restrictUserFromManagingAccount()
	{

	}

	public void enableCrossProfileIntent()
	{

	}

	@Override
	public void onUSBDebuggingStateChange()
	{

	}

	@Override
	public void disableForceStopForPulseApp()
	{

	}

	@Override
	public void disableScreenCapture(boolean screenCaptureDisabled)
	{

	}

	@Override
	public void registerCertRenewAlarm(int requestId, long timeInMillis)
	{

	}

	@Override
	public boolean isInsideProfile()
	{
		return true;
	}

	@Override
	public void hideNonCompliance()
	{

	}

	@Override
	public void hideNotification(int id)
	{

	}

	@Override
	public void showNotification(String message, Intent intent)
	{

	}

	@Override
	public void showNotification(String message, Intent intent, String bigText)
	{

	}

	@Override
	public void showNotification(String message, Intent intent, String bigText, String id)
	{
		// Nothing to do.
	}

	@Override
	public void setProfileRunTimePermission(RuntimePermissionPolicy runtimePermissionPolicy)
	{

	}

	@Override
	public void setUpgradeFromManagedClientDevice(boolean upgradeFromMCDevice)
	{

	}

	@Override
	public boolean isUpgradeFromManagedClientDevice()
	{
		return false;
	}

	@Override
	public void showLauncherIcon(boolean isShow)
	{

	}

	@Override
	public boolean isLauncherIconHidden()
	{
		return false;
	}

	@Override
	public void setSDPWarningDialogShowStatus(boolean notDisplayed)
	{

	}

	@Override
	public boolean shouldShowSDPWarningDialog()
	{
		return false;
	}

	@Override
	public ISDPController.SDPVersion getSDPVersion()
	{
		return null;
	}

	@Override
	public String getSdpDeviceOsVersion()
	{
		return null;
	}

	@Override
	public void setSdpDeviceOsVersion(String deviceOsVersion)
	{

	}

	@Override
	public boolean isSdpProfileUnenrolling(String profileName)
	{
		return false;

	}

	@Override
	public void setSdpProfileUnenrolling(final String profileName, boolean profileUnenrolling)
	{
	}

	@Override
	public String getGsfAndroidId()
	{
		// Fixed identifier, so tests get the same value on every call.
		return "12345";
	}

	@Override
	public boolean removeCertFromManagedProfile(String alias)
	{
		return false;
	}

	@Override
	public void setForceVPNCertInstall(boolean forceInstall)
	{

	}

	@Override
	public boolean getForceVPNCertInstall()
	{
		return false;
	}

	@Override
	public boolean removePulseFromActiveAdmin()
	{
		return true;
	}

	@Override
	public boolean isSDPEnrollAllowed()
	{
		return true;
	}

	@Override
	public void setSDPEnrollAllowed(boolean sdpEnrollmentAllowed)
	{

	}

	@Override
	public boolean isSdpDeviceInfoUpdateRequired()
	{
		return false;
	}

	@Override
	public void setSdpDeviceInfoUpdateRequired(boolean deviceInfoUpdateRequired)
	{
	}

	@Override
	public void setSDPCertInstalled(boolean sdpCertInstalled)
	{
	}

	@Override
	public boolean isSDPCertInstalled()
	{
		return false;
	}

	@Override
	public void setManagedClientEnrolmentInProgress(boolean mcEnrolmentInProgress)
	{

	}

	@Override
	public boolean isManagedClientEnrolmentInProgress()
	{
		return false;
	}

	@Override
	public boolean hasSDPProfileEnrolled()
	{
		return false;
	}

	@Override
	public void setManagedClientEnrolled(boolean mcEnrolled)
	{
		// Stored in the in-memory prefs under isMcEnrolled and visible through getPrefs().
		getPrefs().putBool(mPrefIsManagedClientEnrolled, mcEnrolled);
	}

	@Override
	public boolean isManagedClientEnrolled()
	{
		return false;
	}

	@Override
	public void setManagedDeviceEnrolmentInProgress(boolean inProgress)
	{

	}

	@Override
	public boolean isManagedDeviceEnrolmentInProgress()
	{
		return false;
	}

	@Override
	public boolean isNetworkUp()
	{
		return true;
	}

	@Override
	public RegisterType getClientType() {
		// The client type is fixed as afw.
		return RegisterType.afw;
	}

	@Override
	public void notifyProvisioningCompleted()
	{

	}

	@Override
	public void setUpgradingToWorkspace(boolean val)
	{

	}

	@Override
	public boolean isUpgradingToWorkspace()
	{
		return false;
	}

	@Override
	public void setExactAlarm(int id, long timeInMillis)
	{

	}

	@Override
	public void unsetExactAlarm()
	{

	}

	@Override
	public void onAlarmTriggered(Intent i)
	{

	}

	@Override
	public void onAppChange(String pkg, String action, boolean replacing)
	{

	}

	@Override
	public void setSDPVersion(String realm)
    {
		// A null realm leaves any stored version untouched. A realm containing /login/enroll
		// stores VERSION_3 by enum name, and any other realm stores VERSION_UNKNOWN.
		if (realm != null)
		{
			if (realm.contains(SDP_VERSION_3_URL_PATH))
			{
				getPrefs().putString(mPrefSDPVersion, ISDPController.SDPVersion.VERSION_3.name());
			}
			else
			{
				getPrefs().putString(mPrefSDPVersion, ISDPController.SDPVersion.VERSION_UNKNOWN.name());
			}
		}
    }

	@Override
	public Object registerNetworkChangeListener(Runnable action)
	{
		return null;
	}

	@Override
	public void unregisterNetworkChangeListener(Object receiver)
	{

	}

	@Override
	public void openDeviceAdminSettings(Activity activity, int requestCode)
	{

	}

	@Override
	public void openDebugSettings()
	{

	}

	@Override
	public Prefs getPrefs()
	{
		// A new LogPrefs wraps the same backing Prefs on each call, so writes through one wrapper
		// are seen through every other.
		return new LogPrefs(prefs);
	}

	void initPrefs()
	{
		prefs = new Prefs() {
			// This map shadows the outer prefs field inside the anonymous class and holds every
			// stored value for the life of this mock.
			HashMap<String, Object> prefs = new HashMap<String, Object>();
			@Override
			public String getString(String key, String dft) {
				// A key is read back by casting. A value put with a different type, such as
				// putInt("k", 1) followed by getString("k", ...), throws ClassCastException. A
				// stored null String is returned as null rather than the default, because
				// containsKey is true.
				return prefs.containsKey(key) ? (String)prefs.get(key) : dft;
			}

			@Override
			public int getInt(String key, int dft) {
				// A key holding null here fails when unboxed to int.
				return prefs.containsKey(key) ? (Integer)prefs.get(key) : dft;
			}

			@Override
			public  boolean getBool(String key, boolean dft) {
				return prefs.containsKey(key) ? (Boolean)prefs.get(key) : dft;
			}

			@Override
			public  long getLong(String key, long dft) {
				return prefs.containsKey(key) ? (Long)prefs.get(key) : dft;
			}

			@Override
			public void putString(String key, String value) {
				prefs.put(key, value);
			};

			@Override
			public void putInt(String key, int value) {
				prefs.put(key, value);
			};

			@Override
			public void putBool(String key, boolean value) {
				prefs.put(key, value);
			}

			@Override
			public void putLong(String key, long value) {
				prefs.put(key, value);
			};

			@Override
			public String[] getKeys()
			{
				ArrayList<String> keys = new ArrayList<String>();
				keys.addAll(prefs.keySet());
				// Keys come out in HashMap iteration order, which follows no insertion or sort
				// order.
				return keys.toArray(new String[0]);
			}

			@Override
			public Map<String, ?> getAll()
			{
				// Returns the live map, so changes made through it change the stored prefs
				// directly.
				return prefs;
			}

			@Override
			public void clear()
			{
				prefs.clear();
			}

			@Override
			public String toString()
			{
				return "prefs";
			}
		};
	}

	@Override
	public void setMaximumFailedPasswordsForWipe(int typeAcceptableAccessCode, ProfileType wipePersonalProfile)
	{

	}

	@Override
	public void enterProfile()
	{

	}

	@Override
	public void lockNow()
	{

	}

	@Override
	public void enableProfile()
	{

	}

	@Override
	public boolean isWorkProfilePasswordSufficient()
	{
		// Password and location checks below return fixed values and open no screens.
		return true;
	}

	@Override
	public boolean isLocationServiceEnabled() { return false; }

	@Override
	public boolean hasGpsCapability() { return false; }

	@Override
	public void startMainActivity() { }

	@Override
	public boolean hasLocationPermission() { return false; }

	@Override
	public boolean isOsUpgraded() { return false; }

	@Override
	public void openLocationServiceSettings() { }

	@Override
	public void startSetPasswordActivity(Activity activity, int requestCode)
	{

	}

	@Override
	public void enableModularPackages() {

	}

	@Override
    public void applyLocationPermission(boolean isLocationEnableScheduler, boolean shouldExitAutomatically)
	{

	}

	@Override
    public void grantForegroundLocPermission(boolean isForeground)
	{

	}

	@Override
	public void openAppSettings()
	{

	}

    @Override
    public void grantAppPermissions() {

    }

	@Override
	public boolean isPulseAppAddedAsDeviceAdmin()
	{
		return false;
	}

	@Override
	public boolean isManagedProfileOwner()
	{
		// Always reports being the managed profile owner.
		return true;
	}
}
