/*
 * Writes the parsed VPN profiles into the profile database on a background thread and reports one
 * VPN result to the callback. Under the shared database lock, each profile is renamed with a
 * localized suffix and looked up by that name and the "enterprise" package. Unknown profiles are
 * created; known ones are updated both in the database and in the application's in-memory copy. A
 * database failure stops the loop and is reported as a failure, and profiles saved before it stay
 * saved.
 */
package net.jalnero.junos.pulse.android.provisioning;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.enterprise.EnterpriseUtil;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class VpnProfileProvisioner
{
	private final String tag = VpnProfileProvisioner.class.getName();
	
	private List<VpnProfile> profiles = null;
	/**
	 * Taken from the list size at construction; the finish dialog shows it whether or not saving
	 * succeeds.
	 */
	private int count = 0;
	private Context context = null;
	private ProvisionCallback callback = null;
	private JunosDbAdapter dbAdapter = null;
	
	// Used to update the profile list.
	private JunosApplication app = null;
	
	public VpnProfileProvisioner(Context context, List<VpnProfile> profiles, ProvisionCallback callback)
	{
		this.profiles = profiles;
		count = profiles.size();
		this.context = context;
		this.callback = callback;
		
		dbAdapter = new JunosDbAdapter(this.context);
		app = JunosApplication.getApplication();
	}
	
	/**
	 * Returns at once; the result arrives later through onProvisionResult, called on the worker
	 * thread.
	 */
	public void provisionAsync()
	{
		Log.d(tag, "Provisioning VPN profiles.");

		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					saveProfiles(profiles);
					callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_VPN, EnterpriseUtil.PROVISION_RESULT_SUCCESS);
				}
				catch (Exception ex)
				{
					Log.e(tag, "Failed to provision VPN profiles.", ex);
					callback.onProvisionResult(EnterpriseUtil.PROVISION_TYPE_VPN, EnterpriseUtil.PROVISION_RESULT_FAIL);
				}
			}
			
		}).start(); 
	}
	
	public int getCount()
	{
		return count;
	}
	
	private void saveProfiles(List<VpnProfile> profiles) 
			throws ProvisionException
	{
		// The static lock serializes the whole open, write, refresh and close sequence with other
		// code holding the same lock.
		synchronized (JunosDbAdapter.VpnProfileDbLock)
		{
			dbAdapter.open();
			
			for (VpnProfile profile : profiles)
			{
				// The lookup below uses the suffixed name, so a connection named "Office" is
				// stored and matched as "Office (" plus the localized suffix plus ")".
				profile.setName(profile.getName() + " (" + context.getResources().getString(R.string.enterprise_vpn_profile_suffix) + ")");
				
				// FLAG_THIRD_PARTY is always added on top of the profile's own flags, and
				// FLAG_LOCAL_CERT only when a client certificate alias is set.
				int flags = profile.getFlags() | JunosDbAdapter.FLAG_THIRD_PARTY;
				
				if ((profile.getCertAlias() != null) && (!TextUtils.isEmpty(profile.getCertAlias())))
				{
					flags |= JunosDbAdapter.FLAG_LOCAL_CERT;
				}
				
				long id = this.dbAdapter.getProfileId(profile.getName(), "enterprise");
				
				if (id < 0)
				{
					Log.d(tag, "Adding new profile '" + profile.getName() + "'.");
					
					long newId = dbAdapter.createProfile(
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
					
					if (newId < 0)
					{
						// The adapter is closed before throwing because the exception leaves the
						// loop; profiles already written in this loop are not rolled back.
						dbAdapter.close();
						throw new ProvisionException("Failed to create profile '" + profile.getName() + "'.");
					}
					
					// A newly created profile becomes the default when the application reports no
					// default, shown as a negative id.
					if (app.getDefaultProfileID() < 0)
					{
						app.setDefaultProfileID(newId);
					}
				}
				else
				{
					Log.d(tag, "Updating existing profile '" + profile.getName() + "' (" + id + ").");
					
					boolean updated = dbAdapter.updateProfileEx(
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
							null);
					
					if (!updated)
					{
						dbAdapter.close();
						throw new ProvisionException("Failed to update profile '" + profile.getName() + "' (" + id + ").");
					}
					
					app.updateProfileEx(id, 
							profile.getName(), 
							profile.getUrl(), 
							profile.getUsername(), 
							profile.getRealm(), 
							profile.getRole(), 
							profile.getCertPath(), 
							profile.getKeyPath(), 
							0, // Flags not updated. 
							null, 
							profile.getThirdPartyPkgName(), 
							profile.getCertAlias(), 
							0,
							0,
							null);
				}
			}

			// Runs once after all profiles are written, and is skipped when a failure throws out
			// of the loop.
			dbAdapter.refreshProfileContents();
			dbAdapter.close();
		}
	}
	
	private static class ProvisionException extends Exception
	{
		public ProvisionException(String message)
		{
			super(message);
		}
	}
}
