/*
 * Gathers the settings for one Android VPN tunnel (address, routes, DNS servers, search domains,
 * MTU, HTTP proxy and per-app rules) into a single VpnService.Builder over a series of calls, then
 * establishes the tun interface and returns its raw file descriptor. setVpnIp normally creates the
 * builder, and most add and set methods do nothing until it exists, so it must be called first.
 * establishVpnImpl and establishVpnAPI21 end the session: they reset the flags and counters and
 * drop the builder, so the next session starts empty. Lifecycle callbacks and binding go to a
 * helper of the package's VpnService class, created in onCreate. The class also builds the
 * foreground notification and sends explicit broadcasts to the always-on and gateway-resume
 * receivers.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.ProxyInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.vpn.AlwaysOnVpnUtil;
import net.jalnero.junos.pulse.android.vpn.AppVpn;
import net.jalnero.junos.pulse.android.vpn.VPNManager;
import net.obralix.obralix.R;

public class VpnServiceIcs extends android.net.VpnService 
{

    private List<String> m_routelist = new Vector<String>();

    /**
     * Running total of the characters taken by accepted search domains, counting each domain's
     * length plus one separator; both establish methods set it back to 0.
     */
    private int m_SearchDomainsLength = 0;
    private static final int MAX_SEARCH_DOMAINS_LENGTH = 90;

    /**
     * Helper created in onCreate; lifecycle calls, binding, stopping on revoke and the mode and
     * host queries all go through it.
     */
    private VpnService m_impl = null;
    private String TAG = "vpnserviceics";
    
    /**
     * m_vpnIPSet makes setVpnIp take effect once per session, and m_dnsset lets only the first DNS
     * server through in SDP mode; the establish methods reset both.
     */
    private boolean m_vpnIPSet = false;
    private boolean m_dnsset = false;
    /**
     * Becomes true once addVpnRoute has been given a non-zero IPv4 address; the establish methods
     * do not reset it, so it lasts for the life of this service object.
     */
    private boolean ipv4route = false;

    public static final String INTENT_FLAG_APP_VISIBILITY = "flag_app_visibility";

    private static final String ALWAYS_ON_VPN_RECEIVER = "net.obralix.modules.alwaysonvpn.AlwaysOnVpnReceiver";
    public static final String START_APP = "net.obralix.modules.always_on_vpn.START_APP";
    public static final String INTENT_FLAG_LOG_LEVEL = "flag_log_level";

    /**
     * Set only by applyManualProxy; when enabled, the proxy is applied to the builder just before
     * it is established.
     */
    private boolean m_isManualServerProxyEnabled = false;
    private String mManualServerProxyHost = null;
    private int mManualServerProxyPort = 8080;

    
    //Receiver that is asked for the resume status of a gateway session.
    public static final String SDP_GATEWAY_RESUME_RECEIVER =
        "net.obralix.modules.receiver.SdpGatewayRetryReceiver";

    /**
     * Builder for the current session; null means there is no session yet, or the last one was
     * established.
     */
    private Builder m_vpnBuilder = null;
    /**
     * Last tun descriptor taken from a successful establish; it stays 0 until one succeeds.
     */
    int m_fd = 0;

    /**
     * The application context cast to ResumeListener in onCreate; establishVpn forwards resume
     * sign-in results to it.
     */
    private ResumeListener mResumeListener;

    /*
     * Adds one or more routes to the app VPN that exclude a block containing excludeIP.
     * the excludeIP may be a single IP.
     */
    private int addRoutesExcludingOneIP(long excludeIP, long network, int netmaskPrefixLength)
    {
        // Splits the aligned block network/netmaskPrefixLength into power-of-two routes that cover
        // every address except excludeIP, adds each to the builder and returns how many it added.
        // It returns 0 if the block was already listed, and 1 if excludeIP lies outside the block,
        // in which case the whole block is added as one route.
        Log.d( "addRoutesExcludingOneIP: excludeIP = "+nwIntToIp((int) excludeIP)+", minIP = "+nwIntToIp( (int) (network&0x0FFFFFFFFl))+", prefixLength = "+ netmaskPrefixLength);
        //change the byte order of network
        network = (((network & 0xFF000000L)>>24) + ((network & 0xFF0000)>>8) + ((network & 0xFF00)<<8) + ((network & 0xFF)<<24));
        // The swap above reversed the four bytes into the order nwIntToIp reads, for example
        // 0x0100000A became 0x0A000001, which is 10.0.0.1.
        Log.d("minIP after changing order = "+nwIntToIp( (int) (network&0x0FFFFFFFFl)));
        
        for (int i=0; i<32-netmaskPrefixLength; i++) 
        {
            network &= ~(1 << i);
        }
        
        int nwAddr = (int) (network & 0xFFFFFFFFl);
        int netmaskPrefix = netmaskPrefixLength;
        String ipStr1 = nwIntToIp(nwAddr) + "/" + netmaskPrefix;
        Log.d("ipStr1 = " + ipStr1);
        // The dedup key is the aligned network with its prefix, so a second call for the same
        // block returns 0 before any route is added.
        if (m_routelist.contains(ipStr1) == true) {
            Log.d("VPN", "findRoutesExcludingOneIP route already present for " +  ipStr1);
            return 0;
        }
        m_routelist.add(ipStr1);
        
        Log.d("VPN", "findRoutesExcludingOneIP excludeIP=" + nwIntToIp((int)excludeIP) + " range=" + nwIntToIp(nwAddr) + "/" + netmaskPrefix);
        long maxNetwork;
        // 2L << (k - 1) equals 2^k for k = 32 - prefix, so maxNetwork is the last address of the
        // block; for /30 it is network + 3. The shift is done on a long so that a /0 block (2^32)
        // does not overflow.
        if (netmaskPrefixLength < 32) {
            maxNetwork = network + (2L << (32 - netmaskPrefixLength - 1)) - 1;
        } else {
            maxNetwork = network;
        }
        nwAddr = (int) (maxNetwork & 0xFFFFFFFFl);
        netmaskPrefix = netmaskPrefixLength;
        Log.d("MaxIP = " + nwIntToIp(nwAddr));

        // Because excludeIP is not inside the block, no split is needed and the whole aligned
        // block becomes a single route.
        if (excludeIP < network || excludeIP > maxNetwork) {
            nwAddr = (int) (network & 0xFFFFFFFFl);
            netmaskPrefix = netmaskPrefixLength;
            ipStr1 = nwIntToIp(nwAddr);
            nwAddr = (int) (maxNetwork & 0xFFFFFFFFl);
            netmaskPrefix = netmaskPrefixLength;
            String ipStr2 = nwIntToIp(nwAddr);
            Log.d("VPN", "Unique Route " + ipStr1 + " -> " + ipStr2);
            try {
                m_vpnBuilder.addRoute(ipStr1, netmaskPrefixLength);
            } catch (IllegalArgumentException e) {
                Log.d("IllegalArgumentException: " + e.getMessage());
            }
            return 1;
        }

        // blocks[i] records that a block of 2^i addresses (prefix 32 - i) was used below
        // excludeIP, so the pass above excludeIP uses each of the other sizes once.
        int blockCount = 0;
        boolean blocks[] = new boolean[32];
        for(int i = 0; i < 32; ++i) {
            blocks[i] = false;
        }

        //add blocks below first
        while(network < excludeIP) {
            for(int i = 0; i < 32; ++i) {
                if (network + (2L << i) - 1 >= excludeIP) {
                    if (i > 0) {
                        maxNetwork = network + (2L << (i - 1)) - 1;
                    } else {
                        maxNetwork = network;
                    }

                    nwAddr = (int) (network & 0xFFFFFFFFl);
                    netmaskPrefix = 32 - i;
                    ipStr1 = nwIntToIp(nwAddr);
                    nwAddr = (int) (maxNetwork & 0xFFFFFFFFl);
                    String ipStr2 = nwIntToIp(nwAddr);
                    Log.d("VPN", "Adding Route " + ipStr1 + " -> " + ipStr2 + "  or  " + ipStr1 + "/" + netmaskPrefix);
                    if (ipStr1.equals("224.0.0.0"))
                    {
                        Log.d("Trying to add multicast route. Returning from method");
                        return blockCount;
                    }
                    try {
                        m_vpnBuilder.addRoute(ipStr1, netmaskPrefix);
                    } catch (IllegalArgumentException e) {
                        Log.d("IllegalArgumentException: " + e.getMessage());
                    }
                    // The next piece starts right after this one, and the size is marked as used
                    // so the upper pass skips it.
                    network = maxNetwork + 1;
                    blocks[i] = true;
                    blockCount++;
                    break;
                }
            }
        }

        //add blocks above excludeIP
        network = excludeIP + 1; 
        for (int i = 0; i < 32 - netmaskPrefixLength; ++i) {
            if (!blocks[i]) {
                if (i > 0) {
                    maxNetwork = network + (2L << (i - 1)) - 1;
                } else {
                    maxNetwork = network;
                }

                nwAddr = (int) (network & 0xFFFFFFFFl);
                netmaskPrefix = 32 - i;
                ipStr1 = nwIntToIp(nwAddr);
                nwAddr = (int) (maxNetwork & 0xFFFFFFFFl);
                String ipStr2 = nwIntToIp(nwAddr);
                Log.d("VPN", "Adding Route " + ipStr1 + " -> " + ipStr2 + " or " +  ipStr1 + "/" + netmaskPrefix);
                if (ipStr1.equals("224.0.0.0"))
                {
                    Log.d("Trying to add multicast route. Returning from method");
                    return blockCount;
                }
                try {
                    m_vpnBuilder.addRoute(ipStr1, netmaskPrefix);
                } catch (IllegalArgumentException e) {
                    Log.d("IllegalArgumentException: " + e.getMessage());
                }
                blockCount++;
                network = maxNetwork + 1;
            }
        }

        // The count covers the routes passed to addRoute, including any the builder rejected with
        // IllegalArgumentException, since those are only logged.
        return blockCount;
    }
    
    /**
     * Returns the first non-loopback IPv4 address in the order the system lists interfaces and
     * their addresses, or null if there is none or the listing throws SocketException.
     */
    private String getLocalIpv4Address() {
    	try {
    		for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
    			NetworkInterface networkInterface = en.nextElement();
    			for (Enumeration<InetAddress> enumIpAddr = networkInterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
    				InetAddress inetAddress = enumIpAddr.nextElement();
    				if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
    					return(inetAddress.getHostAddress());
    				}
    			}
    		}
    	} catch (SocketException e) {
    		e.printStackTrace();
    	}
        return null;
    }
    
    private String getTunIp() {
    	char separator=0;
    	String localIp = null;
    	String fakeIp = "10.0.0.2";

    	localIp = getLocalIpv4Address();
    	if (TextUtils.isEmpty(localIp))
    		return fakeIp;

    	separator = localIp.indexOf(".") != -1 ? '.' : 0;
    	if(separator != 0) {
    		String find_str = localIp.substring(0,localIp.indexOf(".") );
    		if(find_str.equals("192")) {
    			fakeIp = "10" + fakeIp.substring( fakeIp.indexOf("."));
    		} else {
    			fakeIp = "192" + fakeIp.substring( fakeIp.indexOf("."));
    		}
    	}
    	Log.d(TAG, "assigned ip:"+fakeIp);
    	return fakeIp;
    }

    public static String intToIp(int i) {
        return ( i & 0xFF)     + "." +
               (( i >> 8 ) & 0xFF) + "." +
               (( i >> 16 ) & 0xFF) + "." +
               (( i >> 24 ) & 0xFF );
    }

    static String nwIntToIp(int i) {
        return (( i >> 24 ) & 0xFF) + "." +
               (( i >> 16 ) & 0xFF) + "." +
               (( i >> 8 ) & 0xFF) + "." + 
               ( i & 0xFF);
    }

    /**
     * Returns true as soon as any stored profile reports isSDPProfile, and false for an empty
     * list.
     */
    private boolean sdpProfileExists() {
        List<VpnProfile> vodProfileList = JunosApplication.getApplication().getProfiles();
        Iterator<VpnProfile> prfListIter = vodProfileList.iterator();
        VpnProfile prof = null;
        
        while (prfListIter.hasNext()) {
            prof = prfListIter.next();
            if (prof.isSDPProfile()) {
                Log.d("vod profile.");
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the builder a direct HTTP proxy that bypasses the gateway's hostname and IP, so
     * traffic to the gateway does not go through the proxy.
     */
    private void setManualServerProxyToVpnBuilder() {
        String mHost = mManualServerProxyHost;
        int mPort = mManualServerProxyPort;
        String mExclusionHost = m_impl.getHost();
        String mExclusionIp = m_impl.getIVEHostIP().toString();
        mExclusionIp = mExclusionIp.substring(mExclusionIp.indexOf("/") + 1);
        ArrayList<String> exclusionList = new ArrayList<String>();

        exclusionList.add(mExclusionHost);
        exclusionList.add(mExclusionIp);
        Log.d("Added server hostname: " + mExclusionHost + " and server IP: " + mExclusionIp + " to exclusion list.");

        try {
            // setHttpProxy is found by reflection on the builder's runtime class. Any failure,
            // including NoSuchMethodException, is only logged, and the tunnel is then established
            // without a proxy.
            Class<?> builderClass = m_vpnBuilder.getClass();
            Method setHttpProxy = builderClass.getDeclaredMethod("setHttpProxy",
                    ProxyInfo.class);
            setHttpProxy.setAccessible(true);
            ProxyInfo pInfo = ProxyInfo.buildDirectProxy(mHost, mPort, exclusionList);
            setHttpProxy.invoke(m_vpnBuilder, pInfo);
        } catch (NoSuchMethodException e) {
            Log.d("Unable to set Proxy PAC to the tun interface: " + e);
            e.printStackTrace();
        } catch (Exception e) {
            Log.d("Unable to set Proxy PAC to the tun interface exception: " + e);
            e.printStackTrace();
        }

        if (m_vpnBuilder != null)
            Log.d("Manual proxy set!");
    }

    /**
     * Expects "host:port" and splits at the first colon only. Input without a colon throws
     * ArrayIndexOutOfBoundsException, and a port that is not a number throws NumberFormatException
     * after the enabled flag is already set.
     */
    void applyManualProxy(String hostPort) {
        m_isManualServerProxyEnabled = true;
        String[] manualProxy = hostPort.split(":", 2);
        String host = manualProxy[0];
        String port = manualProxy[1];
        mManualServerProxyHost = host;
        mManualServerProxyPort = Integer.parseInt(port);
        Log.d("Apply manual server proxy with host: " + mManualServerProxyHost
                + ", port: " + mManualServerProxyPort);
    }

    /**
     * Adds a DNS server given in the byte order intToIp reads and always returns 0. It does
     * nothing until setVpnIp has created the builder.
     */
    public synchronized int addVpnDns(int dns)
    {
        if (m_vpnBuilder == null) {
            return 0;
        }
        // In SDP mode only the first server of a session is accepted; in other modes every call
        // adds one more server.
        if (m_impl.isSDPMode()) {
            if(m_dnsset) {
                return 0;
            }

        }
            Log.d(TAG, "Set DNS to "+ intToIp(dns));
        m_vpnBuilder.addDnsServer(intToIp(dns));
        m_dnsset=true;
            return 0;
        }

    /**
     * Works like addVpnDns, but checks SDP mode before the builder, so m_impl must already exist
     * (onCreate creates it).
     */
    public synchronized int addVpnIveDns(int dns)
    {
        if (m_impl.isSDPMode()) {
            if(m_dnsset) {
                return 0;
            }

        }

            if (m_vpnBuilder == null) {
                return 0;
            }
            Log.d(TAG, "Set DNS to "+ intToIp(dns));
            m_vpnBuilder.addDnsServer(intToIp(dns));
            m_dnsset=true;
            return 0;
    }

    /**
     * Adds an IPv4 route in intToIp byte order. A rejected route throws IllegalArgumentException
     * to the caller, because this method does not catch it.
     */
    public int addVpnRoute(int address, int prefixLength)
    {
        if (m_vpnBuilder == null) {
            return 0;
        }
        // Any non-zero address sets the flag, which the IPv6 overload then uses to drop the "::"
        // route.
        if(!ipv4route ) {
            ipv4route=(address!=0);

        }
        m_vpnBuilder.addRoute(intToIp(address), prefixLength);
            return 0;
    }

    /**
     * The route comes as the bytes of a textual IPv6 address, decoded with the platform default
     * charset.
     */
    public int addVpnRoute(byte[] route, int prefixLength)
    {
            if (m_vpnBuilder == null) {
                return 0;
            }
            String routeAddress=new String(route);
            // On Android 10 and later, the "::" route is skipped once any non-zero IPv4 route has
            // been added in this service's lifetime.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                if(routeAddress.equals("::") && ipv4route){
                    Log.d(TAG, "ipv6 route "+ routeAddress+ " ignored" );
                    return 0;
                }
            }
            Log.d(TAG, "add ipv6 route:"+ routeAddress );
            m_vpnBuilder.addRoute(routeAddress, prefixLength);
            return 0;
    }


    /*
     * This method accepts and stores the search domain until actual 
     * vpn is established.
     */
    public int setSearchDomain (String search_domain)
    {
        if (m_vpnBuilder == null) {
            return -1;
        }
        try {
            // Each domain costs its length plus one, and the total must stay below 90. For
            // example, with 80 already used, "abc.local" needs 80 + 9 + 1 = 90, which is not below
            // 90, so it is rejected with -1.
            if ((m_SearchDomainsLength + search_domain.length() + 1) < MAX_SEARCH_DOMAINS_LENGTH) {
                 m_vpnBuilder.addSearchDomain(search_domain);
                 m_SearchDomainsLength += (search_domain.length() + 1);
                 Log.d(TAG, "Set Search Domain " + search_domain);
            } else {
                 Log.d(TAG, "Search Domain " + search_domain + " not added due to size limit");
                 return -1;
            }
        } catch (Exception e) {
               Log.d(TAG,"addSearchDomain exception search_domain=" + search_domain + " Exception: " + e );
               return -1;
        }
         return 0;
    }

    public synchronized int setVpnIp(int address,
                                    int netmaskPrefixLength,
                                     byte ipv6addr[], int numBytes )
    {
         // Only the first call per session takes effect; later calls return 0 until an establish
         // method clears the flag.
         if(m_vpnIPSet) {
            return 0;
         }
         m_vpnIPSet=true;
         // Records the assigned addresses in static fields of the VpnService helper class; the
         // IPv6 one is set only when numBytes > 0.
         VpnService.mSAAssignedIp = intToIp(address);
         if (numBytes > 0) {
        	 VpnService.mSAAssignedIpv6 = new String(ipv6addr);
         }
             
         // A new address starts a new route set, so earlier dedup entries are dropped.
         clearRouteList();

         try {
              Log.d(TAG, "Set ip4 " + intToIp(address) + " metric "+netmaskPrefixLength );
              // The builder is usually created here, which lets the DNS, route, search-domain and
              // MTU calls that follow take effect.
              if(m_vpnBuilder == null) {
                  m_vpnBuilder=new Builder();
              }
              // The IPv4 address is always added as a /32. netmaskPrefixLength is only logged, and
              // the IPv6 address is always added as a /128.
              m_vpnBuilder.addAddress(intToIp(address), 32);

              // numBytes is only checked for being non-zero; the whole byte array is decoded as
              // the address text. If the builder rejects an address, the stack trace is printed
              // and m_vpnIPSet stays true.
              if (numBytes != 0) {
                 String ipv6 = new String(ipv6addr);
                 Log.d(TAG, "Set ip6 " + ipv6 + " prefixLength: " + numBytes);
                 m_vpnBuilder.addAddress(ipv6, 128);
              }
         } catch (IllegalArgumentException e) {
               e.printStackTrace();
          } 
         return 0;
    }

    /**
     * Returns 0 in every case, including when there is no builder or the builder rejects the MTU.
     */
    public int setVpnMtu(int mtu)
    {
        try{
	         if(m_vpnBuilder == null) {
	             return 0;
	         }

                 m_vpnBuilder.setMtu(mtu);
                 Log.d(TAG, "Set Mtu to " + mtu);
        } catch(IllegalArgumentException e) {
            Log.d(TAG,"setVpnMtu exception mtu=" + mtu + " Exception: " + e );
        } catch ( Exception e) {
            Log.d(TAG,"setVpnMtu exception mtu=" + mtu + " Exception: " + e );
        }
        return 0 ;
    }

    /**
     * Returns 0 until some establish call has succeeded, and after that the last descriptor
     * detached.
     */
    public int getVpnFd()
    {
        return m_fd;
    }

    public void clearRouteList() {
        if(m_routelist != null) {
           m_routelist.clear();
        }
    }
    
    /**
     * Establishes through establishVpnImpl and returns its result. On -1 it also starts a resume
     * sign-in and hands the resulting cookies, connection, Knox flag and profile id to
     * mResumeListener. It returns 0 when there was no builder.
     */
    public int establishVpn()
    {
        
        int fd = establishVpnImpl();
        Log.d("Establish VPN return code: " + fd);
        if (fd == -1) {
            Log.d("Retrying establishVpn");
            VPNManager vpnMgr = new VPNManager(
                JunosApplication.getApplication(), getPackageName(), getApplicationContext());
            vpnMgr.resumeSignIn(
                    (cookies, connection, isKnoxProfile, profileId) -> 
                        mResumeListener.onResumeStarted(cookies, connection, isKnoxProfile, profileId));
        }
        return fd;
    }

    /**
     * Establishes a tunnel with optional per-app rules and returns the detached fd, 0 when there
     * is no builder outside PZT mode, or -1 on failure. In PZT mode the builder is created here if
     * needed.
     */
    public int establishVpnAPI21(AppVpn.Action action, List<String> apps)
    {
        Log.d("establishVpnAPI21");
        m_SearchDomainsLength = 0;   /* Resetting search domain list length */
        clearRouteList();
        // Outside PZT mode there must already be a builder from setVpnIp; without one, nothing is
        // established.
        if (m_vpnBuilder == null && !m_impl.isPztVodEnabled()) {
            return 0;
        }     
        if (m_impl.isPztVodEnabled()) {
        	if (m_vpnBuilder == null)
        		m_vpnBuilder = new Builder();
        	
        	if (!m_vpnIPSet) {
	            Log.d(TAG, "set a dummy ip on tun");
	        	String tunIp = getTunIp();
	            
    			List<String> dnsServers = m_impl.getDnsServers(null);
    			for (String dns : dnsServers) {
    				Log.d(TAG,"dns server route added");
    				m_vpnBuilder.addRoute(dns, 32);
    				m_vpnBuilder.addDnsServer(dns);
    			}
    			
	            m_vpnBuilder.addAddress(tunIp, 32);
	            VpnService.mSAAssignedIp = tunIp;
        	} else {
        		// Set default route
	            m_vpnBuilder.addRoute("0.0.0.0", 0);        		
        	}
        }
             
        // Set session name
        String server_name = m_impl.getHost();
        // The session label shown by the system is the gateway host here, whereas establishVpnImpl
        // uses the profile name.
        if (!TextUtils.isEmpty(server_name)) {
            m_vpnBuilder.setSession(server_name);
        }

        Intent configIntent;
        Context context = getApplicationContext();

        // The activity class is looked up by name, and failure to find it becomes an unchecked
        // exception. The pending intent lets the system's VPN settings open that activity.
        try {
            configIntent = new Intent(context, Class.forName("net.obralix.pws.ui.PSActivity"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }  
        configIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(
                context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        m_vpnBuilder.setConfigureIntent(configPendingIntent);
    
        Log.d(TAG,"Establish VPN");

        // The session flags are cleared before establishing. Unlike establishVpnImpl, this method
        // leaves m_vpnBuilder in place when establish fails and clears it only on success.
        m_vpnIPSet=false;
        m_dnsset=false;

            Log.d("Appvpn action = " + action);
            if (action == AppVpn.Action.ALLOW_BYPASS) {
                Log.d("Calling allowBypass");
                m_vpnBuilder.allowBypass();
            }

            if (apps != null) {
                for(String mApplication : apps) {
                    Log.d("Appvpn application = " + mApplication);
                }

                if (action == AppVpn.Action.ALLOW) {
                    try {
                        if( apps.size()>0) { 
                            // When the allow list is non-empty, this app's own package is added
                            // first so its traffic also uses the tunnel. A missing package is
                            // caught for each app, so the other apps are still added.
                            m_vpnBuilder.addAllowedApplication(getPackageName());
                        }
                        for(String mApplication : apps)  
                        {
                          Log.d("Add allowed application = " + mApplication);
                          try {
                              m_vpnBuilder.addAllowedApplication(mApplication);
                          } catch (PackageManager.NameNotFoundException e) {
                              Log.d(TAG,"addAllowedApplication method threw exception : "+e.getMessage());
                          }
                       }
                    } catch (PackageManager.NameNotFoundException e) {
                         Log.d(TAG,"addAllowedApplication method threw exception : "+e.getMessage());
                    }
                } else if (action == AppVpn.Action.DENY) {
                    // A single try surrounds the loop, so the first package that cannot be found
                    // stops the remaining packages from being disallowed.
                    try {
                        for(String mApplication : apps)
                        {
                            Log.d("Add disallowed application = " + mApplication);
                            m_vpnBuilder.addDisallowedApplication(mApplication);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.d(TAG,"addDisallowedApplication method threw exception : "+e.getMessage());
                    }
                } 
            } else {
                Log.d("apps is null");
            }
    
            // The proxy is applied last, just before establishing, so it uses the host and IP that
            // m_impl reports at that moment.
            if (m_isManualServerProxyEnabled) {
                Log.d("Set Manual Proxy config for perApp.");
                setManualServerProxyToVpnBuilder();
            }

            ParcelFileDescriptor pfd = null;

 
            try{
                 // establish returns null when the app is not prepared as the VPN, and can throw;
                 // both outcomes lead to -1 below.
                 pfd = m_vpnBuilder.establish();

                 if (pfd == null)
                 {
                      Log.e(TAG,"Builder.establish() return null");
                 }
             }catch(Exception e) {
                 Log.d(getPackageName(), "Unable to establish vpn socket:",e);
             }


        if (pfd == null) {
                Log.e("IcsService", "Unable to establish VPN");
                return -1;
            }
            // detachFd hands ownership of the raw descriptor to the caller, so closing the
            // ParcelFileDescriptor will not close the tunnel.
            m_fd = pfd.detachFd();

            // The result of protect is only logged; the fd is returned either way.
            boolean result = protect(m_fd);
            m_vpnBuilder = null;
            Log.d(TAG, "protect on fd " + m_fd +", returned " + result);
            return m_fd;
    }

    /**
     * Establishes the standard tunnel that setVpnIp started, returning the detached fd, 0 without
     * a builder, or -1 on failure.
     */
    public int establishVpnImpl()
    {
        
        m_SearchDomainsLength = 0;   /* Resetting search domain list length */
        clearRouteList();
        if (m_vpnBuilder == null) {
            return 0;
        }     

        // The session label is the profile name; when that name is empty, only an error is logged.
        String profileName = m_impl.getProfileName();

        if(!TextUtils.isEmpty(profileName))
        {
          Log.d("profileName is " + profileName);
          m_vpnBuilder.setSession(profileName);
        }
        else
        {
          Log.e("profileName is null");
        }

        Intent configIntent; 
        Context context = getApplicationContext();

        try {
            configIntent = new Intent(context, Class.forName("net.obralix.pws.ui.PSActivity"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        configIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent configPendingIntent = PendingIntent.getActivity(
                context, 0, configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        m_vpnBuilder.setConfigureIntent(configPendingIntent);

        if (m_isManualServerProxyEnabled) {
               setManualServerProxyToVpnBuilder();
        }

        Log.d(TAG,"Establish VPN");

        // If any SDP profile is stored, each DNS server from m_impl gets a /32 route so that DNS
        // queries use the tunnel.
        if (sdpProfileExists()) {
            List<String> dnsServers = m_impl.getDnsServers(null);
            for (String dns : dnsServers) {
                Log.d(TAG,"dns server route added");
                m_vpnBuilder.addRoute(dns, 32);
            }
        }

            ParcelFileDescriptor pfd = null;

 
            try{
                 pfd = m_vpnBuilder.establish();

                 if (pfd == null)
                 {
                      Log.e(TAG,"Builder.establish() return null");
                 }
             }catch(Exception e) {
                 Log.d(getPackageName(), "Unable to establish vpn socket:",e);
             }


            // The builder and flags are reset whether establish succeeds or fails, so the next
            // session must start again with setVpnIp.
            if (pfd == null) {
                Log.e("IcsService", "Unable to establish VPN");
                m_vpnBuilder = null;
                m_vpnIPSet=false;
                m_dnsset=false;
                return -1;
            }
            m_fd = pfd.detachFd();

            m_vpnBuilder = null;
            m_vpnIPSet=false;
            m_dnsset=false;
            return m_fd;
    }

    /**
     * Builds the ongoing foreground notification, with PZT text when requested; tapping it opens
     * the same activity that the VPN configure intent opens.
     */
    Notification getNotification(boolean isPZTVodEnabled) {
        Context context = getApplicationContext();
        Intent configIntent;
        try {
           configIntent = new Intent(context, Class.forName("net.obralix.pws.ui.PSActivity"));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        configIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code equals the notification id 574138 used by startForeground and
        // updateForegroundServiceNotification.
        PendingIntent configPendingIntent = PendingIntent.getActivity(
                context, 574138,  configIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String vpnDisplayMessage = context.getString(
                            R.string.vpn_foreground_notification_title);
        String vpnDisplayName = context.getString(
                            R.string.vpn_foreground_notification_text);
        if (isPZTVodEnabled) {
        	Log.d("VpnServiceICs", "PZT ...");
            vpnDisplayMessage = context.getString(
                    R.string.pzt_foreground_notification_title);
            vpnDisplayName = context.getString(
                    R.string.pzt_foreground_notification_text);
        }
        
        Notification.Builder b = new Notification.Builder(this);
        // On Android 8 and later, a notification must have a channel; the channel id is set here,
        // and no code here creates the channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
        {
            b.setChannelId("vpn_notification_channels");
        }

        b.setAutoCancel(false);
        b.setContentTitle(vpnDisplayMessage);
        b.setContentText(vpnDisplayName);
        b.setOngoing(true);
        // The small icon is chosen by comparing Build.BRAND with "google".
        if(Build.BRAND.equals("google")) {
           b.setSmallIcon(R.drawable.pixel_status_icon);
        } else {
           b.setSmallIcon(R.drawable.status_icon);
        }

        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            b.setLargeIcon(Icon.createWithResource(this, R.mipmap.ic_launcher_round));
        }

        b.setContentIntent(configPendingIntent);

        b.build();

        Notification n = b.getNotification();

        // Large icons exist only above Android 6, so on 6 and earlier the launcher icon is put
        // into the content view instead, if there is one.
        if ( (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M))
        {
            if (n.contentView != null) {
                n.contentView.setImageViewResource(android.R.id.icon, R.mipmap.ic_launcher_round);
            }
        }

        return n;
    }

    @Override
    public void onCreate() 
    {
        Log.d(TAG, "onCreate");
        super.onCreate();
        m_impl = new VpnService();
        m_impl.onCreate(getApplicationContext(), this);
        // Throws ClassCastException unless the application class implements ResumeListener.
        mResumeListener = (ResumeListener)this.getApplicationContext();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();
        m_impl.onDestroy();
    }

    @Override
    public void onLowMemory() 
    {
        super.onLowMemory();
        m_impl.onLowMemory();
    }

    /**
     * Runs when the user or the system takes the VPN away; the tunnel is stopped through the
     * helper.
     */
    @Override
    public void onRevoke() 
    {
        Log.d(TAG, "VpnServiceIcs onRevoke");
        m_impl.stopVpnImpl();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        Log.d(TAG, "onStartCommand " + flags + startId + intent);

        boolean appVisibility = false;
        
        // An intent is null when the system restarts the service, and in that case visibility is
        // left unchanged.
        if (intent != null) {
            appVisibility = intent.getBooleanExtra(INTENT_FLAG_APP_VISIBILITY, false);
            
        	// set whether the UI is visible or not
            m_impl.enableAppVisibility(appVisibility);

        }

        // When always-on VPN is active, an explicit broadcast to the always-on receiver class
        // starts the app process.
        if (AlwaysOnVpnUtil.getInstance().isAlwaysOnVpn()) {
            Log.d(TAG, "AlwaysOn enabled: Starting app process");
            Intent appIntent = new Intent(START_APP);
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appIntent.setClassName(getApplicationContext(),
                                   ALWAYS_ON_VPN_RECEIVER);
            getApplicationContext().sendBroadcast(appIntent);
        }

        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public IBinder onBind(Intent intent) 
    {
        String action = intent.getAction();
        IBinder bd = null;
        Log.d(TAG, "VpnServiceIcs onBind action="+action);
        // Binding with the platform action "android.net.VpnService" gets the system's default
        // binder; every other action gets the helper's binder.
        if (action != null && action.equals("android.net.VpnService")) {
            // return default impl
            bd = super.onBind(intent);
        } else {
            bd = m_impl.onBind(intent);
        }
        return bd;
    }

    /**
     * protect keeps the socket's traffic out of the tunnel, for example the gateway connection
     * itself.
     */
    public boolean protectSocket(int sock)
    {
        Log.d(TAG, "Protect sock " + sock);
        return protect(sock);
    }
    /**
     * Sends an explicit broadcast asking the gateway retry receiver for the resume status of the
     * named gateway. It returns false for an empty name and true once the broadcast is sent; a
     * null name throws NullPointerException.
     */
    public synchronized boolean sendResumeGatewayStatusForName(String gatewayName)
    {
        if(gatewayName.isEmpty())
        {
            Log.d(TAG,"sendResumeGatewayStatusForName : gatewayname empty");
            return false;
        }

        Log.d(TAG,"sendResumeGatewayStatusForName : sending broadcast to get the resume status for :" + gatewayName);

        Intent intent = new Intent();
        intent.setAction("net.obralix.modules.receiver.GATEWAY_SESSION_RETRY");
        intent.setClassName(getApplicationContext(),
                SDP_GATEWAY_RESUME_RECEIVER);

        intent.putExtra("net.obralix.obralix.SDP_GATEWAY_RESUME_NAME", gatewayName);
        intent.putExtra("GATEWAY_RESUME_FROM_XPLATFORM",true);

        getApplicationContext().sendBroadcast(intent);

        return true;
    }

    /**
     * Uses id 574138 so that updateForegroundServiceNotification later replaces this same
     * notification.
     */
    public void startForeground()
    {
        Log.d("start Foreground");
        startForeground(574138, getNotification(false));
    }

    /**
     * Posting again with id 574138 replaces the foreground notification in place and switches
     * between the VPN and PZT texts.
     */
    public void updateForegroundServiceNotification(boolean pztToggle) {
        Log.d("update foreground notification");
        Notification note = getNotification(pztToggle);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(574138, note);
    }
}
