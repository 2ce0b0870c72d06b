package net.obralix.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.facebook.react.bridge.JavaOnlyMap;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.modules.workspace.OnDemandPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connection screens as JS drives them through the "ConnectionControl" module. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionControlTest {

    private static JavaOnlyMap profile(String name, String url) {
        return JavaOnlyMap.of("serverURL", url, "connectionName", name, "userName", "ann",
                "connectionType", "1", "selectedCert", new JavaOnlyMap());
    }

    @Test
    public void profilesAddEditEnableDeleteAndALaterStartSeesThem() throws Exception {
        Bridge ui = new Bridge();
        assertEquals("resolve: 0", ui.call("ConnectionControl.addConnection", profile("Office", "https://vpn.example.test/staff")));
        assertEquals("reject: 104 ", ui.call("ConnectionControl.addConnection", profile("office", "https://other.example.test")));
        String list = ui.call("ConnectionControl.getConnections");
        assertTrue(list, list.contains("connectionName=Office") && list.contains("serverURL=https://vpn.example.test/staff"));

        assertEquals("resolve: 0", ui.call("ConnectionControl.editConnection", JavaOnlyMap.of(
                "serverURL", "https://vpn.example.test/hq", "existingConnectionName", "Office",
                "connectionName", "HQ", "userName", "bob", "realm", "Staff", "selectedCert", new JavaOnlyMap())));
        assertEquals("resolve: 0", ui.call("ConnectionControl.enableConnection", "HQ", true));
        assertTrue(ui.js.events.contains("connectionStatusEventConfigChange {}"));

        // a later start: the app's profile list is read back from the database, as its start does
        net.jalnero.junos.pulse.android.JunosApplication.getApplication().setProfiles(new java.util.ArrayList<>());
        net.jalnero.junos.pulse.android.JunosApplication.getApplication().refreshProfiles();
        Bridge later = new Bridge();
        String details = later.call("ConnectionControl.getConnectionDetails", "HQ");
        assertTrue(details, details.contains("serverURL=https://vpn.example.test/hq") && details.contains("userName=bob")
                && details.contains("realm=Staff") && details.contains("connectionIsEnable=true"));
        assertEquals("resolve: 0", later.call("ConnectionControl.deleteConnection", "HQ"));
        assertEquals("resolve: []", later.call("ConnectionControl.getConnections"));
    }

    @Test
    public void classicProfileWithoutTypeOrCertificateIsAdded() throws Exception {
        Bridge ui = new Bridge();
        assertEquals("resolve: 0", ui.call("ConnectionControl.addConnection", JavaOnlyMap.of(
                "serverURL", "https://vpn.example.test", "connectionName", "Office", "userName", "ann")));
    }

    @Test
    public void editAndEnableRefuseUnknownNamesAndBadUrls() throws Exception {
        Bridge ui = new Bridge();
        ui.call("ConnectionControl.addConnection", profile("Lab", "https://lab.example.test"));
        ui.call("ConnectionControl.addConnection", profile("Home", "https://home.example.test"));
        JavaOnlyMap rename = JavaOnlyMap.of("serverURL", "https://lab.example.test", "existingConnectionName", "Lab",
                "connectionName", "Home", "selectedCert", new JavaOnlyMap());
        assertEquals("reject: 104 ", ui.call("ConnectionControl.editConnection", rename));
        rename.putString("serverURL", "lab.example.test");
        rename.putString("connectionName", "Lab 2");
        assertEquals("reject: CONNECTION_ERROR_INVALIDCONFIGURATION ", ui.call("ConnectionControl.editConnection", rename));
        assertEquals("reject: 103 ", ui.call("ConnectionControl.enableConnection", "Nowhere", true));
        assertEquals("reject: 102 ", ui.call("ConnectionControl.addConnection", profile("Bad", "not a url")));
    }

    @Test
    public void theZtaDefaultQueryIsAnswered() throws Exception {
        assertEquals("resolve: false", new Bridge().call("ConnectionControl.shouldMakeZtaConnAsDefault"));
    }

    @Test
    public void statusQueryAndPollingEventsUntilTurnedOff() throws Exception {
        Bridge ui = new Bridge();
        ui.call("ConnectionControl.addConnection", profile("Office", "https://vpn.example.test"));
        assertEquals("resolve: {connectionState=4.0}", ui.call("ConnectionControl.getConnectionStatus", "Office"));
        assertEquals("reject: CONNECTION_ERROR_INVALIDIDORNAME ", ui.call("ConnectionControl.postConnectionAdvDetails", "Nowhere", true));
        assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postConnectionAdvDetails", "Office", true));
        assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postGatewayDynamicDetails", "gw1", true));
        assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postGatewayConnectionStatus", "gw1", true));
        long end = System.currentTimeMillis() + 5000;
        while (ui.js.events.size() < 3 && System.currentTimeMillis() < end) Thread.sleep(50);
        String events = ui.js.events.toString();
        assertTrue(events, events.contains("advConnectionDetailEvent {connectionReceivedData=0, connectionSentData=0"));
        assertTrue(events, events.contains("advancedConnectionDetailsGWDynamicDetailEvent {"));
        assertTrue(events, events.contains("advancedConnectionDetailsGWStatusEvent {}"));

        assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postConnectionAdvDetails", "Office", false));
        Thread.sleep(2500);
        int sent = ui.js.events.size();
        Thread.sleep(2500);
        assertEquals(sent, ui.js.events.size());
    }

    /** Starting the gateway pollers again (as a screen shown again does) leaves one poller of each. */
    @Test
    public void gatewayPollingStartedTwiceSendsEachEventOncePerCycle() throws Exception {
        Bridge ui = new Bridge();
        for (int i = 0; i < 2; i++) {
            assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postGatewayDynamicDetails", "gw1", true));
            assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postGatewayConnectionStatus", "gw1", true));
        }
        Thread.sleep(1000);
        java.util.List<String> before = new java.util.ArrayList<>(ui.js.events);
        Thread.sleep(2000); // one two-second cycle
        java.util.List<String> cycle = new java.util.ArrayList<>(ui.js.events.subList(before.size(), ui.js.events.size()));
        assertEquals("resolve: GENERAL_SUCCESS", ui.call("ConnectionControl.postGatewayDynamicDetails", "gw1", false));
        assertEquals(cycle.toString(), 1, cycle.stream().filter(e -> e.startsWith("advancedConnectionDetailsGWDynamicDetailEvent ")).count());
        assertEquals(cycle.toString(), 1, cycle.stream().filter(e -> e.startsWith("advancedConnectionDetailsGWStatusEvent ")).count());
    }

    /** Turning a connection off is refused, not reported as done while it is made the default. */
    @Test
    public void disablingAConnectionIsRefusedAndLeavesTheDefault() throws Exception {
        Bridge ui = new Bridge();
        ui.call("ConnectionControl.addConnection", profile("Office", "https://vpn.example.test"));
        ui.call("ConnectionControl.addConnection", profile("Home", "https://home.example.test"));
        assertEquals("reject: 101 ", ui.call("ConnectionControl.enableConnection", "Home", false));
        assertTrue(ui.call("ConnectionControl.getConnectionDetails", "Home").contains("connectionIsEnable=false"));
        assertTrue(ui.call("ConnectionControl.getConnectionDetails", "Office").contains("connectionIsEnable=true"));
    }

    @Test
    public void bookmarkOpensInTheBrowserScreenAndGoesToTheHistory() throws Exception {
        Bridge ui = new Bridge();
        assertEquals("resolve: 0", ui.call("ConnectionControl.loadBookmark", JavaOnlyMap.of("connectionGenericName", "Wiki",
                "connectionGenericUrl", "https://wiki.example.test/start", "connectionGenericIsExternal", false)));
        android.content.Intent web = org.robolectric.Shadows.shadowOf(ui.screen).getNextStartedActivity();
        assertEquals("net.jalnero.junos.pulse.android.ui.WebActivity", web.getComponent().getClassName());
        assertEquals("https://wiki.example.test/start", web.getStringExtra("URL"));
        String history = ui.call("ConnectionControl.getBookmarkHistroy", new JavaOnlyMap());
        assertTrue(history, history.contains("{Wiki=https://wiki.example.test/start}"));
        assertEquals("resolve: 0", ui.call("ConnectionControl.clearBookmarkHistroy", new JavaOnlyMap()));
        assertTrue(ui.call("ConnectionControl.getBookmarkHistroy", new JavaOnlyMap()).endsWith("=[]}"));
    }

    /** Saving a profile again (as its edit screen does) keeps the password of its certificate file. */
    @Test
    public void savingAProfileAgainKeepsItsCertificatePassword() {
        VpnProfileManager profiles = new VpnProfileManager(RuntimeEnvironment.getApplication());
        long id = profiles.saveConnection(-1, "Cert", "https://vpn.example.test", "ann", 0, null, null, "/sdcard/cert.p12",
                null, null, "p12pass", true, null, VpnProfile.Trigger.Manual.ordinal(), 0, null);
        JunosApplication.getApplication().refreshProfiles(); // a later start reads it back
        VpnProfile cert = profiles.getProfile(id);
        cert.setUsername("bob");
        profiles.updateProfile(cert);
        JunosApplication.getApplication().refreshProfiles();
        assertEquals("p12pass", profiles.getProfile(id).getCertPassword());
    }

    /** Editing a manual profile leaves the on-demand VPN of another profile as it is. */
    @Test
    public void editingAManualProfileKeepsTheOnDemandVpn() {
        Application app = RuntimeEnvironment.getApplication();
        VpnProfileManager profiles = new VpnProfileManager(app);
        profiles.saveConnection(-1, "Corp", "https://corp.example.test", "", 0, null, null, null, null,
                "PULSE_CERTIFICATE", true, null, VpnProfile.Trigger.OnDemand.ordinal(), 0, null);
        long home = profiles.saveConnection(-1, "Home", "https://home.example.test", "ann", 0, null, null, null, null,
                null, true, null, VpnProfile.Trigger.Manual.ordinal(), 0, null);
        OnDemandPresenter onDemand = OnDemandPresenter.getInstance(app);
        onDemand.onOnDemandInfoShown(); // the user accepted the on-demand info
        profiles.updateProfile(profiles.getProfile(home));
        assertSame(onDemand, OnDemandPresenter.getInstance(app));
    }
}
