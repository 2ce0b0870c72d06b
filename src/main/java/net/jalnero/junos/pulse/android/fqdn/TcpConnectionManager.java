/*
 * Runs reachability checks on a thread pool and keeps the sockets they open, keyed by connection
 * ID, so that LocalTcpServer can pair them with redirected clients. The manager is itself a
 * thread: run prepares a Looper, creates a Handler on it and loops until closeAll quits it. The
 * two check methods each submit a TCPConnectionChecker to the executor. Checkers that succeed
 * write into the static sockets map, which getSocket reads and closeAll closes and clears. Each
 * constructor replaces that static map, so every manager shares the map that was created last.
 */
package net.jalnero.junos.pulse.android.fqdn;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;

public class TcpConnectionManager extends Thread {

    int cpuCount = Runtime.getRuntime().availableProcessors();
    private Handler handler;
    public static String logTag = "TCPConnManager FQDN";
    /**
     * The core size is twice the processor count, e.g. 8 threads on 4 cores. Because the queue is
     * practically unbounded, no threads beyond the core size are created, so the maximum of 50 is
     * not reached; idle keep-alive is 20000 seconds.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuCount * 2, 50, 20000L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(Integer.MAX_VALUE));

    /**
     * Written from pool threads and the handler and read from the accept thread, hence a
     * concurrent map.
     */
    public static ConcurrentHashMap<Integer, Socket> sockets;
    private VpnServiceIcs vpnService;

    public TcpConnectionManager(LocalTcpServer server, VpnServiceIcs vpnService) {
        this.vpnService = vpnService;
        sockets = new ConcurrentHashMap<>();
    }

    /**
     * Must run on the manager's own thread: Looper.prepare attaches a looper to the calling
     * thread, the no-argument Handler binds to it, and Looper.loop blocks until quit.
     */
    private void initHandler() {
        Looper.prepare();
        handler = new Handler() {
            public void handleMessage(Message message) {
                String ipv6Host = "";
                // A message with what equal to 1 and a Socket in obj stores that socket under
                // arg1, in the same map the checkers fill.
                if (message.what == 1) {
                    Bundle data = message.getData();
                    if (data != null) {
                        ipv6Host = data.getString("ipv6");
                    }
                    if (message.obj != null) {
                        sockets.put(message.arg1, (Socket) message.obj);
                        if (message.arg1 != 0) {
                            TextUtils.isEmpty(ipv6Host);
                        } else {
                            Log.i(logTag, "handleMessage: TCP Connection is not reachable");
                            if (message.arg1 != 0) {
                                TextUtils.isEmpty(ipv6Host);
                            }
                        }
                    }
                }
            }
        };

        Looper.loop();
    }

    public void checkDestinationReachable(int connectionID, int ipAddress, int port) {
        TCPConnectionChecker tcpConnectionChecker = new TCPConnectionChecker(connectionID,
                ipAddress, port, handler, vpnService);

        Log.i(logTag, "checkDestinationReachablity: Checking Destination reachablity  " + connectionID + " , " +
                VpnServiceIcs.intToIp(ipAddress) + " , " + port);
        // Returns as soon as the check is queued; the result goes to the engine later, from a pool
        // thread.
        executor.submit(tcpConnectionChecker);
    }

    @Override
    public void run() {
        initHandler();
    }

    public void checkDestinationReachableIPv6(int connectionID, byte[] hostBytes, int port) {
        TCPConnectionChecker tcpConnectionChecker = new TCPConnectionChecker(connectionID,
                hostBytes, port, handler, vpnService);

        Log.i(logTag, "checkDestinationReachablity: Checking Destination reachablity  " + connectionID + " , " +
                hostBytes + " , " + port);
        executor.submit(tcpConnectionChecker);
    }

    /**
     * A null result tells the local server that the client has no matching checked connection.
     */
    public Socket getSocket(int port) {
        Socket socket = sockets.get(new Integer(port));
        if (socket != null) {
            return socket;
        }
        Log.i(logTag, "getSocket: socket not found for port " + port);
        return null;
    }

    public void closeAll() {
        // Each open socket is closed, and the map is then cleared, so a later getSocket finds
        // nothing.
        for (Map.Entry<Integer, Socket> socket : sockets.entrySet()) {
            Socket sock = socket.getValue();
            if (sock != null && !sock.isClosed()) {
                try {
                    sock.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    /** Fail silently */
                }
            }
        }
        sockets.clear();

        // The handler's looper is the manager thread's, so this quits it from whichever thread
        // calls.
        Looper looper = handler != null ? handler.getLooper() : null;
        if (looper != null) {
            looper.quit();
        }
    }
}
