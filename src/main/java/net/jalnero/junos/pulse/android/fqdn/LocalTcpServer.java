/*
 * Runs one local TCP listener per address family and pairs each client it accepts with an outbound
 * socket that a reachability check already opened. setIpv4Address or setIpv6Address stores the
 * address and starts a server thread. That thread waits five seconds, binds a system-chosen port
 * on the address, reports the port to the native engine, then accepts clients while the family's
 * ready flag is false. Each client's source port is looked up as a connection ID in
 * TcpConnectionManager's socket map, and a match is handed to a TcpDataWriter together with the
 * client. If the loop ends while the VPN is still connected, the server starts a fresh one for its
 * family.
 */
package net.jalnero.junos.pulse.android.fqdn;

import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;

public class LocalTcpServer implements Runnable, ConnectionListener {

    public static String ipv4Address;
    public static String ipv6Address;
    public static String logTag = "LocalTcpServer:FQDN";
    public static LocalTcpServer ipv4Server;
    public static LocalTcpServer ipv6Server;
    /**
     * True while no server of this family is running: the start methods clear it before launching,
     * and the accept loop runs only while it stays false.
     */
    private static volatile boolean ipv4Ready = true;
    private static volatile boolean ipv6Ready = true;
    Socket clientSocket;
    ServerSocket serverSocket;
    TcpConnectionManager tcpManager;
    /**
     * Maps an accepted client's source port to the writer that pairs it with its outbound socket;
     * onConnectionClosed removes entries.
     */
    ConcurrentHashMap<Integer, TcpDataWriter> connections;
    int localPort;
    public VpnServiceIcs vpnService;
    boolean isIpv6;

    /**
     * Starts the manager's own thread at once, and that thread sets up the manager's message
     * handler.
     */
    private LocalTcpServer(VpnServiceIcs vpnServiceIcs, boolean isIpv6) {
        this.vpnService = vpnServiceIcs;
        this.tcpManager = new TcpConnectionManager(LocalTcpServer.this, vpnService);
        this.tcpManager.start();
        this.connections = new ConcurrentHashMap<>();
        this.isIpv6 = isIpv6;
    }

    private InetAddress resolveLocalAddress() throws UnknownHostException {
        if (isIpv6) {
            return InetAddress.getByName(ipv6Address);
        }

        return InetAddress.getByName(ipv4Address);
    }

    /**
     * Setting the family's ready flag to true, as stopServers does, stops any further accepts.
     */
    private boolean shouldAccept() {
        if (isIpv6) {
            return !ipv6Ready;
        }

        return !ipv4Ready;
    }

    private void sendPortToNative() {
        if (isIpv6) {
            sendLocalTcpIPv6PortToNative(localPort);
        } else {
            sendLocalTcpPortToNative(localPort);
        }
    }

    /**
     * Sends the bound port to the native engine; the boolean argument is true only for IPv6.
     */
    public void sendLocalTcpPortToNative(int port) { standin.VpnEngine.setLocalTcpPort(port, false); }

    public void sendLocalTcpIPv6PortToNative(int port) { standin.VpnEngine.setLocalTcpPort(port, true); }

    /**
     * Marks both families ready so their accept loops end. It also closes both listeners, so an
     * accept that is blocked fails and the finally block in run is reached.
     */
    public static void stopServers() {
        ipv4Ready = true;
        ipv6Ready = true;
        if (ipv4Server != null) {
            ipv4Server.closeServerSocket();
        }
        if (ipv6Server != null) {
            ipv6Server.closeServerSocket();
        }
    }


    public void closeServerSocket() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                /** Fail silently */
                e.printStackTrace();
            }
        }
    }

    /**
     * Releases every TcpDataWriter, closes all checker sockets through the manager (which also
     * quits its looper) and closes the listener. An IOException from close is printed and
     * otherwise ignored.
     */
    public void shutdown() {
        if (connections != null) {
            for (Map.Entry<Integer, TcpDataWriter> item : connections.entrySet()) {
                item.getValue().releaseAll();
            }
        }
        if (tcpManager != null) {
            tcpManager.closeAll();
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            /** Fail silently */
        }
    }

    @Override
    public void run() {
        try {
            // Resolving and binding happen only after this fixed five-second wait.
            Thread.sleep(5000);
            InetAddress localAddress = resolveLocalAddress();
            Log.i(logTag, "run: InetAddress is " + localAddress.toString());
            // A null socket means the bind failed; the method returns, but the finally block still
            // cleans up and may restart the server.
            serverSocket = createServerSocket(localAddress);
            if (serverSocket == null) {
                Log.e(logTag, "run: Unable to Start LocalTcpServer in given port range.");
                return;
            }
            // The real port is read back after binding, e.g. a listener that the system bound to
            // 45012 reports 45012 to the engine.
            localPort = serverSocket.getLocalPort();
            sendPortToNative();

            while (shouldAccept()) {
                Log.i(logTag, "run: Waiting for socket to be accepted, Inet Address - " + serverSocket.getInetAddress
                                ().toString()
                        + " , Port - " + serverSocket.getLocalPort() + "mIP -" + ipv4Address);
                clientSocket = serverSocket.accept(); // blocks operation
                Log.i(logTag, "run: Sending socket to SocketHandler , Socket : " + clientSocket.getLocalPort()
                        + " , " + clientSocket.getPort());
                // The client's source port must equal a connection ID that a successful
                // TCPConnectionChecker stored. Without such a match the client is closed and the
                // loop waits for the next one.
                Socket origSocket = tcpManager.getSocket(clientSocket.getPort());
                if (origSocket == null) {
                    clientSocket.close();
                    Log.e(logTag, "run: Incoming request is coming from local App, Hence Closing Socket");
                    continue;
                }
                TcpDataWriter tcpDataWriter = new TcpDataWriter(this, clientSocket, origSocket);
                // Keyed by the client's source port, so a later onConnectionClosed with that
                // number removes it.
                connections.put(clientSocket.getPort(), tcpDataWriter);
                Log.i(logTag, "run: Socket Accepted, Sending socket to SocketHandler");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, "run: Error in LocalTcpServer");
        } finally {
            // Cleanup always runs; while the VPN is still connected the server of this family is
            // started again, which replaces a server whose loop ended.
            shutdown();
            if (isIpv6) {
                ipv6Ready = true;
            } else {
                ipv4Ready = true;
            }
            if (JunosApplication.getApplication().isVpnConnected()) {
                if (isIpv6) {
                    startIpv6Server(vpnService);
                } else {
                    startIpv4Server(vpnService);
                }
                Log.i(logTag, "run: Restarting LocalTCPServer");
            }
        }
    }

    /**
     * Port 0 asks the system for any free port, and a backlog of -1 gives the default queue
     * length. An IOException is printed and reported as null.
     */
    private ServerSocket createServerSocket(InetAddress localAddress) {
        try {
            ServerSocket socket = new ServerSocket(0, -1, localAddress);
            return socket;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A null address is stored but starts nothing. A non-null address starts an IPv4 server unless
     * the ready flag shows that one is already running.
     */
    public static synchronized void setIpv4Address(String address, VpnServiceIcs vpnService) {
        Log.i(logTag, "LocalTcpServer:: setIp: " + address);
        LocalTcpServer.ipv4Address = address;
        if (LocalTcpServer.ipv4Address != null) {
            startIpv4Server(vpnService);
        }
        return;
    }

    /**
     * Clears the ready flag before launching, so a second call returns early until this server's
     * run resets the flag in its finally block.
     */
    private static void startIpv4Server(VpnServiceIcs vpnService) {
        if (!ipv4Ready) {
            return;
        }

        ipv4Ready = false;

        Log.i(logTag, "startLocalTcpServer: Starting LocalTcpServer Server - " + ipv4Address);
        try {
            ipv4Server = new LocalTcpServer(vpnService, false);
            new Thread(ipv4Server).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void setIpv6Address(String address, VpnServiceIcs vpnService) {
        Log.i(logTag, "LocalTcpServer:: setIp: " + address);
        LocalTcpServer.ipv6Address = address;
        if (LocalTcpServer.ipv6Address != null) {
            startIpv6Server(vpnService);
        }
    }

    /**
     * Checks for IPv4 destinations go through the IPv4 server's manager; if that server was never
     * started, the request is dropped with an error log.
     */
    public static void checkDestinationReachable(int connectionID, int ipaddress, int port) {
        if (ipv4Server == null) {
            Log.e(logTag, "checkDestinationReachable: sLocalTcpServer is null, start LocalTcpServer Before Calling");
            return;
        }
        Log.i(logTag, "checkDestinationReachable:");
        ipv4Server.tcpManager.checkDestinationReachable(connectionID, ipaddress, port);
        return;
    }

    private static void startIpv6Server(VpnServiceIcs vpnService) {
        // Needs both a set ready flag and a non-empty address, unlike the IPv4 path, which has no
        // address check.
        if (!ipv6Ready || TextUtils.isEmpty(ipv6Address)) {
            return;
        }

        ipv6Ready = false;

        Log.i(logTag, "startLocalTcpServerIPv6: Starting LocalTcpServer Server - " + ipv4Address);
        try {
            if (!TextUtils.isEmpty(ipv6Address)) {
                ipv6Server = new LocalTcpServer(vpnService, true);
            }
            // An empty IPv6 address returns above, so the thread always runs a newly built server.
            new Thread(ipv6Server).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as checkDestinationReachable, but the host comes as bytes and the IPv6 server's
     * manager handles it.
     */
    public static void checkDestinationReachableIPv6(int connectionID, byte[] hostBytes, int port) {
        if (ipv6Server == null) {
            Log.e(logTag, "checkDestinationReachable: sLocalTcpServer is null, start LocalTcpServer Before Calling");
            return;
        }
        Log.i(logTag, "checkDestinationReachable:");
        ipv6Server.tcpManager.checkDestinationReachableIPv6(connectionID, hostBytes, port);
        return;
    }

    @Override
    public void onConnectionClosed(int connectionID) {
        // An ID with no entry is ignored.
        if (connections.containsKey(connectionID)) {
            connections.remove(connectionID);
        }
    }
}
