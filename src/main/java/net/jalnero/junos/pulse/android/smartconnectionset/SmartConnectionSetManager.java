package net.jalnero.junos.pulse.android.smartconnectionset;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.http.ReachabilityChecker;
import net.jalnero.junos.pulse.android.http.ReachabilityChecker.ReachabilityListener;
import net.jalnero.junos.pulse.android.util.Log;

/**
 * This is a manager class which is implementing the ISmartConnectionSet interface and its methods. The entire logic of checking URL reachability, unreachability and resolving the URLs is maintained in this class. It uses {@link ReachabilityChecker} to 
 * check the reachability of the URLs. 
 * 
 */
public class SmartConnectionSetManager implements ISmartConnectionSet, ReachabilityListener {
	// mListener is for ISmartConnectionSetListener
	private ISmartConnectionSetListener mListener;

	// Set while the reachability resolution of the URLs is in progress
	private boolean mIsResolvingUrls;

	// Whether the reachability callbacks should notify the listener
	private boolean mNotifyListener;

	// No of URLs the resolution of which has already completed
	private int mNoOfUrlsResolved;

	// No of URLs that is to be resolved
	private int mNoOfUrlsToBeResolved;

	// The URLs of the connection set that have not been found unreachable
	// until now
	private List<String> mSmartConnectionSetUrlToCheck;

	// All urls in a given connection set
	private List<String> mSmartConnectionSetUrl;

	private SmartConnectionSetVpnProfile mSmartConnectionSetVpnProfile;
	private ReachabilityChecker mHttpConnectionStatusHelper;
	private final String TAG = SmartConnectionSetManager.class.getName();

	public SmartConnectionSetManager(SmartConnectionSetVpnProfile aSmartConnectionSetVpnProfile, ISmartConnectionSetListener aListener) {

		// Setting the listener and the current active Smart connection set profile
		mListener = aListener;
		mSmartConnectionSetVpnProfile = aSmartConnectionSetVpnProfile;

		// Setting up the initial field values for mSmartConnectionSetUrl
		populateSmartConnectionSetUrl();

		// Setting up the initial field value for mSmartConnectionSetUrlToCheck;
		// used to check
		mSmartConnectionSetUrlToCheck = mSmartConnectionSetUrl;

		// Setting up the helper used to check which urls can be
		// reached
		mHttpConnectionStatusHelper = new ReachabilityChecker(this);
	}

	/**
	 * If reachability is already in progress it will cancel it
	 */
	private void cancelResolution() {
		// The checker is cancelled only while a run is counted as active.
		if (isResolutionInProgress())
			mHttpConnectionStatusHelper.cancel();
	}

	/**
	 * Starts the resolution of all the reachable URLs
	 */
	private void getReachableUrls() {

		// Ties the count to the list size at start. Removals during the run shrink the list but
		// not this target.
		mNoOfUrlsResolved = 0;
		mNoOfUrlsToBeResolved = mSmartConnectionSetUrlToCheck.size();
		mIsResolvingUrls = true;
		// An empty URL list sends no callback through the code shown here, and mIsResolvingUrls
		// then stays true.
		mHttpConnectionStatusHelper.checkReachability(mSmartConnectionSetUrlToCheck);
	}

	/**
	 * Used to determine whether resolution is happening
	 * 
	 * @return true while the URLs are being resolved
	 */
	private boolean isResolutionInProgress() {
		return mIsResolvingUrls;
	}

	/**
	 * Gets all the '|' separated values in connectionset field and stores them
	 * as a list
	 */
	private void populateSmartConnectionSetUrl() {
		// Getting the connection set value from vpn profile and trimming
		// each entry
		mSmartConnectionSetUrl = new ArrayList<>();
		// A profile whose connection set is null makes split throw, so construction fails. An
		// empty set yields one "" entry.
		for (String url : mSmartConnectionSetVpnProfile.getConnectionSet().split(Pattern.quote(SmartConnectionSetVpnProfile.URL_SEPARATOR))) {
			mSmartConnectionSetUrl.add(url.trim());
		}
	}

	/**
	 * Resets the count of resolved URLs
	 */
	private void resetResolutionFlags() {
		mNoOfUrlsResolved = 0;
	}

	/**
	 * Clears the resolving flag and points the URLs to check back to the
	 * connection set URLs.
	 */
	private void resetResolvingConnectionStatus() {
		mIsResolvingUrls = false;
		// The two fields point at the same list object, so later removals from the to-check list
		// also drop URLs from getConnectionSetUrls().
		mSmartConnectionSetUrlToCheck = mSmartConnectionSetUrl;
	}

	/**
	 * Sets mNoOfUrlsResolved to be incremented to the past value it held and
	 * sets mIsResolvingUrls
	 */
	private void setResolvedUrlFlags() {
		mNoOfUrlsResolved++;
		// Example: with 3 URLs, the run ends after the third callback, whichever mix of reachable
		// and unreachable results came in.
		mIsResolvingUrls = (mNoOfUrlsResolved < mNoOfUrlsToBeResolved);
	}

	/**
	 * mHttpConnectionStatusHelper's cancel() will be called
	 */
	@Override
	public void cancelFailOverCheck() {
		mHttpConnectionStatusHelper.cancel();
	}

	/**
	 * This method returns the list of all URL entries in the current active
	 * smart connect set entry without filtering for correct format
	 * 
	 * @return List of URLs
	 */
	@Override
	public List<String> getConnectionSetUrls() {
		return this.mSmartConnectionSetUrl;
	}

	/**
	 * This method returns the URL of the current active connection
	 * 
	 * @return String The vpn server address which which has been previously
	 *         found to be reachable
	 */
	@Override
	public String getCurrentActiveURL() {
		
		return (mSmartConnectionSetVpnProfile.getCurrentActiveURL() != null) ? mSmartConnectionSetVpnProfile.getCurrentActiveURL().trim() : null;
	}

	/**
	 * @see ISmartConnectionSet method getNextFailOverUrl
	 */
	@Override
	public void getNextFailOverUrl() {
		// If find the unreachable URLs currently under progress it will cancel
		// it
		if (mIsResolvingUrls) {
			cancelResolution();
		}

		// mNotifyListener will be set to be checked when the reachability
		// callbacks are called
		mNotifyListener = true;
		// These will point mSmartConnectionSetUrlToCheck back to the connection
		// set URLs and set mIsResolvingUrls as false
		resetResolvingConnectionStatus();
		// Every getNextFailOverUrl call rechecks the full remaining set. It is not an iterator
		// over single URLs.
		getReachableUrls();
	}

	/**
	 * This method returns the primary URL of the current connection set
	 * 
	 * @return String The vpn server address of the primary server in a
	 *         connection set, as present in the profile
	 */
	@Override
	public String getPrimaryURL() {
		return (mSmartConnectionSetVpnProfile.getUrl() != null) ? mSmartConnectionSetVpnProfile.getUrl().trim() : null;
	}

	/**
	 * @see ISmartConnectionSet method hasNextFailOverUrl
	 */
	@Override
	public boolean hasNextFailOverUrl() {
		// contains only the URLs not yet found unreachable
		return (mSmartConnectionSetUrlToCheck.size() > 0);

	}

	/**
	 * @see ReachabilityListener method onError
	 */
	@Override
	public void onError(int errCode, String url) {
		// Resetting all the flags as the resolution has been canceled
		resetResolutionFlags();

		// Notifying Listener that error has been encountered
		if (mListener != null)
			mListener.onFailOverUrlResolveError(errCode);
	}

	/**
	 * @see ISmartConnectionSet method onFailOverUrlConnectionFailure
	 */
	@Override
	public void onFailOverUrlConnectionFailure(String url) {
		// Removing this unreachable URL from the list of URLs that needs to be
		// checked
		mSmartConnectionSetUrlToCheck.remove(url);
	}

	/**
	 * @see ISmartConnectionSet method onFailOverUrlConnectionSuccess
	 */
	@Override
	public void onFailOverUrlConnectionSuccess(String url) {
		// Set url to be the current url to which connection was made
		resetResolvingConnectionStatus();
		mSmartConnectionSetVpnProfile.setCurrentActiveUrl(url);
		Log.d(TAG, "Setting current active URL as " + url);

	}

	/**
	 * @see ReachabilityListener method onUrlConnectionNotReachable
	 */
	@Override
	public void onUrlConnectionNotReachable(String url) {
		// Removing this unreachable URL from the list of URLs that needs to be
		// checked
		// Applying changes to mSmartConnectionSetUrlToCheck will apply changes
		// to mSmartConnectionSetUrl
		mSmartConnectionSetUrlToCheck.remove(url);
		setResolvedUrlFlags();

		// If the resolution of all the URLs is done and
		// mNotifyListener is set
		// mListener must be notified and the relevant values reset
		if ((mListener != null) && mNotifyListener && !isResolutionInProgress()) {
			mListener.onFailOverUrlsNotReachable();
			mNotifyListener = false;
			resetResolvingConnectionStatus();
		}
	}

	/**
	 * @see ReachabilityListener method onUrlConnectionReachable
	 */
	@Override
	public void onUrlConnectionReachable(String url) {
		Log.d(TAG, "URL connection is reachable for: " + url);
		// If mListener is set then response has to be notified once a
		// successful url has been found
		setResolvedUrlFlags();
		// Only the first reachable URL of a run is reported and removed. Later reachable ones just
		// advance the count.
		if ((mListener != null) && mNotifyListener) {
			mSmartConnectionSetUrlToCheck.remove(url);
			mListener.onFailOverUrlResolved(url);
			mNotifyListener = false;
		}

	}

}
