package net.jalnero.junos.pulse.android.enterprise;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

/**
 * This class is responsible for provisioning/modifying VPN connection profiles
 * to database.
 */
public class VPNProvisioningManager {

	/**
	 * One manager handles one batch: the count is fixed at construction from the list passed in,
	 * and provision() runs over that same list.
	 */
	private final String TAG = VPNProvisioningManager.class.getName();
    private List<VpnProfile> mVPNProfiles = null;
    private int mNumVpnProvisioned = 0;
    private Context mContext = null;
    private ProvisioningListener mCallback = null;

    // Impl of the abstraction layers on top of various objects used.
    private JunosDbAdapter mDBAdapterImpl = null;
    private JunosApplication mAppImpl = null;

    public VPNProvisioningManager(Context context, List<VpnProfile> profiles,
            ProvisioningListener callback) {
        mVPNProfiles = profiles;
        // Taken from the list size before anything is installed, so this counts the profiles
        // handed in, not the ones written successfully; a null list throws here.
        mNumVpnProvisioned = mVPNProfiles.size();
        mContext = context;
        mCallback = callback;

        mDBAdapterImpl = new JunosDbAdapter(mContext);
        mAppImpl = JunosApplication.getApplication();
    }

    public int getNumVpnProvisioned() {
        return mNumVpnProvisioned;
    }

    /**
     * Returns at once. The result only reaches the caller through the listener, which is invoked
     * on the worker thread, not on the caller's thread.
     */
    public void provision() {

        Log.d(TAG, "Provisioning VPN profiles.");

        // Provisioning is done in an asynchronous manner from a separate thread.
        new Thread(new Runnable() {
            public void run() {
                try {
                    installVpnProfiles(mVPNProfiles);
                    // 2 = VPN status type, 1 = success
                    mCallback.onProvisionComplete(EnterpriseUtil.PROVISION_TYPE_VPN, EnterpriseUtil.PROVISION_RESULT_SUCCESS);
                } catch (Exception ex) {
                    // Any failure, including a profile part way through the list, reports failure
                    // for the whole batch; profiles already written stay in the database.
                    Log.e(TAG, "Failed to provision VPN profiles.", ex);
                    // 2 = VPN status type, 0 = failure
                    mCallback.onProvisionComplete(EnterpriseUtil.PROVISION_TYPE_VPN, EnterpriseUtil.PROVISION_RESULT_FAIL);
                }
            }
        }).start();
    }

    /**
     * The name used for the lookup already carries the enterprise suffix, so a profile matches
     * only an earlier enterprise profile with the same base name. Each call appends the suffix
     * again to the profile objects, so a second run over the same list would look up different
     * names.
     */
    private void installVpnProfiles(List<VpnProfile> vpnProfiles)
            throws VPNProvisioningException {

        // Model for VPN provisioning process:
        // 1. If the <ProfileName> of the profile does not exist in database,
        //    create a new instance.
        // 2. Else, update the existing profile.
        synchronized (JunosDbAdapter.VpnProfileDbLock) {

            // Opened inside the lock so no other writer holding VpnProfileDbLock sees a
            // half-applied batch.
            mDBAdapterImpl.open();

            // Iterate through the list of VPN profiles provisioned and add
            // them to the database.
            for (VpnProfile profile : vpnProfiles)
            {
                // Add the enterprise suffix to profile names.
                profile.setName(
                        profile.getName() + " (" +
                        mContext.getResources().getString(
                                R.string.enterprise_vpn_profile_suffix) +
                        ")");

                // Set the provisioned flag (0x2) in the profile flags.
                int flags = profile.getFlags();
                flags |= JunosDbAdapter.FLAG_THIRD_PARTY;

                // Profiles with a certificate alias get the 0x80 flag.
                if (profile.getCertAlias() != null
                        && !TextUtils.isEmpty(profile.getCertAlias())) {
                    flags |= JunosDbAdapter.FLAG_LOCAL_CERT;
                }

                // Check if the profile already exists in the database.
                long id = mDBAdapterImpl.getProfileId(
                        profile.getName(), "enterprise");

                // A negative id from the lookup means no match; a negative id from createProfile
                // means the insert failed.
                if (id < 0) { // profile is not present in database

                    // Create new profile in the database.
                    Log.d(TAG, "Adding new profile '" +
                            profile.getName() + "'.");

                    id = mDBAdapterImpl.createProfile(
                        profile.getName(),
                        profile.getUrl(),
                        profile.getUsername(),
                        profile.getRealm(),
                        profile.getRole(),
                        profile.getCertPath(),
                        profile.getKeyPath(),
                        flags,
                        profile.getUuid(),
                        null,
                        profile.getThirdPartyPkgName(),
                        profile.getCertAlias(),
                        0,
                        0,
                        null);

                    // Check if the profile was created.
                    if (id < 0) {
                        // Failed to create a new profile.
                        mDBAdapterImpl.close();
                        // The adapter is closed before throwing because the close at the end of
                        // the loop is skipped; the lock is still released when the synchronized
                        // block exits.
                        throw new VPNProvisioningException(
                                "Failed to create profile '" +
                                        profile.getName() + "'.");
                    } else {
                        // if there is no default profile yet
                        // then set this profile as default
                        if (mAppImpl.getDefaultProfileID() < 0) {
                            // Only the first created profile becomes default when none is set;
                            // later profiles in the same batch do not replace it.
                            mAppImpl.setDefaultProfileID(id);
                        }
                    }
                } else { // profile exists in database

                    // Update profile contents in database.
                    Log.d(TAG, "Updating existing profile '" +
                            profile.getName() + "' (" + id + ").");

                    boolean success =
                        (mDBAdapterImpl.updateProfileEx(
                            id,
                            profile.getName(),
                            profile.getUrl(),
                            profile.getUsername(),
                            profile.getRealm(),
                            profile.getRole(),
                            profile.getCertPath(),
                            profile.getKeyPath(),
                            flags,
                            null,
                            profile.getThirdPartyPkgName(),
                            profile.getCertAlias(),
                            0,
                            0,
                            null)
                                ==
                        true);

                    if (false == success) {
                        // Failed to update the profile.
                        mDBAdapterImpl.close();
                        throw new VPNProvisioningException(
                                "Failed to update profile '" +
                                profile.getName() + "' (" + id + ").");
                    } else {
                        // The in-memory copy receives flags 0, not the computed flags written to
                        // the database, so the two can differ until the cached profile contents
                        // are refreshed below.
                        mAppImpl.updateProfileEx(
                            id,
                            profile.getName(),
                            profile.getUrl(),
                            profile.getUsername(),
                            profile.getRealm(),
                            profile.getRole(),
                            profile.getCertPath(),
                            profile.getKeyPath(),
                            0,
                            null,
                            profile.getThirdPartyPkgName(),
                            profile.getCertAlias(),
                            0,
                            0,
                            null);
                    }
                }
            }

            // Refresh the cached profile contents so that
            // new profiles are picked up.
            mDBAdapterImpl.refreshProfileContents();

            // Done with the provisioning/modifying of VPN profiles.
            mDBAdapterImpl.close();

        }
    }

    /**
     * An exception to indicate an error during VPN provisioning.
     */
    private static class VPNProvisioningException extends Exception {

        public VPNProvisioningException(String errorMessage) {
            super(errorMessage);
        }

    }

    // Substitution methods for Unit testing purposes only.
    public void setJunosDbAdapterMock(JunosDbAdapter mockDBAdapter) {
        mDBAdapterImpl = mockDBAdapter;
    }

    public void setJunosApplicationMock(JunosApplication mockApp) {
        mAppImpl = mockApp;
    }
}
