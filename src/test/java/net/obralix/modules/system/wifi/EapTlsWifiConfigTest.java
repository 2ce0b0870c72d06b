package net.obralix.modules.system.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import net.obralix.modules.proto.CertificateResponseMsg;
import net.obralix.modules.proto.WifiSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import standin.StandinCa;

/** The Wi-Fi policy's EAP-TLS network: built from the PKCS#12 client certificate the server issued. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EapTlsWifiConfigTest {

    @Test
    public void pkcs12CertificateBecomesTlsClientKeyEntry() throws Exception {
        StandinCa ca = new StandinCa("Wifi CA");
        KeyPair kp = StandinCa.newKeyPair(1024);
        X509Certificate issued = ca.issue("CN=alice", kp.getPublic(), 30, null);
        CertificateResponseMsg msg = new CertificateResponseMsg();
        msg.password = "s3cret";
        msg.certificate = ca.pkcs12("wifi", kp.getPrivate(), issued, msg.password);

        WifiConfiguration wc = new EapTlsWifiConfig().createConfiguration(
                new WifiSettings("CorpNet", "WPA2-Enterprise-EAP-TLS", "alice@corp", null, null, null, null), msg);

        assertEquals("\"CorpNet\"", wc.SSID);
        assertTrue(wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
        assertEquals(WifiEnterpriseConfig.Eap.TLS, wc.enterpriseConfig.getEapMethod());
        assertEquals("alice@corp", wc.enterpriseConfig.getIdentity());
        assertEquals(issued, wc.enterpriseConfig.getClientCertificate());
    }

    @Test
    public void withoutCertificateNoNetwork() {
        assertNull(new EapTlsWifiConfig().createConfiguration(
                new WifiSettings("CorpNet", "WPA2-Enterprise-EAP-TLS", "alice", null, null, null, null), null));
        CertificateResponseMsg noPassword = new CertificateResponseMsg();
        noPassword.certificate = "AAAA";
        assertNull(new EapTlsWifiConfig().createConfiguration(
                new WifiSettings("CorpNet", "WPA2-Enterprise-EAP-TLS", "alice", null, null, null, null), noPassword));
    }

    @Test
    public void wrongPasswordGivesNoNetwork() throws Exception {
        StandinCa ca = new StandinCa("Wifi CA");
        KeyPair kp = StandinCa.newKeyPair(1024);
        CertificateResponseMsg msg = new CertificateResponseMsg();
        msg.certificate = ca.pkcs12("wifi", kp.getPrivate(), ca.issue("CN=alice", kp.getPublic(), 30, null), "s3cret");
        msg.password = "wrong";
        assertNull(new EapTlsWifiConfig().createConfiguration(
                new WifiSettings("CorpNet", "WPA2-Enterprise-EAP-TLS", "alice", null, null, null, null), msg));
    }
}
