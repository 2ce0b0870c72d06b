package net.obralix.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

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
 * The ActiveSync certificate. A device registered with the controller (the app's ProtoImpl,
 * as MainApplication registers it) fetches its policy; the policy asks for an ActiveSync certificate
 * from SCEP, so the app enrols with the controller's SCEP configuration and the UPN customizer and
 * keeps the issued certificate. Sandbox of its own: the app's singletons outlive a test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obralix.csr")
public class ActiveSyncCertificateTest {

    @Test
    public void policyEnrolsTheActiveSyncCertificateWithTheUpn() throws Exception {
        String base = ControllerServer.start();
        ControllerServer.setPolicy("{\"properties\":{\"activesync_allow_authentication_via_certificate\":true,"
                + "\"activesync_use_scep_certificate\":true}}");
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        IWorkspaceRestProtocol proto = ModuleRegistry.getProxy(this, IWorkspaceRestProtocol.class, null);

        // the controller is named, the device registered with a registration key, the policy fetched
        AuthTypeMsg authType = new AuthTypeMsg();
        authType.url = base;
        authType.realm = "https://pin.acme.example";
        proto.getAuthType(authType);
        RegisterMsg register = new RegisterMsg();
        register.reg_key = "4711238";
        register.user_email = "ann@corp.acme.example";
        proto.register(register);
        SessionJobsTest.awaitMain(() -> !wrapper.getPrefs().getString("workspaceId", "").isEmpty());
        proto.requestPolicy();
        SessionJobsTest.awaitMain(() -> "true".equals(wrapper.getPrefs().getString("activeSyncScepCertInstalled", null))
                && wrapper.getPrefs().getString("activeSyncScepCertPassword", null) != null);

        CertificateKeyPair kept = Pkcs12Utils.parsePkcs12(wrapper.getPrefs().getString("activeSyncScepCert", null),
                wrapper.getPrefs().getString("activeSyncScepCertAlias", null),
                wrapper.getPrefs().getString("activeSyncScepCertPassword", null));
        X509Certificate cert = kept.getCertificate();
        cert.verify(ScepServer.CA.cert.getPublicKey());
        assertEquals(ScepServer.ISSUED.get(ScepServer.ISSUED.size() - 1), cert);
        // the request carried the user's UPN: as the subject's e-mail and in the alternative names
        assertTrue(cert.getSubjectX500Principal().toString().contains("ann@corp.acme.example"));
        PKCS10CertificationRequest csr = ScepServer.SIGNED.get(ScepServer.SIGNED.size() - 1);
        Extensions ext = Extensions.getInstance(csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)[0]
                .getAttrValues().getObjectAt(0));
        GeneralName[] names = GeneralNames.fromExtensions(ext, Extension.subjectAlternativeName).getNames();
        assertEquals(GeneralName.otherName, names[0].getTagNo());
        assertEquals("ann@corp.acme.example", names[1].getName().toString());
    }
}
