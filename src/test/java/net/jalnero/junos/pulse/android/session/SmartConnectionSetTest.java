package net.jalnero.junos.pulse.android.session;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.jalnero.junos.pulse.android.smartconnectionset.ISmartConnectionSetListener;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetManager;
import net.jalnero.junos.pulse.android.smartconnectionset.SmartConnectionSetVpnProfile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import standin.GatewayServer;

/**
 * Runs under Robolectric, so the connectivity manager and network capabilities below are shadow
 * objects set up by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartConnectionSetTest {
    @Test
    public void picksTheReachableGateway() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given the internet capability, so the manager runs as if the
        // device were online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        int closed;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the first URL refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        try (GatewayServer gw = new GatewayServer("ann", "pw1").start()) {
            SmartConnectionSetVpnProfile profile = new SmartConnectionSetVpnProfile();
            // The set joins URLs with " | ". The unreachable URL comes first, so the gateway is
            // only picked if the manager moves past it.
            profile.setConnectionSet("https://127.0.0.1:" + closed + " | " + gw.getUrl());
            String[] resolved = new String[1];
            CountDownLatch done = new CountDownLatch(1);
            SmartConnectionSetManager scs = new SmartConnectionSetManager(profile, new ISmartConnectionSetListener() {
                // Every outcome counts the latch down, so the wait ends on errors too. Errors are
                // written as text so a failed assertion shows which outcome came.
                public void onFailOverUrlResolved(String url) { resolved[0] = url; done.countDown(); }
                public void onFailOverUrlResolveError(int errCode) { resolved[0] = "error " + errCode; done.countDown(); }
                public void onFailOverUrlsNotReachable() { resolved[0] = "none"; done.countDown(); }
            });
            scs.getNextFailOverUrl();
            // On timeout, await only returns false; resolved[0] stays null and the assertion below
            // fails.
            done.await(20, TimeUnit.SECONDS);
            assertEquals(gw.getUrl(), resolved[0]);
        }
    }
}
