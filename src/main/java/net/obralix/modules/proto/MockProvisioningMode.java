/*
 * Answers provisioning-mode checks with canned replies to the client listener: a URL picks the
 * mode by substring, otherwise an email alone yields PWS.
 */
package net.obralix.modules.proto;

import net.obralix.infra.BaseModule;

public class MockProvisioningMode
        extends BaseModule<ICheckProvisioningMode.ProvisioningModeListener>
        implements ICheckProvisioningMode {

    @Override
    public void checkMode(CheckProvisioningModeMsg msg) {
        // The URL wins over the email; with both null, no callback is made.
        if (msg.getUrl() != null) {
            final ProvisioningModeResponseMsg res;
            // Lowercasing makes matching case-insensitive, so a URL containing "VPN" still
            // matches.
            final String lowerUrl = msg.url.toString().toLowerCase();
            if (lowerUrl.contains("pws")) {
                res = new ProvisioningModeResponseMsg(ApplicationMode.PWS, "http://host.unused", "", null);
            } else if (lowerUrl.contains("sa") || lowerUrl.contains("vpn")) {
                res = new ProvisioningModeResponseMsg(ApplicationMode.PWS, "http://host.unused", "", null);
            } else {
                // Any other URL gets UNKNOWN, with every other field null.
                res = new ProvisioningModeResponseMsg(ApplicationMode.UNKNOWN, null, null, null);
            }
            getClient().onModeResponse(res);
        } else if (msg.getEmail() != null) {
            getClient().onModeResponse(new ProvisioningModeResponseMsg(
                    ApplicationMode.PWS,"http://host.unused", "", null));
        }
    }

}
