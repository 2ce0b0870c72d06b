package net.obralix.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        Bridge later = new Bridge();
        String details = later.call("ConnectionControl.getConnectionDetails", "HQ");
        assertTrue(details, details.contains("serverURL=https://vpn.example.test/hq") && details.contains("userName=bob")
                && details.contains("realm=Staff") && details.contains("connectionIsEnable=true"));
        assertEquals("resolve: 0", later.call("ConnectionControl.deleteConnection", "HQ"));
        assertEquals("resolve: []", later.call("ConnectionControl.getConnections"));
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
}
