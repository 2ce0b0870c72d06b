/*
 * Reads and writes VPN profiles, link history and log rows through the Room DAOs that
 * AppDatabaseProvider returns. refreshProfileContents rebuilds the in-memory profile objects from
 * the profile table and hands them to the application. Profile options travel as a bit mask in the
 * FLAG_ constants, stored through the mdm column. The create and update paths double single
 * backslashes in usernames and record analytics events.
 */
package net.jalnero.junos.pulse.android.sql;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.room.AppDatabaseProvider;
import net.jalnero.junos.pulse.android.room.HistoryEntity;
import net.jalnero.junos.pulse.android.room.LogsEntity;
import net.jalnero.junos.pulse.android.room.Profile2;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.obralix.analytics.AnalyticsTracker;

public class JunosDbAdapter {
	private static final String TAG = "JunosDbAdapter";
	private final Context mCtx;

	/**
	 * The FLAG_ values are distinct bits OR'd into one int. For example, an MDM per-app profile
	 * stores 0x1 | 0x20 = 0x21, which refreshProfileContents passes back unchanged to setFlags.
	 */
	public static final int FLAG_MDM = 1; // flag for MDM provisioned VPN profile

	public static final int FLAG_THIRD_PARTY = 2; // flag for third party VPN
													// profiles

	public static final int FLAG_PATH_NOT_A_FILE = 0x4; // if this flag is set,
														// then certPath &
														// keyPath contains not
														// an actual path but
														// just a 32-character
														// hash of certPath &
														// keyPath

	public static final int FLAG_PASSWORD_PROTECTED_CERT = 0x8;

	public static final int FLAG_AIDL_INTERFACE = 0x10;

	public static final int FLAG_PER_APP_VPN = 0x20;

	public static final int FLAG_FORCE_FIPS = 0x40;

	public static final int FLAG_LOCAL_CERT = 0x80;

	public static final int FLAG_ANDROID_WORK = 0x100;

	public static final int FLAG_UI_LESS_AUTH = 0x200;
	public static final int FLAG_LOCAL_KEY_STORE_CERT = 0x400;
	public static final int FLAG_SDP = 0x800;

	public JunosDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	/**
	 * Updates the Google analytics data when VPN profile is
	 * added/updated.
	 */
	private void updateGoogleAnalytics(int flags, String thirdPartyPackage) {
		// With no tracker instance, nothing is logged.
		if (AnalyticsTracker.getInstance() == null)
			return;

		// A Knox package takes precedence, so the AIDL event is logged only for other packages.
		if (thirdPartyPackage != null
				&& thirdPartyPackage.equals("KnoxFramework")) {
			AnalyticsTracker.getInstance().logSelectContent("Configure VPN",
					"Knox", "Settings", 1L);
		} else {
			// the below one will update for both AIDL and MDM + AIDL mode.
			if ((flags & FLAG_AIDL_INTERFACE) != 0) {
				AnalyticsTracker.getInstance().logSelectContent(
						"Configure VPN", "AIDL", "Settings", 1L);
			}
		}
		// Exactly one route-type event is logged per call, whatever the package.
		if ((flags & FLAG_PER_APP_VPN) != 0) {
			AnalyticsTracker.getInstance().logSelectContent("VPN Route Type",
					"Per App VPN", "Settings", 1L);
		} else {
			AnalyticsTracker.getInstance().logSelectContent("VPN Route Type",
					"Device VPN", "Settings", 1L);
		}
	}

	/**
	 * Builds a fresh list from every stored row and replaces the application's profile list, so
	 * changes made directly to the table are seen only after this runs.
	 */
	public void refreshProfileContents() {
		final List<Profile2> dbProfiles = AppDatabaseProvider
				.getDatabase(mCtx).profileDao().getAll();
		final ArrayList<VpnProfile> profiles = new ArrayList<VpnProfile>();
		for (Profile2 p : dbProfiles) {
			// Instantiate the Vpn Profile based on the type of the VPN profile
			VpnProfile profile = new VpnProfile();
			// A non-empty connection set selects the subclass; otherwise the row becomes a plain
			// VpnProfile.
			if (!TextUtils.isEmpty(p.getConnectionSet()))
				profile = new SmartConnectionSetVpnProfile();
			// An exception from any setter is only logged. The partly filled profile is still
			// added to the list below.
			try {
				profile.setDatabaseId(p.getId().intValue());
				profile.setName(p.getName());
				profile.setUrl(p.getUrl());
				profile.setCertPath(p.getCertPath());
				profile.setKeyPath(p.getKeyPath());
				profile.setUsername(p.getUsername());
				profile.setRealm(p.getRealm());
				profile.setRole(p.getRole());
				profile.setUuid(p.getUuid());
				profile.setMdmProfileHash(p.getHash());
				profile.setFlags(p.getMdm());
				profile.setThirdPartyPkgName(p.getThirdPartyPkgName());
				profile.setCertAlias(p.getCertAlias());
				profile.setTrigger(p.getType().intValue());
				profile.setIdleTimeout(p.getIdleTimeout());
				// The certificate password comes from settings under the key built by
				// getCertPasswordKey, not from the profile row.
				profile.setCertPassword(SettingsUtil
						.getStringValueForKey(getCertPasswordKey(p.getName())));
				// The cast depends on this repeating the check above that chose the subclass.
				// setConnectionSet normalizes each URL of the set.
				if (!TextUtils.isEmpty(p.getConnectionSet()))
					((SmartConnectionSetVpnProfile) profile).setConnectionSet(p
							.getConnectionSet());
			} catch (Exception e) {
				Log.d(TAG,
						"Failed to sync in-app Connection profiles object");
			}
			profiles.add(profile);
		}
		JunosApplication.getApplication().setProfiles(profiles);
	}

	/**
	 * No connection is held here. open returns the same adapter, and close below does nothing,
	 * because every call fetches the database from AppDatabaseProvider.
	 */
	public JunosDbAdapter open() {
		return this;
	}

	public void close() {
	}

	public void deleteHistory() {
		AppDatabaseProvider.getDatabase(mCtx).historyDao().deleteAll();
	}

	public void addLinkToHistory(ViewHolderInfo linkInfo, String newUrl,
			String username) {
		HistoryEntity dbEntry = new HistoryEntity();

		dbEntry.setLink_name(linkInfo.getLinkName());
		dbEntry.setLink_url(linkInfo.getLinkURL());
		dbEntry.setConnection_url(newUrl);
		dbEntry.setUser_name(username);
		dbEntry.setDate(Long.valueOf(linkInfo.getLastAccess()));

		// The row id from the insert is stored in linkInfo, and updateHistory later uses it to
		// find this row.
		long id = AppDatabaseProvider.getDatabase(mCtx).historyDao().createHistory(dbEntry);
		linkInfo.setLinkId(id);
	}

	public void updateHistory(ViewHolderInfo linkInfo, String newUrl,
			String username) {
		// Relies on linkInfo carrying the id set by addLinkToHistory.
		HistoryEntity dbEntry = AppDatabaseProvider.getDatabase(mCtx).historyDao()
				.getHistoryByID(linkInfo.getLinkId());

		dbEntry.setLink_name(linkInfo.getLinkName());
		dbEntry.setLink_url(linkInfo.getLinkURL());
		dbEntry.setConnection_url(newUrl);
		dbEntry.setUser_name(username);
		dbEntry.setDate(Long.valueOf(linkInfo.getLastAccess()));

		AppDatabaseProvider.getDatabase(mCtx).historyDao().update(dbEntry);
	}

	/**
	 * Matches on name only and returns the first match's id, or -1 when no row has that name.
	 */
	public long getProfileId(String name, String thirdPartyPackage) {
		List<Profile2> profiles = AppDatabaseProvider.getDatabase(mCtx).profileDao()
				.getByName(name);
		if (profiles.size() > 0) {
			return profiles.get(0).getId().intValue();
		} else {
			return -1;
		}
	}

	public static final String VPN_CERT_PASSWORD = "VPN_CERT_PASSWORD";

	/**
	 * For example, a profile named Work gives the key "WorkVPN_CERT_PASSWORD".
	 */
	public String getCertPasswordKey(String profileName) {
		return profileName + VPN_CERT_PASSWORD;
	}

	public long createLog(JunosLog log) {
		LogsEntity dbEntry = new LogsEntity();
		dbEntry.setMessageLength(log.getMessageLength());
		dbEntry.setFieldNumber(log.getFieldNumber());
		dbEntry.setDate(log.getDate());
		dbEntry.setTime(log.getTime());
		dbEntry.setLogLevel(log.getLogLevel());
		dbEntry.setLogUser(log.getLogUser());
		dbEntry.setProcessName(log.getProcessName());
		dbEntry.setModuleName(log.getModuleName());
		dbEntry.setProcessId(log.getProcessId());
		dbEntry.setThreadId(log.getThreadId());
		dbEntry.setMessage(log.getMessage());
		dbEntry.setMillis(Long.valueOf(log.getMillis()));
		// Returns the row id the DAO reports for the new log entry.
		long retVal = AppDatabaseProvider.getDatabase(mCtx).logDao().createLog(dbEntry);
		return retVal;
	}

	public static volatile Object VpnProfileDbLock = new Object();

	// Deletes all the stored logs
	public synchronized boolean deleteAllLogs() {

		// Synchronized on this adapter instance. Returns true only when at least one row was
		// deleted, so an empty table gives false.
		return (AppDatabaseProvider.getDatabase(mCtx).logDao().deleteAll() > 0);
	}

	public Cursor fetchTypeLogs(String logType) {
		Cursor cr;

		// A null type returns every log row. The caller receives the cursor and should close it.
		if (logType != null) {
			cr = AppDatabaseProvider.getDatabase(mCtx).logDao().getAllByType(logType);
		} else {
			cr = AppDatabaseProvider.getDatabase(mCtx).logDao().getAll();
		}

		return cr;
	}

	public boolean deleteProfile(long id) {

		Log.d(String.format("JunosDbAdapter.deleteProfile(%d)", id));

		// True when at least one row with that id was removed.
		return (AppDatabaseProvider.getDatabase(mCtx).profileDao().deleteById(id) > 0);
	}

	public boolean updateProfile(long rowId, String name, String url,
			String username, String realm, String role, String certPath,
			String keyPath, int flags, String hash,
			String thirdPartyPackage, String certAlias, int type,
			int idleTimeout, String connectionSet) {

		// Records analytics and then delegates; callers that want no analytics events call
		// updateProfileEx directly.
		updateGoogleAnalytics(flags, thirdPartyPackage);
		return updateProfileEx(rowId, name, url, username, realm, role,
				certPath, keyPath, flags, hash, thirdPartyPackage, certAlias,
				type, idleTimeout, connectionSet);

	}

	public boolean updateProfileEx(long rowId, String name, String url,
			String username, String realm, String role, String certPath,
			String keyPath, int flags, String hash,
			String thirdPartyPackage, String certAlias, int type,
			int idleTimeout, String connectionSet) {
		Log.d(TAG, "Updating profile " + name);
		if (!TextUtils.isEmpty(username) && username.contains("\\")
				&& !username.contains("\\\\")) {
			username = username.replace("\\", "\\\\");
		}

		// Sets FLAG_PATH_NOT_A_FILE only when both paths are exactly 32 characters with no '/'. A
		// 32-character cert path paired with a real key path such as /data/key.pem leaves the
		// flags as given.
		if (((flags & FLAG_PATH_NOT_A_FILE) == 0) && !TextUtils.isEmpty(certPath)
				&& !certPath.contains("/") && (certPath.length() == 32)
				&& !TextUtils.isEmpty(keyPath) && !keyPath.contains("/")
				&& (keyPath.length() == 32)) {

			// if a cert/key path does not contain a path separator '/' and is
			// 32-byte long
			// it must just be a hash of the path and not a real path
			flags |= FLAG_PATH_NOT_A_FILE;

		}

		// Loads the existing row and overwrites every field except the uuid, and the hash when the
		// hash argument is empty.
		final Profile2 p = AppDatabaseProvider.getDatabase(mCtx).profileDao()
				.getById(rowId);
		p.setName(name);
		p.setUrl(url);
		p.setUsername(username);
		p.setRealm(realm);
		p.setRole(role);
		p.setCertPath(certPath);
		p.setKeyPath(keyPath);
		p.setMdm(flags);
		p.setThirdPartyPkgName(thirdPartyPackage);
		p.setCertAlias(certAlias);
		p.setType(type);
		p.setIdleTimeout(idleTimeout);
		// An empty hash keeps the stored one; createProfile, by contrast, writes the hash as
		// given.
		if (!TextUtils.isEmpty(hash))
			p.setHash(hash);
		p.setConnectionSet(connectionSet);

		Log.d(String.format(
				"JunosDbAdapter.updateProfile(%d, %s, %s, %s, %s, %s)", rowId,
				name, url, username, realm, role));

		// Success is any result other than -1 from the DAO update.
		return AppDatabaseProvider.getDatabase(mCtx).profileDao().update(p) != -1L;
	}

	public long createProfile(String name, String url, String username,
			String realm, String role, String certPath, String keyPath,
			int flags, String uuid, String hash,
			String thirdPartyPackage, String certAlias, int type,
			int idleTimeout, String connectionSet) {

		// Escape single backslashes in the username
		if (!TextUtils.isEmpty(username) && username.contains("\\")
				&& !username.contains("\\\\")) {
			username = username.replace("\\", "\\\\");
		}

		// The analytics events are logged before the insert, so they are recorded even if the
		// insert later fails.
		updateGoogleAnalytics(flags, thirdPartyPackage);

		final Profile2 p = new Profile2();
		p.setName(name);
		p.setUrl(url);
		p.setUsername(username);
		p.setRealm(realm);
		p.setRole(role);
		p.setCertPath(certPath);
		p.setKeyPath(keyPath);
		p.setMdm(flags);
		p.setHash(hash);
		p.setUuid(uuid);
		p.setCertAlias(certAlias);
		p.setThirdPartyPkgName(thirdPartyPackage);
		p.setType(type);
		p.setIdleTimeout(idleTimeout);
		p.setConnectionSet(connectionSet);

		// Returns the id the DAO reports for the inserted row. Unlike updateProfileEx, this method
		// does not infer FLAG_PATH_NOT_A_FILE.
		return AppDatabaseProvider.getDatabase(mCtx).profileDao()
				.insert(p);
	}
}
