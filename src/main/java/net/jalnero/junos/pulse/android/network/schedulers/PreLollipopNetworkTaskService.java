/*
 * When a scheduled job fires, this service checks for a connected active network. If there is one,
 * it reads a profile name from the job extras, looks up that VPN profile and starts a certificate
 * login through a connection object that has no UI. Both paths report the job as finished at once.
 */
package net.jalnero.junos.pulse.android.network.schedulers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;

public class PreLollipopNetworkTaskService extends JobService {

    /**
     * Shared tag for every log line this service writes.
     */
    private String TAG = "PreLollipopNetworkTaskService";

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d(TAG ,"Stealth Mode: Job Service started!");
        boolean isNetworkConnected;
        VpnProfile vpnProfile;
        ConnectivityManager cm =
                (ConnectivityManager) JunosApplication.getApplication()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // must come before isConnected.
        isNetworkConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (isNetworkConnected) {
            Log.d(TAG ,"Stealth Mode: Network is connected!");
            // The scheduler must put the profile name under this key in the job extras.
            String profileName = params.getExtras().getString(NetworkTaskHelper.PROFILE_NAME_KEY);
            vpnProfile = JunosApplication.getApplication().getProfile(profileName);
            UILessConnection uiLessConn = new UILessConnection
                    (JunosApplication.getApplication(), vpnProfile);
            uiLessConn.certificateLogin();
        } else {
            Log.d(TAG ,"Stealth Mode: Network is not connected!");
        }
        // Returning false tells the dispatcher no work is still running, so the job is complete
        // and its resources are released.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(TAG ,"Stealth Mode: Job service cancelled!");
        // False tells the dispatcher not to retry the job after it is cancelled.
        return false;
    }

}
