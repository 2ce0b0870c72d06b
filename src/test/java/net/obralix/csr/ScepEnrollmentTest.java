package net.obralix.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.CertificateScepResponseMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import standin.ScepServer;

/**
 * SCEP certificate enrollment through the CertificateEnroller module as the application registers
 * it: enrol, a pending request polled once approved, and a refused challenge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScepEnrollmentTest {

    private static CertificateScepResponseMsg config(String user) {
        CertificateScepResponseMsg cfg = new CertificateScepResponseMsg();
        // Each call gets a base URL from ScepServer.start().
        cfg.scep_url = ScepServer.start() + "/scep";
        cfg.key_size = 1024;
        cfg.subject_cn = user;
        cfg.subject_o = "Acme";
        cfg.subject_email = user + "@acme.example";
        // The challenge is tied to the subject's e-mail; a challenge the server never issued is
        // refused.
        cfg.challenge = ScepServer.challengeFor(cfg.subject_email);
        return cfg;
    }

    private static X509Certificate issued(EnrollmentResult r) throws Exception {
        // The first certificate in the response's store is taken as the issued one.
        return (X509Certificate) r.response.getCertStore().getCertificates(null).iterator().next();
    }

    @Test
    public void enrolPollAndRefusal() throws Exception {
        // Registered with its callback interface, as the application registers it.
        ModuleRegistry.registerPojoModule(new ScepCertificateEnroller(), CertificateEnroller.class,
                CertificateEnroller.EnrollmentCallback.class);
        CertificateEnroller enroller = ModuleRegistry.getProxy(this, CertificateEnroller.class, null);

        CertificateScepResponseMsg cfg = config("bob");
        KeyPair kp = enroller.generateKeyPair(cfg.key_size, cfg.key_type);
        EnrollmentResult r = enroller.enroll(kp, cfg);
        assertTrue(r.response.isSuccess());
        X509Certificate cert = issued(r);
        // The issued certificate has to carry the public key of the pair that made the request.
        assertEquals(kp.getPublic(), cert.getPublicKey());
        cert.verify(ScepServer.CA.cert.getPublicKey());
        assertTrue(cert.getSubjectX500Principal().getName().contains("CN=bob"));

        // The flag is static server state, so the finally block restores it for whatever runs
        // next.
        ScepServer.requireApproval = true;
        try {
            CertificateScepResponseMsg pendingCfg = config("carol");
            KeyPair kp2 = enroller.generateKeyPair(pendingCfg.key_size, pendingCfg.key_type);
            EnrollmentResult pending = enroller.enroll(kp2, pendingCfg);
            assertTrue(pending.response.isPending());
            ScepServer.approveAll();
            // The poll reuses the pending request's certificate, key pair and transaction id.
            EnrollmentResult polled = enroller.poll(pending.certificate, kp2, pending.response.getTransactionId(), pendingCfg);
            assertTrue(polled.response.isSuccess());
            assertEquals(kp2.getPublic(), issued(polled).getPublicKey());
        } finally {
            ScepServer.requireApproval = false;
        }

        CertificateScepResponseMsg refused = config("mallory");
        // Only the challenge differs from a valid configuration, so the failure comes from the
        // challenge alone.
        refused.challenge = "not-issued";
        assertTrue(enroller.enroll(kp, refused).response.isFailure());
    }
}
