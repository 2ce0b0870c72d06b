package net.jalnero.junos.pulse.android.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;

import okhttp3.Dns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Name resolution of the app's network client (DnsClientFactory, which the application installs
 * for React Native's networking): the system's addresses, IPv4 ones first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TunnelDnsTest {

    @Test
    public void theClientResolvesIpv4First() throws Exception {
        String host = "localhost";
        List<InetAddress> resolved = new DnsClientFactory().createNewNetworkModuleClient().dns().lookup(host);
        assertEquals(new HashSet<>(Dns.SYSTEM.lookup(host)), new HashSet<>(resolved));
        boolean seenIpv6 = false;
        for (InetAddress address : resolved) {
            if (address instanceof Inet4Address) {
                assertFalse("IPv4 address after an IPv6 one: " + resolved, seenIpv6);
            } else {
                seenIpv6 = true;
            }
        }
    }
}
