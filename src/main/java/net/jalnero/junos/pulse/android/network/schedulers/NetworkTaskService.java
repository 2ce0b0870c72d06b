/*
 * Runs the jobs queued by NetworkTaskScheduler and GatewayRecoveryScheduler and tells them apart
 * by the gateway recovery flag in the extras. A recovery job posts, one second later, a broadcast
 * carrying the application's unreachable gateway list to a receiver named by class string. Any
 * other job clears NetworkTaskScheduler.jobScheduled, looks up the named VPN profile, reloading
 * profiles from the database if it is missing, and starts a certificate login through
 * UILessConnection, finishing the job when the login reports success or failure.
 */
package net.jalnero.junos.pulse.android.network.schedulers;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import java.io.Serializable;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;

public class NetworkTaskService extends JobService {

    private String logTag = "NetworkTaskService";

    @Override
    public boolean onStartJob(final JobParameters params) {

        Log.d(logTag, "Stealth Mode: Job Service started!");

        PersistableBundle extras = params.getExtras();

        // Extras from NetworkTaskScheduler lack this key, so the default false sends those jobs
        // down the profile path.
        boolean isGatewayRecoveryScheduler = extras.getBoolean(GatewayRecoveryScheduler.gwRecoveryTaskKey, false);

        Log.d(logTag, "onStartJob: gwrecoverytask = "+ isGatewayRecoveryScheduler);

        if (isGatewayRecoveryScheduler) {
            // The broadcast is sent by gatewayRetryTask on this service's handler after 1000 ms;
            // returning true marks the job as still running.
            handler.postDelayed(gatewayRetryTask, 1000);
            return true;
        }

        String profileName = params.getExtras().getString(NetworkTaskScheduler.profileNameKey);

        // Cleared as soon as the job runs, so a later startJob call can queue the next one even if
        // this attempt fails.
        NetworkTaskScheduler.jobScheduled =  false;

        VpnProfile vpnProfile = JunosApplication.getApplication().getProfile(profileName);

        if(vpnProfile == null) {
            Log.d(logTag, "onStartJob: vpnProfile is empty");
            JunosApplication app = JunosApplication.getApplication();
            JunosDbAdapter profileDbAdapter = new JunosDbAdapter(app);
            // The shared lock serializes this profile reload with other code holding the same
            // lock; the database is read only when the application says a read is due, and
            // markReadFromDB runs either way.
            synchronized (JunosDbAdapter.VpnProfileDbLock) {
                if (app.shouldReadFromDB()) {
                    profileDbAdapter.open();
                    try {
                        profileDbAdapter.refreshProfileContents();
                    }
                    catch (SQLException e) {
                        Log.d("VPNKnox", "onCreate: SQL exception: " + e);
                    }
                    finally {
                        profileDbAdapter.close();
                    }
                }
                app.markReadFromDB();
            }
            vpnProfile = JunosApplication.getApplication().getProfile(profileName);
            Log.d(logTag, "onStartJob: vpnProfile refreshed:"+(vpnProfile != null));

            // With no profile even after the reload there is nothing to connect, so the method
            // returns without starting a login.
            if(vpnProfile == null)
                return true;
        }

        UILessConnection uiLessConnection = new UILessConnection(JunosApplication.getApplication(),
                vpnProfile);
        // Both outcomes finish the job with reschedule false, so a failed login is not retried by
        // JobScheduler.
        uiLessConnection.setListener(new UILessConnection.Listener() {
            @Override
            public void onConnectionSuccess() {
                jobFinished(params, false);
            }

            @Override
            public void onConnectionFailure(String errorMsg) {
               jobFinished(params, false);
            }

            @Override
            public void onHCRemediationGotoMonitoring() {
                // no impl required
            }
        });

        uiLessConnection.certificateLogin();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d(logTag, "Stealth Mode: Job service stopped!");
        NetworkTaskScheduler.jobScheduled = false;
        // Returning false tells JobScheduler not to reschedule a job it stopped; the flag is
        // cleared so a new job can be queued.
        return false;
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the service.
     */
    final Handler handler = new Handler();

    final Runnable gatewayRetryTask = new Runnable() {
        @Override
        public void run() {
            // The explicit class name targets one receiver inside the application package; the
            // gateway list is cast to Serializable, so it must be a serializable list type.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("gateway_list", (Serializable)
                                                    JunosApplication.getApplication().getUnreachableSDPGatewayList());
            intent.putExtras(bundle);
            intent.setAction("net.obralix.modules.receiver.GATEWAY_SESSION_RETRY");
            intent.setClassName(JunosApplication.getApplication(), "net.obralix.modules.receiver.SdpGatewayRetryReceiver");
            intent.putExtra("GATEWAY_RESUME_FROM_XPLATFORM", false);
            JunosApplication.getApplication().sendBroadcast(intent);
        }
    };
}
