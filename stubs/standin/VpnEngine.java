// Stand-in for the native VPN engine (libSslVpnEngine with libccmssl and libccmcrypto) behind the
// native methods of net.jalnero.junos.pulse.android.vpnservice.VpnService, which can't be had here.
// It answers plainly and keeps the Java side running as the engine would drive it: startNcsvc
// sets the tunnel up through VpnService's own callbacks (address, routes, DNS, MTU, establish)
// and then blocks for the life of the tunnel, as the engine's run does, until stopNcsvc ends it
// or the gateway ends the session (endSession, with a disconnect reason). No packet is carried.
// The tunnel address is derived from the session's DSID (10.x.y.z), the route is the default
// route, and the DNS servers are those the client handed over with setDnsServers.
package standin;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import net.jalnero.junos.pulse.android.session.SDPGatewayProfile;

public final class VpnEngine {
    // tunnel states as VpnService names them (NCUI_STATUS_*)
    static final int CONNECTING_IVE = 2;
    static final int CONNECTED = 3;
    static final int DISCONNECTED = 7;
    // startNcsvc return codes (NC_RET_*)
    static final int RET_DISCONNECT = 0;
    static final int RET_RECONNECT = 1;
    static final int MTU = 1400;

    private static volatile VpnEngine sCurrent;
    // the FQDN relay's side of the engine: local relay ports, and destinations found reachable
    private static final java.util.Map<Integer, String> sReachable = new java.util.concurrent.ConcurrentHashMap<>();
    private static volatile int sLocalTcpPort;
    private static volatile int sLocalTcpIPv6Port;

    private final List<String> gateways = new ArrayList<>();
    private volatile int state = DISCONNECTED;
    private volatile int address;
    private volatile int disconnectReason = -1;
    private volatile String riskScoreHtml = "";
    private volatile CountDownLatch running;
    private volatile int endCode;
    private String dns1 = "";
    private String dns2 = "";
    private String policy = "";
    private int logLevel;

    /** The Java side the engine drives: VpnService's own callbacks. */
    public interface Tunnel {
        int setVpnIp(int ipaddr, int netmask, byte[] ipaddr6, int prefixLength);
        int addVpnRoute(int ipaddr, int netmask);
        int addVpnDns(int ipaddr);
        int setVpnMtu(int mtu);
        int establishVpn();
    }

    /** The engine of the tunnel that was started last, or null. */
    public static VpnEngine current() {
        return sCurrent;
    }

    public int startNcsvc(Tunnel svc, String host, SDPGatewayProfile[] resumeGWs, String cookies,
                          String dsid) {
        synchronized (this) {
            gateways.clear();
            gateways.add(host);
            if (resumeGWs != null) {
                for (SDPGatewayProfile gw : resumeGWs) {
                    gateways.add(gw.getGatewayUri());
                }
            }
            disconnectReason = -1;
            running = new CountDownLatch(1);
            endCode = RET_DISCONNECT;
            state = CONNECTING_IVE;
            sCurrent = this;
        }
        address = tunnelAddress(dsid != null && !dsid.isEmpty() ? dsid : String.valueOf(cookies));
        svc.setVpnIp(address, 32, null, 0);
        svc.addVpnRoute(0, 0);
        for (String dns : new String[] {dns1, dns2}) {
            int a = toInt(dns);
            if (a != 0) {
                svc.addVpnDns(a);
            }
        }
        svc.setVpnMtu(MTU);
        svc.establishVpn();
        state = CONNECTED;
        try {
            running.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        state = DISCONNECTED;
        address = 0;
        return endCode;
    }

    public int addSDPGateway(String host) {
        synchronized (this) {
            if (!gateways.contains(host)) {
                gateways.add(host);
            }
        }
        return 0;
    }

    /** Ends the run: 0 (a user stop) returns NC_RET_DISCONNECT, 1 (a teardown) NC_RET_RECONNECT. */
    public int stopNcsvc(int upstate) {
        CountDownLatch latch = running;
        if (latch == null || latch.getCount() == 0) {
            return -1;
        }
        endCode = upstate == 1 ? RET_RECONNECT : RET_DISCONNECT;
        latch.countDown();
        return 0;
    }

    /**
     * The gateway ends the session: the run returns NC_RET_DISCONNECT and getDisconnectReason
     * answers reasonId (an index into the app's vpn_disconnect_reasons), riskScoreHtml the page of
     * a risk-score violation.
     */
    public void endSession(int reasonId, String riskScoreHtml) {
        this.riskScoreHtml = riskScoreHtml == null ? "" : riskScoreHtml;
        disconnectReason = reasonId;
        CountDownLatch latch = running;
        if (latch != null) {
            endCode = RET_DISCONNECT;
            latch.countDown();
        }
    }

    public int getNcsvcState() {
        return state;
    }

    public int getNcsvcIp() {
        return address;
    }

    public int getDisconnectReason() {
        return disconnectReason;
    }

    public String getRiskScoreViolateHTMLStr() {
        return riskScoreHtml;
    }

    public synchronized String[] getGatewayList() {
        return gateways.toArray(new String[0]);
    }

    public synchronized int setDnsServers(String dns1, String dns2) {
        this.dns1 = dns1 == null ? "" : dns1;
        this.dns2 = dns2 == null ? "" : dns2;
        return 0;
    }

    public synchronized int setPolicy(String policy) {
        this.policy = policy == null ? "" : policy;
        return 0;
    }

    public synchronized void setCurrentLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * A private address for the session, the same for the same DSID: 10.h1.h2.h3 with h3 in 2..254,
     * as an int whose lowest byte is the first octet (the order VpnServiceIcs.intToIp reads).
     */
    static int tunnelAddress(String dsid) {
        int h = dsid.hashCode();
        int b1 = (h >>> 16) & 0xFF;
        int b2 = (h >>> 8) & 0xFF;
        int b3 = 2 + ((h & 0xFF) % 253);
        return 10 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    static int toInt(String ip) {
        if (ip == null || ip.isEmpty()) {
            return 0;
        }
        try {
            InetAddress a = InetAddress.getByName(ip);
            if (!(a instanceof Inet4Address)) {
                return 0;
            }
            byte[] b = a.getAddress();
            return (b[0] & 0xFF) | ((b[1] & 0xFF) << 8) | ((b[2] & 0xFF) << 16) | ((b[3] & 0xFF) << 24);
        } catch (Exception e) {
            return 0;
        }
    }

    /** The relay's local port for IPv4 (isIpv6 false) or IPv6 connections. */
    public static void setLocalTcpPort(int port, boolean isIpv6) {
        if (isIpv6) {
            sLocalTcpIPv6Port = port;
        } else {
            sLocalTcpPort = port;
        }
    }

    public static int getLocalTcpPort(boolean isIpv6) {
        return isIpv6 ? sLocalTcpIPv6Port : sLocalTcpPort;
    }

    /** A destination the relay reached for the engine's connection id (address as text). */
    public static void serverIsReachable(int connectionId, String address, boolean reachable) {
        if (reachable) {
            sReachable.put(connectionId, address);
        } else {
            sReachable.remove(connectionId);
        }
    }

    /** The address reached for a connection id, or null. */
    public static String reachableServer(int connectionId) {
        return sReachable.get(connectionId);
    }
}
