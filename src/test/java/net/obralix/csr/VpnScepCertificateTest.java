package net.obralix.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.cert.X509Certificate;

import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.system.IAndroidWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.ControllerServer;
import standin.ScepServer;

/**
 * The VPN certificate from SCEP, as the policy asks for it. The device registered with the
 * controller (the app's ProtoImpl) fetches its policy: the request waits for the CA's approval, the
 * next policy fetch polls and installs it, and once renewal is due the next one renews it with the
 * same key. Sandbox of its own: the app's singletons outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obralix.modules.scep")
public class VpnScepCertificateTest {
    private IAndroidWrapper wrapper;

    private X509Certificate kept() {
        return Pkcs12Utils.parsePkcs12(wrapper.getPrefs().getString("SCEP_VPN_CERT", null), "SCEP_CERTIFICATE_ALIAS",
                wrapper.getPrefs().getString("SCEP_VPN_PASSWORD", null)).getCertificate();
    }

    @Test
    public void pendingRequestPolledThenRenewed() throws Exception {
        String base = ControllerServer.start();
        ControllerServer.setPolicy("{\"properties\":{\"vpn_enabled\":true,\"vpn_certificate_auth\":true,"
                + "\"vpn_use_scep_certificate\":true}}");
        wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        IWorkspaceRestProtocol proto = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);
        AuthTypeMsg authType = new AuthTypeMsg();
        authType.url = base;
        authType.realm = "https://pin.acme.example";
        proto.getAuthType(authType);
        RegisterMsg register = new RegisterMsg();
        register.reg_key = "5512340";
        register.user_email = "vic@acme.example";
        proto.register(register);
        SessionJobsTest.awaitMain(() -> !wrapper.getPrefs().getString("workspaceId", "").isEmpty());

        ScepServer.requireApproval = true;
        try {
            proto.requestPolicy();
            SessionJobsTest.awaitMain(() -> "true".equals(wrapper.getPrefs().getString("SCEP_VPN_PENDING", null)));
            ScepServer.approveAll();
        } finally {
            ScepServer.requireApproval = false;
        }
        proto.requestPolicy();
        // the pending flag is cleared once the certificate is kept
        SessionJobsTest.awaitMain(() -> "false".equals(wrapper.getPrefs().getString("SCEP_VPN_PENDING", null)));
        assertEquals("true", wrapper.getPrefs().getString("scepVpnCertInstalled", null));
        X509Certificate first = kept();
        first.verify(ScepServer.CA.cert.getPublicKey());
        assertEquals(true, first.getSubjectX500Principal().getName().contains("CN=vic"));

        // the renewal alarm marks renewal due; the next policy fetch renews with the same key
        wrapper.getPrefs().putString("SCEP_VPN_CERT_RENEW", "true");
        proto.requestPolicy();
        SessionJobsTest.awaitMain(() -> "false".equals(wrapper.getPrefs().getString("SCEP_VPN_CERT_RENEW", null)));
        X509Certificate renewed = kept();
        assertNotEquals(first.getSerialNumber(), renewed.getSerialNumber());
        assertEquals(first.getPublicKey(), renewed.getPublicKey());
        renewed.verify(ScepServer.CA.cert.getPublicKey());
    }
}
