package net.jalnero.junos.pulse.android.smartconnectionset;

import java.util.List;

/**
 * 
 * This interface is defining all the methods for smart connection set.
 * 
 */
public interface ISmartConnectionSet {
	//Cancels the failover URL reachability check
	void cancelFailOverCheck();
	//Returns URL set for a specific smart connection set
	List<String> getConnectionSetUrls();
	//Returns current active URL of the given smart connection set (VPN profile)
	String getCurrentActiveURL();
	//Initiates URL resolution for the given smart connection set
	void getNextFailOverUrl();
	//Returns primary URL of the given smart connection set (VPN profile)
	String getPrimaryURL();
	//Checks whether more URLs exist for a specific smart connection set for resolution
	boolean hasNextFailOverUrl();
	//Used when current active URL is no longer reachable to get the next active URL
	void onFailOverUrlConnectionFailure(String url);
	//Sets current active URL of the given smart connection set which can be used to connect for later connectivity with MAG
	void onFailOverUrlConnectionSuccess(String url);
}
