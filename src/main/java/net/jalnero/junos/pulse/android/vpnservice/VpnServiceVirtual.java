/*
 * Runs a VPN service that sets up a tun interface only to detect outgoing traffic; nothing read
 * from it is forwarded. A client binds with any action other than the system VPN one, registers an
 * IVirtualVpnServiceCallback, calls startToConfigureVpnInMonitoringMode to build the interface,
 * then calls readFromVirtualInterface. That call starts a thread that blocks on the tun descriptor
 * until a TCP, UDP or UDP-Lite packet leaves from the tunnel address. The thread then reports
 * onReadSuccessful, closes the interface and broadcasts a disconnected state; stopMonitoring
 * interrupts it. The static descriptor mfd, the tunnel address and the callback are shared by
 * binder calls, the reader thread and onRevoke.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;

import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.obralix.obralix.R;

public class VpnServiceVirtual extends android.net.VpnService
{    
    /**
     * IP protocol numbers as carried in the IPv4 header's protocol byte; the reader thread
     * compares IP.protocol against these.
     */
    private static final int TCP = 6;
    private static final int UDP = 17;
    private static final int UDPLITE = 136;  
    private static final String TAG = "VpnServiceVirtual";
    private static final String INADDR_ANY = "0.0.0.0";
    private static final String INADDR6_ANY = "::";
    /**
     * Session name passed to Builder.setSession, which the system shows in its VPN dialogs and
     * notification.
     */
    private static final String ONDEMAND_VPN_UI_SESSION_INFO = "On Demand VPN";
    /**
     * Address given to the tun interface by configureVirtualInterface; the reader thread matches
     * each packet's source against it, so it must be set before readFromVirtualInterface runs.
     */
    private String mTunnelIp;
    /**
     * Static, so every instance shares one tun descriptor; null means no interface is up. It is
     * set by configureVirtualInterface and cleared by cleanUpVirtualVpnService, onRevoke and
     * onCreate.
     */
    static ParcelFileDescriptor mfd = null;
    /**
     * Set by registerCallback; every notification checks it for null, so events before
     * registration are dropped.
     */
    IVirtualVpnServiceCallback mServiceCallback = null;
 
    /**
     * Returns the first non-loopback IPv4 address in the order the interfaces and their addresses
     * are enumerated, or null if there is none or the enumeration throws; IPv6 addresses are
     * passed over.
     */
    private String getLocalIpv4Address() {
        try {
            // Iterate all NICs (network interface cards)...
            for (Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements();) {

                NetworkInterface iface = ifaces.nextElement();
                // Iterate all IP addresses assigned to each card...
                for (Enumeration<InetAddress> inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements();) {
                    InetAddress inetAddr = inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address)
                        return inetAddr.getHostAddress();
                }
           }
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return null;
    }

    private String getTunIp() {
        String ip = "10.0.0.1";
        Log.d("getTunIp");
        String potentialTunIp = getLocalIpv4Address();
        // Avoid clashing with a local address that is already 10.0.0.1
        if( !TextUtils.isEmpty(potentialTunIp) && ip.equals(potentialTunIp)) {
            ip = "10.0.0.2";
        } else{
            ip = "10.0.0.1";
        }
        return ip;
    }

    /**
     * AIDL binder handed to clients by onBind; its methods run on binder threads, while packet
     * reading runs on a thread of its own.
     */
    private final IVirtualVpnInterface.Stub mBinder = new IVirtualVpnInterface.Stub() {

        // Current reader thread, kept so stopMonitoring can interrupt it.
        private Thread mVirtualInterfaceReader;

        // Parses the fixed 20-byte IPv4 header at data[start] in network byte order, masking each
        // byte with 0xff so it is not sign-extended before shifting. Example: a first byte of 0x45
        // gives version 4 and ihl 5 << 2 = 20, the header length in bytes; address bytes 10,0,0,1
        // give saddr 0x0A000001.
        class IP {
            public byte version, ihl;
            public byte tos; // type of service
            public int tot_len; // total length
            public short id; // identification
            public short frag_off; // fragment offset field
            public short ttl; // time to live
            public short protocol; // protocol
            public short check; // checksum
            public int saddr, daddr; // source and dest address

            /**
             * A len below 20 covers a short read and the -1 returned at end of stream; every field
             * then stays zero, and protocol 0 never matches TCP, UDP or UDP-Lite.
             */
            public IP(byte[] data, int start, int len) {
                if (len < 20) return; // too little
                version = (byte)((data[start + 0] & 0xf0) >> 4); // check version
                ihl     = (byte)((data[start + 0] & 0x0f) << 2); // check header len
                tos     = (byte)((data[start + 1] & 0xFF));
                tot_len = ((data[start + 2] & 0xff) << 8) | (data[start + 3] & 0xff);
                id      = (short)(((data[start + 4] & 0xff) << 8) | (data[start + 5] & 0xff));
                frag_off = (short)(((data[start + 6] & 0xff) << 8) | (data[start + 7] & 0xff));
                ttl = (short)(data[start + 8] & 0xff);
                protocol = (short)(data[start + 9] & 0xff);
                check = (short)(((data[start + 10] & 0xff) << 8) | (data[start + 11] & 0xff));
                saddr = ((data[start + 12] & 0xff) << 24) | ((data[start + 13] & 0xff) << 16);
                saddr = saddr | ((data[start + 14] & 0xff) << 8) | (data[start + 15] & 0xff);
                daddr = ((data[start + 16] & 0xff) << 24) | ((data[start + 17] & 0xff) << 16);
                daddr = daddr | ((data[start + 18] & 0xff) << 8) | (data[start + 19] & 0xff);
            }

        };


        // Closing the descriptor tears down the tun interface. A second call does nothing because
        // mfd is already null. Called from the reader thread's finally block.
        private void cleanUpVirtualVpnService(){
            try {
                if (mfd != null) {
                    Log.d(TAG,"Cleaning up the Virtual Vpn Connection.");
                    mfd.close();
                    mfd = null;
                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        
        }

        // Builds a /32 interface on the address from getTunIp, stores that address in mTunnelIp
        // for the reader thread, and routes all IPv4 traffic into it. It optionally limits the
        // interface to the listed packages or excludes them, then reports the result through
        // onInterfaceEstablishSuccess or onInterfaceEstablishFailed.
        private void configureVirtualInterface(List<String> appList, AppVpn.Action action) {

            Log.d(TAG,"Configuring Interface to monitor for OnDemand VPN");
            Builder mBuilder = new Builder();

            //get the tunip
            mTunnelIp = getTunIp();

            //build an interface and set on it
            mBuilder.addAddress(mTunnelIp,32);
            Log.d("addAddress, tunIP = " + mTunnelIp);

            // Blocking mode makes reads on the descriptor wait for a packet instead of returning
            // at once, which the reader loop relies on.
            mBuilder.setSession(ONDEMAND_VPN_UI_SESSION_INFO).setBlocking(true);
            // A null or empty list sets no per-app filter, and neither does an action other than
            // ALLOW or DENY, so the route then covers every app.
            if( appList != null ){
                // Add allowed applications
                if( action == AppVpn.Action.ALLOW){
                    // Each package is added on its own, so an unknown package name is logged
                    // and the rest of the list is still added.
                    for (String appName  : appList ){
                        try {
                            Log.d("Add allowed application = " + appName);
                            mBuilder.addAllowedApplication(appName);
                        } catch (PackageManager.NameNotFoundException e ) {
                            Log.d(TAG, e.getMessage());
                        }
                    }
                }
                //Add disallowed applications.
                else if (action == AppVpn.Action.DENY) {
                    // Here the try encloses the whole loop, so the first unknown package name
                    // stops the remaining ones from being excluded.
                    try {
                        for (String appName  : appList ){
                            Log.d("Add denied application = " + appName);
                            mBuilder.addDisallowedApplication(appName);
                        }
                    } catch (PackageManager.NameNotFoundException e ) {
                        Log.d(TAG, e.getMessage());
                    }
                }                   

            }else{
                Log.d(TAG,"no apps configured"); 
            }

            // Route all IPv4 traffic to the interface
            mBuilder.addRoute(INADDR_ANY, 0);  
            mBuilder.addDnsServer("8.8.8.8");
            Log.d(TAG,"Route Built");

            //establish Connection.
            try{
                // establish returns null when the app has not been prepared with
                // VpnService.prepare; thrown errors are caught and end in the same null, failure
                // path.
                mfd = mBuilder.establish();
            }catch(Exception e){
                Log.d(getPackageName(), "Unable to establish virtual vpn socket:", e);
                mfd = null;
            }

            if (mfd == null) {
                Log.e("VirtualService", "Unable to establish VPN");

                try{
                    if( mServiceCallback != null )
                        mServiceCallback.onInterfaceEstablishFailed();
                }catch(RemoteException e){
                    Log.e(TAG, e.getMessage());

                }
            } else {
                Log.d(TAG, "Connection Established");

                try{
                    if( mServiceCallback != null)
                        mServiceCallback.onInterfaceEstablishSuccess();
                }catch(RemoteException e){
                    Log.e(TAG, e.getMessage());
                }        
            }
        }

        // Interrupting a thread blocked in FileChannel.read closes the channel and throws
        // ClosedByInterruptException, an IOException. The reader then ends through its catch and
        // finally blocks with the exception flag set and closes the interface.
        private void stopReadingFromVirtualInterface() {            
            if ( mVirtualInterfaceReader != null ) {                
                try{
                    Log.d(TAG,"Trying to interrupt reading thread");
                    mVirtualInterfaceReader.interrupt();
                }catch( SecurityException e ){
                    Log.e(TAG, e.getMessage());
                }                
            }
        }


        // Returns without starting a thread or notifying anyone when no interface is established.
        @Override
        public void readFromVirtualInterface()  {            
             // If there is no interface established, simply return..
            if ( mfd == null ){
                return ;
            }
            
            System.loadLibrary("ccmcrypto");
            System.loadLibrary("ccmssl");
            System.loadLibrary("SslVpnEngine");

            Log.d("readFromVirtualInterface()");
            mVirtualInterfaceReader = new Thread( new Runnable() {
                @Override
                public void run() {
                    
                    
                    FileInputStream fileInputStream = null;
                    boolean monitoringException = false;
                    try{

                        synchronized(this){
                            Looper.prepare();
                            Log.d(TAG, "Started read on virtual interface");
                            // Checked again inside the thread, since onRevoke may have cleared mfd
                            // after the outer check.
                            if(mfd != null){
                                FileDescriptor fileDescriptor = mfd.getFileDescriptor();
                                fileInputStream = new FileInputStream(fileDescriptor);
                                FileChannel fileChannel = fileInputStream.getChannel();
                                int byteCount ;
                                boolean skip = false;
                                // Loops until a matching packet is read or read returns -1 at end
                                // of stream; a zero-byte read parses as protocol 0 and keeps the
                                // loop going.
                                do {
                                    // A fresh buffer is allocated for each read, and the parser
                                    // looks only at its first 20 bytes.
                                    ByteBuffer byteBuffer = ByteBuffer.allocate(32767);
                                    byteCount = fileChannel.read(byteBuffer);
                                    byte data[] = byteBuffer.array();
                                    IP packet = new IP(data, 0, byteCount);
                                    // Only TCP, UDP and UDP-Lite packets from the tunnel address count as traffic
                                    if (packet.protocol == TCP || packet.protocol == UDP || packet.protocol == UDPLITE){
                                        skip = false;
                                    }
                                    else{
                                        skip = true;
                                    }

                                    if( !skip ){
                                        if ( VpnServiceIcs.nwIntToIp(packet.saddr).equals(mTunnelIp)){
                                            skip = false;
                                            Log.d("skip = false as ip.saddr and tunip are same");
                                        }
                                        else {
                                            skip = true;
                                            Log.d("skip = true as ip.saddr and tunip are different");
                                        }                                    
                                    }
                                    Log.d( "protocol:" + packet.protocol 
                                                              + ", ip.version = " + packet.version 
                                                              + ", source addr = "+VpnServiceIcs.nwIntToIp(packet.saddr) 
                                                              + "::" + packet.saddr 
                                                              + ", dest addr = " + VpnServiceIcs.nwIntToIp(packet.daddr) 
                                                              + "::" + packet.daddr 
                                                              + ", byteCount = " + byteCount 
                                                              + ", skip = "+ skip 
                                                              + ", tunnelIP = "+ mTunnelIp); 
                                } while (skip && byteCount >= 0);

                                Log.d("mVirtualInterfaceReader, read byteCount = " + byteCount);
                                // Positive only when a matching packet ended the loop, because a
                                // match needs at least 20 bytes; at end of stream byteCount is -1
                                // and no success callback is sent.
                                if(byteCount > 0){
                                    // When there are packets available, data read. Stopping.Closing interface
                                    Log.d("Executing When there are packets available, data read. Stopping.Closing interface");
                                    try {                      
                                            if(mServiceCallback != null)
                                                mServiceCallback.onReadSuccessful();
                                    } catch (RemoteException e) {
                                            Log.e(e.getMessage());
                                    }
                                }
                            }            
                        }
                    }catch( IOException e ){
                        monitoringException = true;
                        Log.d(e.getMessage());
                    } finally {
                        // Whatever ended the read, the stream and the tun interface are closed and
                        // the stop broadcast is sent, so each read call monitors only up to the
                        // first matching packet.
                        if(fileInputStream != null) {
                            try {
                                fileInputStream.close();
                            } catch (IOException e) {
                                Log.e("Exception while closing fileInputStream - " + e.getMessage());
                            }
                        }
                        cleanUpVirtualVpnService();
                        notifyOnDemandVpnStop(monitoringException);

                    }
                }
            });
            mVirtualInterfaceReader.start();
        }

        @Override
        public void registerCallback(IVirtualVpnServiceCallback aCallback) {
            // Replaces any earlier callback; a single callback receives all events.
            mServiceCallback = aCallback;
        }



        // actionIndex is taken as an ordinal of AppVpn.Action; when no interface exists yet, an
        // out-of-range index throws ArrayIndexOutOfBoundsException before anything is configured.
        @Override
        public void startToConfigureVpnInMonitoringMode(List<String> appList, int actionIndex){
            
            // Configure the interface and establish file descriptor, only when there
            // its been NULL.  
            if( mfd == null ){
                Log.d(TAG,"Configuring and Establishing Interface");
                configureVirtualInterface(appList, AppVpn.Action.values()[actionIndex]);    
            }else{
                //Do not configure the interface.
                Log.d(TAG,"File descriptor already open. Skipping configuration");
                Log.d(TAG,
                                             "Connection already Established."
                                             + "invoke callback for the onInterfaceEstablishSuccess to enter Monitoring");
                // An interface already up is reused as it is, even if appList or the action
                // differ, and the client is told it succeeded.
                try{                  
                        if( mServiceCallback != null)
                            mServiceCallback.onInterfaceEstablishSuccess();
                }catch(RemoteException e){
                    Log.e(TAG, e.getMessage());
                }
                
            }
        }




        // Only stops the reader; the interface itself is closed by the reader's finally block.
        @Override
        public void stopMonitoring() {            
            stopReadingFromVirtualInterface();
        }
    };

    /**
     * Broadcasts the disconnected state with the CONNECTION_STATE_CHANGE action.
     * MONITORING_EXCEPTION is true only when an IOException, such as one caused by an interrupt,
     * ended the read.
     */
    private void notifyOnDemandVpnStop(boolean ex) {
        Intent intent = new Intent();
        intent.setAction("net.obralix.obralix.CONNECTION_STATE_CHANGE");
        intent.putExtra("STATE", 
                                getString(R.string.vpn_action_disconnected));
        intent.putExtra("MONITORING_EXCEPTION", ex);
        getApplicationContext().sendBroadcast(intent);
    }
  
    /**
     * The system binds with VpnService.SERVICE_INTERFACE, "android.net.VpnService", and must get
     * the platform binder from super; every other bind, including one with a null action, gets the
     * AIDL binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        Log.d(TAG,"VpnServiceVirtual onBind action=" + action);
        if (action != null && action.equals("android.net.VpnService")) {
            return super.onBind(intent);
        }else {
            return mBinder;
        }
    }
    
    @Override
    public void onCreate() {
        Log.d(TAG,"onCreate");
        super.onCreate();        
        // Clears the static descriptor, which could otherwise still hold a value left by an
        // earlier instance.
        mfd = null;
    }
   
    @Override
    public void onDestroy() {
        Log.d(TAG,"onDestroy");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG,"onLowMemory");
        super.onLowMemory();
    }

    /**
     * Called when the system revokes the VPN, for example when the user disconnects it or another
     * VPN takes over. super.onRevoke stops the service; the descriptor is then closed and the
     * client is told through onVpnDisconnected.
     */
    @Override
    public void onRevoke() {
        Log.d(TAG,"Connection has been closed by User");
        super.onRevoke();
        try {
            if(mfd != null){
                mfd.close();
                mfd = null;
            }
            if(mServiceCallback != null)
                mServiceCallback.onVpnDisconnected();
        }catch (RemoteException | IOException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG,"onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG,"onTrimMemory : level =" + level);
        super.onTrimMemory(level);
    }

    
}
