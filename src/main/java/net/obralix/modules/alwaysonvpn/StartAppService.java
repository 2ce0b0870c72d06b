package net.obralix.modules.alwaysonvpn;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.AlwaysOnVpnUtil;
import net.obralix.modules.vpn.VpnProfileManager;

/**
 * Runs the always-on VPN's work that AlwaysOnVpnProfileState enqueues: a start of the connection
 * (or the device leaving doze) connects the always-on profile (by its trigger, or the one the
 * managed configuration names) unless its session is signed in already; a connected session is
 * only noted.
 */
public class StartAppService extends JobIntentService {
    private static final String TAG = "StartAppService";
    /**
     * JobIntentService needs one fixed job ID per service class. All work enqueued here shares
     * 5741, so no other service may use it.
     */
    private static final int JOB_ID = 5741;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StartAppService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onHandleWork action=" + action);
        // A connected session needs nothing more, so this action stops before any profile lookup
        // or connect.
        if (AlwaysOnVpnProfileState.ACTION_REPORT_SESSION_CONNECTED.equals(action)) {
            return;
        }
        VpnProfileManager profileManager = new VpnProfileManager(JunosApplication.getApplication());
        VpnProfile profile = profileManager.getAlwaysOnProfile();
        // With no profile marked always-on, fall back to the profile named in the managed
        // configuration.
        if (profile == null) {
            profile = profileManager.getProfile(AlwaysOnVpnUtil.getInstance().getProfileName());
        }
        if (profile == null) {
            Log.d(TAG, "no always-on profile");
            return;
        }
        // This keeps a start or doze exit from opening a second connection over a session that is
        // already signed in.
        if (profileManager.isSignedIn()) {
            Log.d(TAG, "always-on session already signed in");
            return;
        }
        profileManager.connect(profile);
    }
}
