package net.obralix.modules.workspace;

import static net.obralix.ScreensConnectTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Base64;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpn.UILessConnection;
import net.jalnero.junos.pulse.android.vpnservice.ShadowVpnBuilder;
import net.jalnero.junos.pulse.android.vpnservice.VpnService;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.obralix.modules.vpn.OnDemandVPN;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.vpn.VpnState;
import net.obralix.pws.ui.OnDemandInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import standin.GatewayServer;
import standin.StandinCa;

/**
 * On-demand, resumed: the on-demand profile itself signed in after the app's start (no profile change
 * since) and its tunnel up; the on-demand start, once its info is accepted, takes that session over
 * (TunnelEstablished) and arms the profile's idle time-out. A class of its own: OnDemandStartTest's
 * run leaves the presenter's static state behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnBuilder.class)
public class OnDemandResumeTest {

    @Test
    public void onDemandProfileSignedInIsResumed() throws Exception {
        java.security.Security.addProvider(new org.spongycastle.jce.provider.BouncyCastleProvider());
        Application app = RuntimeEnvironment.getApplication();
        JunosApplication jApp = JunosApplication.getApplication();
        StandinCa ca = new StandinCa("Device CA");
        try (GatewayServer gw = new GatewayServer("nobody", "-").mobileParams().trustClientCertificates(ca.cert).start()) {
            JunosApplication.acceptedNewCertDialog = true;
            // the on-demand profile with its device certificate (as UILessConnectionTest saves one), idle time-out 5 minutes
            KeyPair kp = StandinCa.newKeyPair(2048);
            File p12 = new File(app.getFilesDir(), "corp.p12");
            Files.write(p12.toPath(), Base64.getDecoder().decode(
                    ca.pkcs12("device", kp.getPrivate(), ca.issue("CN=corp", kp.getPublic(), 30, null), "p12pass")));
            JunosDbAdapter db = new JunosDbAdapter(app).open();
            db.createProfile("Corp", gw.getUrl(), "", "", "", p12.getPath(), "", 0, "uuid-corp", null, "", "",
                    VpnProfile.Trigger.OnDemand.ordinal(), 5, null);
            SettingsUtil.setStringValueForKey(db.getCertPasswordKey("Corp"), "p12pass");
            db.refreshProfileContents();
            db.close();
            // VPN consent given earlier; the system binds the app's VPN service when the app asks
            ShadowVpnService.setPrepareResult(null);
            VpnServiceIcs service = Robolectric.buildService(VpnServiceIcs.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, VpnServiceIcs.class), service.onBind(new Intent()));
            new UILessConnection(app, jApp.getProfile("Corp")).certificateLogin();
            await(() -> jApp.getVpnConn().getStateInt() == VpnService.NCUI_STATUS_CONNECTED);
            assertEquals(VpnState.Connected, new VpnProfileManager(app).getVpnState());

            // the on-demand start (as the home screen calls it for the on-demand card) shows its info; the user accepts it
            OnDemandPresenter.getInstance(app).startOnDemandVpn();
            Intent info = shadowOf(app).getNextStartedActivity();
            assertEquals(OnDemandInfoActivity.class.getName(), info.getComponent().getClassName());
            Robolectric.buildActivity(OnDemandInfoActivity.class, info).setup();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(OnDemandVPN.State.TunnelEstablished, OnDemandPresenter.getInstance(app).getOnDemandVPNState());
            assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(a -> a.operation != null
                    && OnDemandVPN.OnDemandAlarmBroadcastReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));

            jApp.getVpnConn().stopVpn();
            await(() -> jApp.getVpnConn().getStateInt() == VpnService.NCUI_STATUS_DISCONNECTED);
            assertEquals(VpnState.Disconnected, new VpnProfileManager(app).getVpnState());
        }
    }

    /** A restart asked while the on-demand VPN monitors (a reconnect, leaving the office Wi-Fi) leaves it monitoring. */
    @Test
    public void restartWhileMonitoringKeepsMonitoring() {
        OnDemandPresenter presenter = OnDemandPresenter.getInstance(RuntimeEnvironment.getApplication());
        presenter.onCertificateAliasMatch(); // the user picked the profile's certificate: monitoring
        presenter.restartOnDemandVpn();
        assertEquals(OnDemandVPN.State.Monitoring, presenter.getOnDemandVPNState());
        presenter.stopOnDemandVpn();
    }
}
