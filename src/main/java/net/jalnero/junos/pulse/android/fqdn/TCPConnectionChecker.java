/*
 * Opens an outbound TCP connection to a destination that the native engine asked about, and
 * reports back when it succeeds. The destination is either an IPv4 address packed into an int or a
 * host given as bytes. run calls checkConnection and, on success, stores the connected socket in
 * TcpConnectionManager's shared map under the connection ID, where LocalTcpServer later looks it
 * up. It then reports reachability while holding the class-wide lock. A failed connect is only
 * logged, and in that case run neither stores nor reports anything.
 */
package net.jalnero.junos.pulse.android.fqdn;

import android.os.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;

public class TCPConnectionChecker implements Runnable {

    VpnServiceIcs vpnService;
    Socket socket;
    public static String logTag = "TCPConnChecker: FQDN";
    int port;
    int connectionId;
    int ipAddress;
    private byte[] hostBytes;
    /**
     * A single lock shared by all checkers, so their reports to the engine are made one at a time.
     */
    public static Object lock = new Object();

    public TCPConnectionChecker(int connectionId, int ipaddress, int port, Handler handler, VpnServiceIcs vpnService) {
        this.ipAddress = ipaddress;
        this.port = port;
        this.vpnService = vpnService;
        this.connectionId = connectionId;
        Log.i(logTag, "TCPConnectionChecker: " + connectionId + " , " + ipaddress);
    }

    public TCPConnectionChecker(int connectionId, byte[] hostBytes, int port, Handler handler, VpnServiceIcs vpnService) {
        this.hostBytes = hostBytes;

        this.port = port;
        this.vpnService = vpnService;
        this.connectionId = connectionId;
        Log.i(logTag, "TCPConnectionChecker: " + connectionId + " , " + hostBytes);
    }

    public boolean checkConnection() {
        String ip;
        boolean reachable = true;
        // A non-zero ipAddress takes priority; 0 selects the hostBytes form, which is decoded as
        // text in the platform's default charset.
        if (ipAddress != 0) {
            ip = VpnServiceIcs.intToIp(this.ipAddress);
        } else {
            ip = new String(hostBytes);
        }
        Log.i(logTag, "checkTCPConnection:" + this.ipAddress + "," + ip + " , " + port);

        try {
            // getByName either parses a literal address or resolves a name; if it fails, the
            // exception is caught and the method returns false.
            InetAddress serverAddr = InetAddress.getByName(ip);
            socket = SocketFactory.getDefault().createSocket();
            // Binding to null picks an ephemeral local address and port before protect is called.
            socket.bind(null);
            // A false result from protect is only logged; the connect is attempted either way.
            if (vpnService.protect(socket)) {
                Log.i(logTag, "checkTCPConnection: Socket is protected ");
            } else {
                Log.i(logTag, "checkTCPConnection: Unable to protect Socket");
            }
            SocketAddress socketAddress = new InetSocketAddress(serverAddr, port);
            // connect is called with no timeout, so this pool thread blocks until the system
            // completes or refuses the connection.
            socket.connect(socketAddress);
            return reachable;
        } catch (IOException e) {
            Log.e(logTag, "checkTCPConnection: Error -", e.getCause());
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            Log.e(logTag, "checkTCPConnection: Error ", e.getCause());
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void run() {
        if (checkConnection()) {
            // The socket is stored under the connection ID before the engine is told, so it is
            // already in the map when a matching client reaches the local server.
            TcpConnectionManager.sockets.put(connectionId, socket);
            if (hostBytes == null) {
                synchronized(lock) {
                    // After a successful check the socket is non-null, so this reports true.
                    serverIsReachable(connectionId, ipAddress, socket==null?false:true);
                }
            } else {
                synchronized(lock) {
                    serverIsReachableIPv6(connectionId, new String(hostBytes), socket==null?false:true);
                }
            }
        }
    }

    public void serverIsReachable(int connectionId, int ipAddress, boolean reachable) { standin.VpnEngine.serverIsReachable(connectionId, VpnServiceIcs.intToIp(ipAddress), reachable); }

    public void serverIsReachableIPv6(int connectionId, String hostAddress, boolean reachable) { standin.VpnEngine.serverIsReachable(connectionId, hostAddress, reachable); }
}
