/*
 * Configures and opens a VPN tunnel through the Knox generic VPN builder, and hands the service
 * lifecycle to a VpnService object created in onCreate. A tunnel is built in a fixed order.
 * setVpnIp is the only method that creates the builder. The DNS, route, search-domain and MTU
 * setters then feed that builder and do nothing while it is null. establishVpn turns it into a
 * file descriptor and drops the builder, so the next tunnel must again start with setVpnIp.
 * prepareToStart records the profile name and per-app flag that establishVpn and addVpnRoute read
 * later.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.content.Intent;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnService;

import java.net.InetAddress;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.util.Log;

/**
 * VPN service that builds its tunnel through the Knox generic VPN builder and forwards lifecycle calls to a
 * VpnService instance.
 */
public class VpnServiceKnox extends GenericVpnService
{
	private VpnService       m_impl;
	/**
	 * Routes already handled by addRoutesExcludingOneIP, stored as "a.b.c.d/n" strings; emptied by
	 * setVpnIp and establishVpn.
	 */
	private List<String>     m_routelist  = new Vector<String>();

	int    m_fd;
	/**
	 * Non-null only from setVpnIp until the next establishVpn.
	 */
	private GenericVpnService.Builder m_vpnBuilder ;

	/**
	 * Characters already spent on search domains, each counted as its length plus one; reset by
	 * establishVpn.
	 */
	private int              m_SearchDomainsLength = 0;

	private static final int MAX_SEARCH_DOMAINS_LENGTH = 90;

	private String mProfileName;
	private String TAG = "KnoxVPN";

	private boolean mIsPerAppVpn = false;

	// Adds routes covering minIP/prefixBitLength while leaving out excludeIP.
	private int addRoutesExcludingOneIP( long excludeIP, long minIP, int prefixBitLength )
	{
		final byte HIGHEST_BIT_POS = 31;
		String excludeIpString;
		String ipStr;
		String ipStr1;
		long iMinIP;
		int iPrefixBitLength;
		long ip;
		int numRoutesToAdd;
		// The masks keep the low 32 bits so the values can be shown as IPv4 strings.
		int excludeIP_Int = (int)( excludeIP & 0xFFFFFFFFL );
		excludeIpString = nwIntToIp( excludeIP_Int );
		int minIP_Int = (int)( minIP & 0xFFFFFFFFL);
		Log.d("addRoutesExcludingOneIP: excludeIP = " + excludeIpString + ", minIP = " + nwIntToIp(minIP_Int) + ", prefixLength = " + prefixBitLength );
		// Swap byte order of minIP
		minIP=((minIP&0xFF000000L)>>24)+((minIP&0x00FF0000L)>>8)+((minIP&0x0000FF00L)<<8)+((minIP&0x000000FFL)<<24);
		Log.d("minIP after changing order = " + nwIntToIp((int)(minIP&0xFFFFFFFF)));
		long rightshift = 32-prefixBitLength;
		for (int j=0;j<rightshift;j++)
			minIP&=(0xFFFFFFFF&(~(1<<j)));
		ipStr1 = nwIntToIp((int)(minIP&0xFFFFFFFF)) + "/" + prefixBitLength;
		Log.d("ipStr1 = " + ipStr1);
		// A range already in the list returns 0 without adding routes.
		if ( m_routelist.contains(ipStr1) ) {
			Log.d("VPN", "VpnServiceKnox findRoutesExcludingOneIP route already present for " + ipStr1);
			return 0;
		} else {
			m_routelist.add(ipStr1);
		}
		Log.d("VPN", "VpnServiceKnox findRoutesExcludingOneIP excludeIP=" + nwIntToIp(excludeIP_Int) + " range=" + nwIntToIp((int)(minIP&0xFFFFFFFF)) + "/" + prefixBitLength);
		// maxIP is the last address of the range: 2L << (31 - prefix) equals 2^(32 - prefix), so
		// prefix 24 gives minIP + 255. Only minIP was byte-swapped; excludeIP is compared exactly
		// as passed.
		long maxIP = minIP;
		if ( prefixBitLength < 32 )
			maxIP = minIP-1 + (2L << ((HIGHEST_BIT_POS - prefixBitLength)));

		if ( excludeIP >= minIP && excludeIP <= maxIP )
		{
			boolean[] used=new boolean[32] ;
			for (int j=0;j<32;j++)
				used[j]=false;
			iMinIP = minIP;
			numRoutesToAdd = 0;
			// Walks from the range start up to excludeIP. Each pass picks the k where 2^k <=
			// (excludeIP - iMinIP) < 2^(k+1) and adds the aligned block of 2^k addresses as prefix
			// 32-k. Example: offset 5 in a /24 adds offset 0/30 (0..3), then 4/32, and stops at 5.
			// used[] records k = 2 and 0.
			while ( iMinIP < excludeIP )
			{
				for( iPrefixBitLength = 0; iPrefixBitLength < 32; iPrefixBitLength++ )
				{
					ip = iMinIP + (2L << iPrefixBitLength) - 1L;
					if ( ip >= excludeIP  ) {
						if (iPrefixBitLength>0)
							maxIP = iMinIP + (2L << (iPrefixBitLength - 1)) - 1L;
						else
							maxIP = iMinIP;
						ip = iMinIP & 0xFFFFFFFFL;
						ipStr = nwIntToIp( (int) ip );
						ip = maxIP & 0xFFFFFFFFL;
						ipStr1 = nwIntToIp( (int) ip );
						Log.d("VPN", "VpnServiceKnox Adding Route " + ipStr + " -> " + ipStr1 + "  or  " + ipStr + "/" + (32-iPrefixBitLength));
						if(ipStr.equals("224.0.0.0")){
							Log.d("Trying to add multicast route. Returning from method");
							return numRoutesToAdd;
						}
						try {
							m_vpnBuilder.addRoute(ipStr,32-iPrefixBitLength);
						}catch(IllegalArgumentException e) {
							Log.d("IllegalArgumentException: "+e.getMessage());
							e.printStackTrace();
						}
						iMinIP = maxIP+1L;
						used[iPrefixBitLength]=true;
						numRoutesToAdd++;
						break;
					}
				}
			}
			iMinIP = excludeIP+1L;
			// Covers the rest of the range above excludeIP. It adds one block for every size not
			// used below, going upward from excludeIP + 1. Continuing the offset-5 example, this
			// adds 6/31, 8/29, 16/28, 32/27, 64/26 and 128/25, which reach the end of the /24
			// exactly.
			for( iPrefixBitLength = 0; iPrefixBitLength < rightshift; iPrefixBitLength++ )
			{
				if ( used[iPrefixBitLength] == false)
				{
					if (iPrefixBitLength>0)
						maxIP = iMinIP + (2L << (iPrefixBitLength - 1)) - 1L;
					else
						maxIP = iMinIP;
					ip = iMinIP & 0xFFFFFFFFL;
					ipStr = nwIntToIp( (int) ip );
					ip = maxIP & 0xFFFFFFFFL;
					ipStr1 = nwIntToIp( (int) ip );
					Log.d("VPN", "VpnServiceKnox Adding Route " + ipStr + " -> " + ipStr1 + " or "+ ipStr + "/" + (32-iPrefixBitLength));
					if(ipStr.equals("224.0.0.0")){
						Log.d("Trying to add multicast route. Returning from method");
						return numRoutesToAdd;
					}

					try {
						m_vpnBuilder.addRoute(ipStr,(32-iPrefixBitLength));
					}catch(IllegalArgumentException e) {
						Log.d("IllegalArgumentException: "+e.getMessage());
						e.printStackTrace();
					}


					iMinIP = maxIP+1L;
					numRoutesToAdd++;
				}
			}
			return numRoutesToAdd;
		}
		else
		{
			// excludeIP lies outside the range, so the whole range is added as a single route and
			// 1 is returned.
			ipStr = nwIntToIp( (int) (minIP & 0xFFFFFFFFL) );

			ip = maxIP & 0xFFFFFFFFL;
			ipStr1 = nwIntToIp( (int) ip );
			Log.d("VPN", "Unique Route " + ipStr + " -> " + ipStr1);
			try {

				m_vpnBuilder.addRoute(ipStr,prefixBitLength);
			}catch(IllegalArgumentException e) {
				Log.d("IllegalArgumentException: "+e.getMessage());
				e.printStackTrace();
			}
			return 1;
		}
	}

	public static String intToIp(int i) {

		int octet1 = (i & 0xFF);
		int octet2 = ((i >> 8) & 0xFF);
		int octet3 = ((i >> 16) & 0xFF);
		int octet4 = ((i >> 24) & 0xFF);

		return octet1 + "." + octet2 + "." + octet3 + "." + octet4;

	}
	/**
	 * Returns 0 whether or not a server was added; while no builder exists the call does nothing.
	 */
	public int addVpnDns(int dnsIP) {

		String strDnsIP;
		if(m_vpnBuilder == null) 
			return 0;
		strDnsIP = intToIp(dnsIP);
		Log.d( TAG, "VpnServiceKnox Set DNS to " + strDnsIP );
		m_vpnBuilder.addDnsServer(strDnsIP);
		return 0;
	}

	public int addVpnIveDns(int dnsIP) {
		String strDnsIP;
		if(m_vpnBuilder == null)
			return 0;
		strDnsIP = intToIp(dnsIP);
		Log.d( TAG, "VpnServiceKnox Set DNS to " + strDnsIP );
		m_vpnBuilder.addDnsServer(strDnsIP);
		return 0;
	}

	/**
	 * In per-app mode no route is added, yet the return is still 0.
	 */
	public int addVpnRoute(int ip, int prefix) {

		if(m_vpnBuilder == null) return 0;

		String strIP = intToIp(ip);

		if ( mIsPerAppVpn == false ) {
			m_vpnBuilder.addRoute(strIP, prefix);
		}

		return 0;
	}
	

	public void clearRouteList() {

		if ( m_routelist != null ) {
			m_routelist.clear();
		}

	}

	@SuppressWarnings("deprecation")
	public int establishVpn() {

		ParcelFileDescriptor fileDes = null;

		// Both resets happen even when no builder exists and 0 is returned.
		m_SearchDomainsLength = 0;
		clearRouteList();

		if(m_vpnBuilder == null) return 0;

		// The session is named after the profile; without one, after the host held by the
		// VpnService object.
		if ( TextUtils.isEmpty(mProfileName) ) {
			m_vpnBuilder.setSession(m_impl.getHost());
		} else {
			m_vpnBuilder.setSession(mProfileName);
		}

		Log.d(TAG, "Establish VPN");

		try
		{
			fileDes = m_vpnBuilder.establish();
		} catch (Exception e ) {
			Log.d(getPackageName(), "VpnServiceKnox Unable to establish vpn socket: ", e );
		}
		// On failure the builder is dropped as well, so a retry must rebuild it starting with
		// setVpnIp.
		if(fileDes==null)
		{
			Log.e("IcsServcie", "VpnServiceKnox Unable to establish VPN");
			m_vpnBuilder=null;
			return -1;
		}

		// detachFd gives the raw descriptor to the caller; the ParcelFileDescriptor no longer
		// closes it.
		m_fd =  fileDes.detachFd();

		protect(m_fd);
		m_vpnBuilder=null;

		Log.d( TAG, "VpnServiceKnox establishVpn returning fd " + m_fd );

		return m_fd;

	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		String action = intent.getAction();

		Log.d( TAG, "VpnServiceKnox onBind action=" + action + " pid=" + android.os.Process.myPid() );

		// The platform's VPN bind action gets the base service's binder; any other action gets the
		// VpnService object's binder.
		if ( action != null && action.equals("android.net.VpnService"))
		{
			return super.onBind(intent);
		}

		return m_impl.onBind(intent);
	}

	@Override
	public void onCreate()
	{
		Log.d( TAG, "VpnServiceKnox onCreate" );
		super.onCreate();
		m_impl = new VpnService();
		m_impl.onCreate(this.getApplicationContext(), this);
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

	@Override
	public void onRevoke()
	{
		Log.d( TAG, "VpnServiceKnox onRevoke" );
		// Revocation stops the tunnel through the VpnService object without calling
		// super.onRevoke.
		m_impl.stopVpnImpl();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		Log.d( TAG, "VpnServiceKnox onStartCommand " + flags + " " + startId + " " + intent );
		// 0 is Service.START_STICKY_COMPATIBILITY.
		return 0;
	}

	public Intent prepareToStart( String profName, boolean isPerAppVpn) {

		Log.d(TAG, "prepareToStart: profName=" + profName + " isPerAppVpn=" + isPerAppVpn );
		mProfileName = profName;
		mIsPerAppVpn = isPerAppVpn;

		// Passes the inverse of the per-app flag; prepareToStop makes the same call with the
		// stored flag and false.
		return prepare(this, profName, !isPerAppVpn, true);

	}
	public void prepareToStop(String profName) {
		Log.d(TAG, "prepareToStop: profName=" + profName + " mIsPerAppVpn=" + mIsPerAppVpn );
		prepare(this,profName, !mIsPerAppVpn, false);
		// With the name cleared, a later establishVpn falls back to the host as session name.
		mProfileName = null;
	}

	public boolean protectSocket(int sock)
	{
		Log.d( TAG, "VpnServiceKnox Protect sock " + sock );
		return protect(sock);
	}

	/**
	 * Returns 0 when added and -1 otherwise. Each domain costs its length plus one, and the
	 * running total must stay below 90. A 16-character domain on an empty budget costs 17, leaving
	 * room while the total stays under 90. A null domain throws inside the try and also yields -1.
	 */
	public int setSearchDomain(String search_domain) {
		if (m_vpnBuilder==null)
			return -1;
		try{
			if( (m_SearchDomainsLength + search_domain.length() + 1) < MAX_SEARCH_DOMAINS_LENGTH)
			{
				m_vpnBuilder.addSearchDomain(search_domain);
				m_SearchDomainsLength = m_SearchDomainsLength + (search_domain.length() + 1);
				Log.d(TAG, "VpnServiceKnox Set Search Domain " + search_domain );
				return 0;
			}
			else
			{
				Log.d(TAG, "VpnServiceKnox Search Domain " + search_domain + " not added due to size limit");
				return -1;
			}
		}
		catch(Exception e)
		{
			Log.d(TAG, "VpnServiceKnox addSearchDomain exception search_domain="+search_domain+" Exception: "+e);
			return -1;
		}
	}


	public int setVpnIp(int ip , int maskBitLength, byte[] ipv6, int ipv6MaskLength)
	{
		String strIP ;
		clearRouteList();
		strIP=intToIp(ip);

		Log.d(TAG, "VpnServiceKnox Set ip " + strIP + " metric " + maskBitLength );

		if(m_vpnBuilder == null)
			m_vpnBuilder = new GenericVpnService.Builder();

		// The address is always added as a single host, prefix 32.
		m_vpnBuilder.addAddress(strIP,32);

		return 0;
	}

	public int setVpnMtu(int mtu) {

		// Returns 0 in every case, including no builder and a rejected MTU.
		if(m_vpnBuilder == null) return 0;

		try
		{
			m_vpnBuilder.setMtu(mtu);
			Log.d(TAG, "VpnServiceKnox Set Mtu to " + mtu);
		}
		catch(IllegalArgumentException e)
		{
			Log.d(TAG, "VpnServiceKnox setVpnMtu exception mtu="+mtu+" Exception: "+e);
		}
		catch(Exception e)
		{
			Log.d(TAG, "VpnServiceKnox setVpnMtu exception mtu="+mtu+" Exception: "+e);
		}
		return 0;
	}

	private static String nwIntToIp( int ipInt ) {
		String ipStr;
		try {
			byte[] octets = new byte[4];
			octets[0]=(byte)(ipInt >> 24 & 0xFF);
			octets[1]=(byte)(ipInt >> 16 & 0xFF);
			octets[2]=(byte)(ipInt >> 8 & 0xFF);
			octets[3]=(byte)(ipInt >> 0 & 0xFF);
			InetAddress ia = InetAddress.getByAddress(octets);
			ipStr = ia.getHostAddress();
		} catch (Exception e) {
			ipInt=0;
			ipStr = nwIntToIp( ipInt );
		}
		return ipStr;
	}
}
