/*
 * Holds one VPN profile's settings on top of the base Profile: name, role, trigger, idle timeout,
 * auth and route types, and a flags bitmask. The boolean options are single bits in that mask,
 * defined in JunosDbAdapter. Each boolean setter sets or clears only its own bit, while setFlags
 * replaces the whole mask. The trigger decides the on-demand, always-on and MDM checks.
 * Certificate detection in isCert depends on isSoftToken, so the two must be changed together.
 */
package net.jalnero.junos.pulse.android.sql;

import android.text.TextUtils;

import net.jalnero.junos.pulse.android.vpn.Profile;

public class VpnProfile extends Profile {

	/**
	 * Ordinals 0, 1 and 2 are the integer codes accepted by setTrigger(int); setTrigger(String)
	 * maps "1" and "2" to the same two values.
	 */
	public static enum Trigger {
		Manual, OnDemand, AlwaysOn,
	}

	/**
	 * -1 marks a profile that has not yet been given a database row id through setDatabaseId.
	 */
	private long databaseId = -1;
	private String name;
	private String role;
	private String profileHash;
	private Trigger trigger = Trigger.Manual;
	private int idleTimeout;
	private int authType;
	private int flags;
	private int routeType;

	private String thirdPartyPkgName;
	private String uuid;

	/**
	 * Compares superclass state plus name, role, flags, trigger and idle timeout only, so two
	 * profiles that differ only in uuid, databaseId, hash, auth type or route type are equal; the
	 * getClass check keeps a subclass instance from ever equalling a VpnProfile.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null || getClass() != obj.getClass())
			return false;

		VpnProfile other = (VpnProfile) obj;
		// TextUtils.equals treats two null names or two null roles as equal.
		if (super.equals(obj)
				&& TextUtils.equals(other.name, name)
				&& TextUtils.equals(other.role, role)
				&& other.flags == flags
				&& other.trigger == trigger
				&& other.idleTimeout == idleTimeout) {
			return true;
		}

		return false;
	}

	public int getAuthType() {
		return authType;
	}

	public String getCurrentActiveURL() {
		return getUrl();
	}

	public long getDatabaseId() {
		return databaseId;
	}

	public int getFlags() {
		return flags;
	}

	public int getIdleTimeout() {
		return idleTimeout;
	}

	public String getMdmProfileHash() {
		return profileHash;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public int getRouteType() {
		return routeType;
	}

	public String getThirdPartyPkgName() {
		return thirdPartyPkgName;
	}

	public Trigger getTrigger() {
		return trigger;
	}

	public String getUuid() {
		return uuid;
	}

	public boolean isAlwaysOnProfile() {
		return (trigger == Trigger.AlwaysOn);
	}

	/**
	 * Soft-token profiles never count as certificate profiles; otherwise any one of three setups
	 * qualifies: cert and key paths, a password-protected cert with a cert path alone, or a cert
	 * alias. For example, cert path "a.p12" with an empty key path and the password flag set
	 * returns true.
	 */
	public boolean isCert() {
		if (!isSoftToken()) {
			if (!TextUtils.isEmpty(getCertPath())
					&& !TextUtils.isEmpty(getKeyPath())) {
				return true;
			}

			// A password protected cert file needs only the cert path.
			if (isPasswordProtectedCertFile()
					&& !TextUtils.isEmpty(getCertPath())) {
				return true;
			}

			if (!TextUtils.isEmpty(getCertAlias())) {
				return true;
			}
		}
		return false;
	}

	public boolean isForceFips() {
		return (flags & JunosDbAdapter.FLAG_FORCE_FIPS) != 0;
	}

	public boolean isMdmPolicy() {
		return (flags & JunosDbAdapter.FLAG_MDM) != 0;
	}

	/**
	 * True for both OnDemand and AlwaysOn and false for Manual; this is independent of the
	 * FLAG_MDM bit that isMdmPolicy reads.
	 */
	public boolean isMdmProfile() {
		return (trigger == Trigger.OnDemand || trigger == Trigger.AlwaysOn);
	}

	public boolean isOnDemandProfile() {
		return (trigger == Trigger.OnDemand);
	}

	public boolean isPasswordProtectedCertFile() {
		return (flags & JunosDbAdapter.FLAG_PASSWORD_PROTECTED_CERT) != 0;
	}

	public boolean isPerAppVpn() {
		return (flags & JunosDbAdapter.FLAG_PER_APP_VPN) != 0;
	}

	public boolean isProfileCreatedFromAIDLInterface() {
		return (flags & JunosDbAdapter.FLAG_AIDL_INTERFACE) != 0;
	}

	public boolean isSDPProfile() {
		return (flags & JunosDbAdapter.FLAG_SDP) != 0;
	}

	/**
	 * Both paths must be non-null, but the key path may be empty: cert path "Token_x" with key
	 * path "" is a soft token, so isCert returns false for it.
	 */
	@Override
	public boolean isSoftToken() {
		return (getCertPath() != null && getKeyPath() != null && getCertPath()
				.startsWith("Token_"));
	}

	public boolean isThirdParty() {
		return (flags & JunosDbAdapter.FLAG_THIRD_PARTY) != 0;
	}

	public boolean isUILessVPNAuth() {
		return (flags & JunosDbAdapter.FLAG_UI_LESS_AUTH) != 0;
	}

	public void setAuthType(int mAuthType) {
		authType = mAuthType;
	}

	public void setDatabaseId(long mDatabaseId) {
		databaseId = mDatabaseId;
	}

	/**
	 * Sets or clears only FLAG_PATH_NOT_A_FILE and leaves every other bit as it was, like the
	 * other boolean flag setters.
	 */
	public void setPathNotAFile(boolean pathNotAFile) {
		if (pathNotAFile) {
			flags |= JunosDbAdapter.FLAG_PATH_NOT_A_FILE;
		} else {
			flags &= ~JunosDbAdapter.FLAG_PATH_NOT_A_FILE;
		}
	}

	/**
	 * Overwrites every bit, including any set earlier by the boolean setters, so call it before
	 * them when combining both.
	 */
	public void setFlags(int mFlags) {
		flags = mFlags;
	}

	public void setForceFips(boolean mforceFipsToken) {
		if (mforceFipsToken) {
			flags |= JunosDbAdapter.FLAG_FORCE_FIPS;
		} else {
			flags &= ~JunosDbAdapter.FLAG_FORCE_FIPS;
		}
	}

	public void setIdleTimeout(int mIdleTimeout) {
		idleTimeout = mIdleTimeout;
	}

	public void setMdmPolicy(boolean mIsMdmPolicy) {
		if (mIsMdmPolicy)
			flags |= JunosDbAdapter.FLAG_MDM;
		else
			flags &= ~JunosDbAdapter.FLAG_MDM;
	}

	public void setMdmProfileHash(String profileHash) {
		this.profileHash = profileHash;
	}

	public void setName(String mName) {
		name = mName;
	}

	public void setPerAppVpn(boolean mIsPerAppVpnProfile) {
		if (mIsPerAppVpnProfile)
			flags |= JunosDbAdapter.FLAG_PER_APP_VPN;
		else
			flags &= ~JunosDbAdapter.FLAG_PER_APP_VPN;
	}

	public void setProfileCreatedFromAIDLInterface(
			boolean mIsProfileCreatedFromAIDLInterface) {
		if (mIsProfileCreatedFromAIDLInterface) {
			flags |= JunosDbAdapter.FLAG_AIDL_INTERFACE;
		} else {
			flags &= ~JunosDbAdapter.FLAG_AIDL_INTERFACE;
		}
	}

	public void setRole(String mRole) {
		role = mRole;
	}

	public void setRouteType(int mRouteType) {
		routeType = mRouteType;
	}

	public void setSDPProfile(boolean mIsSDPProfile) {
		if (mIsSDPProfile)
			flags |= JunosDbAdapter.FLAG_SDP;
		else
			flags &= ~JunosDbAdapter.FLAG_SDP;
	}

	public void setThirdParty(boolean mIsThirdParty) {
		if (mIsThirdParty) {
			flags |= JunosDbAdapter.FLAG_THIRD_PARTY;
		} else {
			flags &= ~JunosDbAdapter.FLAG_THIRD_PARTY;
		}
	}

	public void setThirdPartyPkgName(String mThirdPartyPkgName) {
		thirdPartyPkgName = mThirdPartyPkgName;
	}

	/**
	 * Out-of-range codes are ignored and the previous trigger is kept: 3 or -1 changes nothing,
	 * and 1 selects OnDemand.
	 */
	public void setTrigger(int mTrigger) {

		if (mTrigger < 0 || mTrigger >= Trigger.values().length) {
			return;
		} else {
			this.trigger = Trigger.values()[mTrigger];
			return;
		}
	}

	/**
	 * Unlike the int overload, any unrecognised code resets the trigger to Manual, so "0" or "x"
	 * both give Manual. The string must not be null, because switching on a null String throws
	 * NullPointerException.
	 */
	public void setTrigger(String mTrigger) {

		Trigger m_trigger = Trigger.Manual;
		switch (mTrigger) {
		case "1":
			m_trigger = Trigger.OnDemand;
			break;
		case "2":
			m_trigger = Trigger.AlwaysOn;
			break;
		}
		setTrigger(m_trigger);
	}

	public void setTrigger(Trigger mTrigger) {
		this.trigger = mTrigger;
	}

	public void setUILessVPNAuth(boolean mIsUILessVPNAuth) {
		if (mIsUILessVPNAuth) {
			flags |= JunosDbAdapter.FLAG_UI_LESS_AUTH;
		} else {
			flags &= ~JunosDbAdapter.FLAG_UI_LESS_AUTH;
		}
	}

	public void setUuid(String mUUID) {
		uuid = mUUID;
	}
}
