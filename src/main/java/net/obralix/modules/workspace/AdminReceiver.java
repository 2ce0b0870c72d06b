/*
 * Receives the platform's device-admin broadcasts and forwards them to the wrapper, policy and
 * workspace modules looked up in ModuleRegistry. Enable and disable events first tell the wrapper
 * about the new admin state. They then reapply policy only if the wrapper reports the admin as
 * active. Provisioning completion initialises the application, restores VPN profiles and
 * preferences from the provisioning extras, notifies the workspace and may open the launch screen.
 * Modules are looked up on each broadcast, and the receiver keeps no state of its own.
 */
package net.obralix.modules.workspace;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import org.slf4j.Logger;

import net.obralix.infra.CommonUtils;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.policy.IPolicy;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.obralix.R;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.LaunchActivity;

public class AdminReceiver extends DeviceAdminReceiver {
    static Logger sLogger = CommonUtils.getCallerLogger();
    public static final String PREFS_NAME = "dpcPrefs";

    public static final String TAG = "AdminReceiver";

    /**
     * Pairs a fixed package string with this class's name to form the admin component identity.
     */
    static public ComponentName getComponentName(Context context) {
        return new ComponentName("net.obralix.obralix", AdminReceiver.class.getName());
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(TAG, IAndroidWrapper.class, null);
        if (wrapper != null) {
            // When the wrapper blocks disabling, the protection message is returned as the warning
            // text the system shows before the user confirms; otherwise super supplies the
            // default.
            if(wrapper.isDisableBlocked()) {
                return context.getString(R.string.pws_workspace_protected);
            }
        }
        return super.onDisableRequested(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(TAG, IAndroidWrapper.class, null);

        // Sent whether or not the wrapper still lists the admin, as it may until this broadcast ends.
        if (wrapper != null) {
            sLogger.debug(TAG, "onDisabled: Pulse secure is disabled from device admin ");
            wrapper.sendDeviceAdminEnabledIntent(context, false);
        }

        IPolicy policy = ModuleRegistry.getProxy(TAG, IPolicy.class, null);

        // Applies the policy only when the wrapper still reports the admin as active after the
        // sync above.
        if (policy != null && wrapper != null && wrapper.isPulseAppDeviceAdmin()) {
            policy.applyPolicy();
        }
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(TAG, IAndroidWrapper.class, null);

        // The enabled intent is sent only while the wrapper does not yet list the admin, so a
        // repeated enable broadcast does not announce it again.
        if (wrapper != null && !wrapper.isPulseAppDeviceAdmin()) {
            sLogger.debug(TAG, "onEnabled: Pulse secure is enabled as device admin");
            wrapper.sendDeviceAdminEnabledIntent(context, true);
        }

        IPolicy policy = ModuleRegistry.getProxy(TAG, IPolicy.class, null);

        // Checked after the send above, so policy is applied only if the wrapper then reports the
        // admin as active.
        if (policy != null && wrapper != null && wrapper.isPulseAppDeviceAdmin()) {
            policy.applyPolicy();
        }
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        super.onPasswordChanged(context, intent);
        // An IllegalArgumentException from the lookup or the call is logged rather than rethrown,
        // so a missing workspace module does not crash the broadcast.
        try {
            IWorkspace workSpace = ModuleRegistry.getProxy(TAG, IWorkspace.class, null);
            workSpace.onPasswordChanged();
        }
        catch(java.lang.IllegalArgumentException ex) {
            sLogger.error("No module for interface", ex);
        }
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        super.onPasswordExpiring(context, intent);
        ModuleRegistry.getProxy(TAG, IAndroidWrapper.class, null).requestNewPassword();
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        super.onPasswordSucceeded(context, intent);
    }

    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        sLogger.debug("DPC managed profile created");

        // The application is initialised, if needed, before any module is looked up or used below.
        DpcApplication app = (DpcApplication)context.getApplicationContext();
        app.initDpcIfNeeded();

        app.startLocationMonitoring();

        IAndroidWrapper wrapper = ModuleRegistry.getProxy(TAG, IAndroidWrapper.class, null);

        PersistableBundle extras = intent.getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE);

        // Extras are optional; without them nothing is restored and provisioning goes straight on
        // to the workspace notice. VPN profiles are restored before the wrapper's preferences.
        if (null != extras) {
            VpnProfileManager vpnMgr = new VpnProfileManager(context);
            vpnMgr.restoreProfilesFromBundle(extras);
            wrapper.restorePrefsFromBundle(extras);
        }

        IWorkspace workspace = ModuleRegistry.getProxy(TAG, IWorkspace.class, null);
        // Sent as an empty message with all fields null, after any restore above.
        workspace.profileCreated(new IWorkspace.ProfileCreatedMsg());

        // Launch the main activity when setup is complete, if required.
        if (wrapper.isLaunchRequired()) {
            Intent launch = new Intent(context, LaunchActivity.class);
            // The new-task flag is required to start an activity from a receiver's context, which
            // is not an activity.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
