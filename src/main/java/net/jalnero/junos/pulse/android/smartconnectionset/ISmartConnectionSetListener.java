package net.jalnero.junos.pulse.android.smartconnectionset;

/**
 * 
 * This interface is defining all the different callbacks for smart connection set.
 * 
 */
public interface ISmartConnectionSetListener {
	//Callback method when a reachable URL has been found
	void onFailOverUrlResolved(String url);
	//Callback method when resolution request erred
	void onFailOverUrlResolveError(int errCode);
	//Invoked when resolution is done and none of the URLs was reachable
	void onFailOverUrlsNotReachable();
}
