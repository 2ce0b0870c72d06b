/*
 * Connects one VPN profile with no UI. certificateLogin either resumes a signed-in session from
 * saved prefs or runs certificate authentication on a new thread. On authentication success the
 * cookies are serialized and saved with the gateway authority, and startSession registers this
 * object on the session and syncs with the server. sessionSyncCompleted then starts the VPN
 * service if needed, and startVpn either launches a permission activity or starts the VPN. Host
 * checker and remediation callbacks launch a checker or remediation UI, and outcomes go to the
 * optional Listener.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.callbacks.ClientAuthCallback;
import net.jalnero.junos.pulse.android.callbacks.ClientAuthenticator;
import net.jalnero.junos.pulse.android.callbacks.HostCheckerCallback;
import net.jalnero.junos.pulse.android.callbacks.HostCheckerListener;
import net.jalnero.junos.pulse.android.controller.SessionUtil;
import net.jalnero.junos.pulse.android.htmlparser.XmlHtmlParser;
import net.jalnero.junos.pulse.android.hc.UILessHostChecker;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.RemediationHCUiLess;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;
import net.jalnero.junos.pulse.android.util.Prefs;
import net.jalnero.junos.pulse.android.util.PulseUtil;
import net.jalnero.junos.pulse.android.util.SettingsUtil;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.obralix.obralix.R;

import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

/*
 * Connects a VPN profile without UI: performs the certificate login,
 * sets up the session with the gateway and starts the VPN.
 */

public class UILessConnection implements ClientAuthCallback, HostCheckerListener, Session.Listener 
{
	/**
	 * Receives the outcome of a connect attempt; every notification site checks for a null
	 * listener first, so nothing is reported until setListener is called.
	 */
	public interface Listener 
    {
        /**
         * The text is either the authentication error, a MalformedURLException message or one of
         * the fixed strings from sessionSyncCompleted.
         */
        public void onConnectionFailure( String errorInfo );

        /**
         * Sent by startVpn only when prepare returned no intent and the VPN was started; the
         * permission-activity path sends nothing.
         */
        public void onConnectionSuccess();
        
        /**
         * Forwarded unchanged from onRemediationgotoMonitoring.
         */
        public void onHCRemediationGotoMonitoring();
    }

	/**
	 * Extra key that startVpn puts on the permission activity intent.
	 */
	public static final String UI_LESS_VPN_INTENT_EXTRA = "UiLessVpnIntentExtra";

	private static final String TAG = "UILessConnection";
	/**
	 * Connection type used for the session lookup for profiles that are not SDP profiles; SDP
	 * profiles use 3 instead.
	 */
	public static final byte CONNECTION_TYPE_VPN = 0x01;
	/**
	 * A fixed id, so posting a new remediation notification replaces the earlier one rather than
	 * adding another.
	 */
	public static final int VOD_HOSTCHECKER_NOTIFICATION_ID = 0x8E8;


	private final VpnProfile mProfile;                // Profile containing information about connecting to VPN Gateway
	private final Context mContext;
	/**
	 * Null until setListener is called.
	 */
	private Listener mListener;

	/**
	 * Assigned in onReceiveHoscheckerUrl and replaced by each new host checker URL.
	 */
	UILessHostChecker mUiLessHostChecker;
	/**
	 * Only stores the context and profile; no work starts until certificateLogin, resumeSession or
	 * startSession is called.
	 */
	public UILessConnection( Context context, VpnProfile profile )
	{
		mContext = context;
		mProfile = profile;
	}

	/**
	 * Returns two slots: slot 0 is the text between title tags found by a regex on the raw HTML,
	 * and slot 1 is the first text under a table of class remedHeading, found by XPath on the
	 * cleaned tree. A slot stays null when nothing matches. The method returns null only when
	 * XPath evaluation throws.
	 */
	private String[] getTitleFromHtml(String s) {
		XmlHtmlParser xmlHtmlParser = new XmlHtmlParser();
		try {
			String data = null;
			TagNode tagNode = xmlHtmlParser.cleanHtml(s);
			String findAndNames[] = new String[2];
			// The lookbehind and lookahead keep the tags out of the match, so "<title> Fix
			// </title>" yields " Fix " with its spaces. The dot does not match line breaks, so the
			// title text must sit on one line apart from the whitespace around it. The loop keeps
			// overwriting slot 0, so the last match wins.
			Pattern pattern= Pattern.compile("(?<=\\<title\\>)(\\s*.*\\s*)(?=\\<\\/title\\>)");
			Matcher matcher = pattern.matcher(s);
			while (matcher != null && matcher.find()) {
				Log.d("Title : " + matcher.group());
				findAndNames[0] = matcher.group();
			}
			Object[] findAndData = tagNode.evaluateXPath("//table[@class='remedHeading']//tr//td//text()");
			if (findAndData.length > 0) {
				// XPath text() results may be a TagNode or some other object, so both cases are
				// turned into a string.
				if (findAndData[0] instanceof TagNode) {
					findAndNames[1] = ((TagNode)(findAndData[0])).getText().toString();
				}
				else {
					findAndNames[1] = findAndData[0].toString();
				}
				Log.d("Got data :" + data);
			}
			Log.d("Names : " + findAndNames);
			return findAndNames;
		} catch (XPatherException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds the user agent from string resources and the app version, ending in "
	 * HC_hmac_version=2". The format leaves a trailing space after the last resource, so two
	 * spaces come before that marker.
	 */
	private String getUserAgent() 
	{
		String userAgent;

		// setting the UA header for the new HTTP requests
		if( !(PulseUtil.checkIfChromeOS()) )
		{
			String uaHeaderFirstStr  = String.format( "%s(Version-%s)%s ",
					mContext.getString( R.string.user_agent_suffix_first ),
					getApplicationReference().getVersionName(),
					mContext.getString( R.string.user_agent_suffix_last) );

			// Off Chrome OS the agent is the suffix, the compat string padded by spaces, the
			// http.agent system property, and then the version part.
			final String uaHeaderJPStr = " " + mContext.getString( R.string.user_agent_jp_compat ) + " ";
			userAgent = mContext.getString( R.string.user_agent_suffix ) + uaHeaderJPStr +
					System.getProperty( "http.agent" ) + uaHeaderFirstStr + " HC_hmac_version=2";
			Log.d( TAG, "UA=" + userAgent );
		}
		else
		{
			String uaHeaderFirstStr  = String.format( "%s(Version-%s)%s ",
					mContext.getString( R.string.user_agent_suffix_first_chromeOS ),
					getApplicationReference().getVersionName(),
					mContext.getString( R.string.user_agent_suffix_last_chromeOS) );

			// The Chrome OS branch drops the compat string and http.agent, and uses PulseUtil's
			// agent as the prefix.
			userAgent = PulseUtil.getChromeOsUserAgent() + uaHeaderFirstStr + " HC_hmac_version=2";
			Log.d( TAG, "UA=" + userAgent );
		}
		return userAgent;
	}

	// If permission to start VPN has not been granted, launch transparent activity that calls prepare for getting permission to start VPN
	// If permission to start VPN has been granted, start VPN
	private void startVpn()
	{
		Intent vpnIntent = null;
		int SDK_VERSION = Build.VERSION.SDK_INT;
		// Picks the context passed to prepare. Without Knox support it is mContext. With Knox
		// support and an empty or different caller package, it is mContext on API 21 and up. For
		// the caller "KnoxFramework" it is a GenericVpnContext bound to the profile name. On a
		// Knox device below API 21, prepare is never called, vpnIntent stays null, and the VPN is
		// started directly.
		if (PulseUtil.isKnoxVpnSupported()) // Knox Constraint
		{
			final String callerPkgName = getApplicationReference().getCallerPkgName();
			if (TextUtils.isEmpty(callerPkgName) || !callerPkgName.equals("KnoxFramework"))
			{
				if (SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP)
				{
					Log.d("non-managed KNOX VPN case on a Android 5.0+ device, calling prepare on Android VPN service");
					vpnIntent = VpnService.prepare(mContext);
				}
			}
			else
			{
				if (SDK_VERSION >= Build.VERSION_CODES.LOLLIPOP)
				{
					Log.d("managed KNOX VPN case on a Android 5.0+ device, calling prepare on Android VPN service with GenericVpnContext");
					final com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext knoxVpnContext = new com.samsung.android.knox.net.vpn.serviceprovider.GenericVpnContext(mContext);
					knoxVpnContext.setProfile(mProfile.getName(), true);
					vpnIntent = VpnService.prepare(knoxVpnContext);
				}
				Log.d(TAG, "KNOX prepare intent=" + ((vpnIntent == null) ? "null" : "not null"));
			}
		}
		else
		{
			Log.d("KNOX is not supported on this device. Calling prepare on Android VPN service");
			vpnIntent = VpnService.prepare(mContext);
		}

		// VpnService.prepare returns an intent only when the user still has to grant consent. In
		// that case the transparent activity is looked up by class name and launched, and the
		// listener hears nothing. If the class is absent, only an error is logged.
		if (vpnIntent != null)
		{
			Log.e(TAG, "VPN permission needs to be asked to user");
			try
			{
				final Class<?> transparentActivityClass = Class.forName("net.obralix.pws.ui.TransparentPermissionActivity");
				final Intent intent = new Intent(mContext, transparentActivityClass);
				intent.putExtra(UI_LESS_VPN_INTENT_EXTRA, "VPN Permission Not Granted By User");
				// Starting an activity from a context that is not an activity requires this flag.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			catch (ClassNotFoundException ex)
			{
				Log.e("TransparentPermissionActivity not found");
			}
		}
		else
		{
			// No consent is pending here, so the permission is recorded before starting the VPN,
			// and success is reported right after startVpn returns.
			getApplicationReference().setVpnAllowed(true);
			getApplicationReference().startVpn();
			if (mListener != null)
			{
				mListener.onConnectionSuccess();
			}
		}
	}

	// Attempt a certificate login
	public void certificateLogin() 
	{
		// When already signed in, the saved host and cookie string come from the profile named by
		// active_profile_name, not from mProfile. Each value defaults to an empty string when it
		// was never saved.
		if( JunosApplication.getApplication().getConnectionStatusManager().isSignedIn() )
		{
			Log.d( TAG, "Session exists. Attempting resume" );
			Prefs appPrefs = Prefs.create( mContext, "profile_pref_name" );
			String activeProfile = appPrefs.getString( "active_profile_name", "" );
			Prefs prefs = JunosApplication.getApplication().getCookiePrefs(
					JunosApplication.getApplication().getProfile( activeProfile ) );
			String cookies = prefs.getString( "cookies", "" );
			String connection = prefs.getString( "connection", "" );
			resumeSession( connection, cookies);
		}
		else
		{
			Log.d( TAG, "Starting new session : profile=" + mProfile.getName() + 
					" url=" + mProfile.getUrl() + " alias=" + mProfile.getCertAlias() );
			// Authentication runs on a new thread after the user agent and active profile are set.
			// ClientAuthenticator gets this object as both the auth callback and the host checker
			// listener.
			Thread thr = new Thread( new Runnable()
			{
				@Override
				public void run()
				{
					getApplicationReference().setUserAgent( getUserAgent() );
					getApplicationReference().setActiveProfileName( mProfile.getName() );
					new ClientAuthenticator( mContext, UILessConnection.this, UILessConnection.this ).certAuthenticate(mProfile);
				}
			} );

			thr.start();
		}        
	}

	protected IJunosApplication getApplicationReference() 
	{        
		return JunosApplication.getApplication();
	}

	@Override
	public void onClientAuthenticationFailed( String errorInfo, String redirectUrl ) 
	{     
		// Clears a visible remediation notification, records AUTH_FAILED and the error text, shows
		// an error notification, and then informs the listener; redirectUrl is not used.
		Log.d( TAG, "Client Authentication Failed: " + errorInfo );

		if( JunosApplication.getApplication().isRemediationNotiVisible() )
			JunosApplication.getApplication().removeRemediationHC();
		VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
		VpnSamsungKnoxService.setAuthFailedString( errorInfo );
		NotificationUtil.showVpnErrorNotification( mContext, errorInfo );
		if (mListener != null)
		{
			mListener.onConnectionFailure(errorInfo);
		}
	}

	// Called after certificate authentication has succeeded
	// cookies are saved
	@Override
	public void onClientAuthenticationSuccess( List<HttpCookie> cookies ) 
	{        
		Log.d( TAG, "Client Authentication Success" );

		if( JunosApplication.getApplication().isRemediationNotiVisible() )
			JunosApplication.getApplication().removeRemediationHC();

		// Cancel any message shown loading into VPN
		NotificationUtil.cancelPulseNotification( mContext );

		// Save cookie information
		StringBuilder builder = new StringBuilder( "" );
		// Each cookie's toString() is followed by ";", so cookies whose strings are A and B give
		// "A;B;". The DSID value is kept out of the log but is still appended.
		for( HttpCookie cookie : cookies ) 
		{
			String cookieName = cookie.getName();
			if( cookieName.equals( "DSID" ) )
			{
				Log.d( TAG, "Adding cookie DSID" );
			}
			else
			{
				Log.d( TAG, "Adding cookie " + cookie.toString() );
			}
			builder.append( cookie.toString() + ";" );
		}
		String strCookies = builder.toString();
		// Flags are parsed from the same string that is saved, and resumeSession parses the saved
		// string with the same helper.
		SessionUtil.setServerFlagsFromCookie( strCookies );
		try
		{
			// Only the URL's authority, meaning the host plus any explicit port such as h:8443, is
			// saved and used as the connection; the path is dropped. A malformed profile URL is
			// reported to the listener and no session starts.
			URL url = new URL( mProfile.getUrl() );
			Prefs prefs = JunosApplication.getApplication().getCookiePrefs( mProfile );
			prefs.putString( "connection", url.getAuthority() );
			prefs.putString( "cookies", strCookies );
			// The host and cookies are saved before startSession, so a later certificateLogin can
			// resume from them once signed in.
			prefs.apply();
			startSession(url.getAuthority(), strCookies);
		}
		catch( MalformedURLException muex )
		{
			Log.d( TAG, "Invalid URL" );
			if (mListener != null)
			{
				mListener.onConnectionFailure(muex.getMessage());
			}
		}       	
	}

	@Override
	public void onReceiveHoscheckerUrl(Context context, String hcUrl, String htmlContent, HostCheckerCallback callback) {
		// Each received URL gets a new checker, which reports through the given callback rather
		// than through this class.
		mUiLessHostChecker = new UILessHostChecker(context,htmlContent,hcUrl,callback);
		mUiLessHostChecker.start();
	}

	@Override
	public void onReceiveRemediationMessage(Context context, URL url, String htmlResponse) {
		Log.d("html page loaded");
		if( JunosApplication.getApplication().isRemediationNotiVisible() )
			JunosApplication.getApplication().removeRemediationHC();
		// getTitleFromHtml can return null on a parse failure; an empty two-slot array is used
		// instead so both slots read as not found.
		String [] htmlDetails = getTitleFromHtml(htmlResponse);
		if (htmlDetails == null)
			htmlDetails = new String[2];
		// Both slots may be null here, for example when the page has no title.
		Log.d("htmlDetails : " + htmlDetails[0] + " " + htmlDetails[0]);
		Bundle vpnBundle = new Bundle();
		Context cxt = JunosApplication.getContext();
		Intent hostCheckActivityIntent = new Intent(cxt,
				RemediationHCUiLess.class);
		vpnBundle.putString(
				"REMEDIATE_HC_HTML_CONTENT",
				htmlResponse);
		hostCheckActivityIntent.putExtras(vpnBundle);
		hostCheckActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// In the background, the remediation activity is carried by an ongoing, alarm-category
		// notification with a full-screen intent. In the foreground the activity is started
		// directly. FLAG_IMMUTABLE satisfies recent Android versions, which require a mutability
		// flag on a PendingIntent.
		if( NotificationUtil.isApplicationInTheBackground()){

			PendingIntent pendingIntent;
			pendingIntent = PendingIntent.getActivity(cxt, 0,hostCheckActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

			NotificationManager notificationManager = null;
			notificationManager = (NotificationManager)cxt.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notiBuilder =
					new NotificationCompat.Builder(cxt, "vpn_notification_channels");
			// The title and expanded text are set only when both were found, while the action
			// button needs only the title.
			if(htmlDetails[0] != null && htmlDetails[1] != null) {
				notiBuilder.setContentTitle((CharSequence) htmlDetails[0]);
				NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
				style.bigText(htmlDetails[1]);
				notiBuilder.setStyle(style);
			}
			// Devices whose brand string is exactly "google" get a different small icon.
			if (Build.BRAND.equals("google"))
			{
				notiBuilder.setSmallIcon(net.obralix.obralix.R.drawable.pixel_status_icon);
			}
			else{
				notiBuilder.setSmallIcon(net.obralix.obralix.R.drawable.status_icon);
			}
			notiBuilder.setLargeIcon(BitmapFactory.decodeResource(cxt.getResources(), net.obralix.obralix.R.mipmap.ic_launcher_round));
			notiBuilder.setFullScreenIntent(pendingIntent,true);
			notiBuilder.setAutoCancel(true);
			notiBuilder.setOngoing(true);
			notiBuilder.setCategory(Notification.CATEGORY_ALARM);
			if(htmlDetails[0] != null)
				notiBuilder.addAction(0 ,htmlDetails[0] ,pendingIntent);
			notificationManager.notify(VOD_HOSTCHECKER_NOTIFICATION_ID, notiBuilder.build());
		}
		else {
			Log.d("UILessConnection", "startActivity VpnProfileManager");
			cxt.startActivity(hostCheckActivityIntent);
		}
	}

	@Override
	public void onRemediationgotoMonitoring() {
		// Nothing is logged or forwarded when no listener is set.
		if (mListener != null)
		{
			mListener.onHCRemediationGotoMonitoring();
			Log.d("On Remediation go to Monitoring mode");
		}
	}

	// Attempt resume using saved session and host information
	public void resumeSession( String connection, String cookies )
	{
		// Mirrors startSession: it marks the app signed in, sets the profile name, user agent and
		// caller package, reuses or creates the session for the connection type, and registers
		// this object. Unlike startSession, it syncs only after cached session parameters are
		// restored. A null profile only logs.
		Session session;
		Log.d( TAG, "resumeSession: host=" + ( connection != null ? "y" : "n" ) + " cookies=" + ( cookies == null ? "n" : "y" ) );
		Log.d( TAG, " cookies: " + ( TextUtils.isEmpty( cookies ) ? "none" : "present" ) );
		if( null != mProfile ) 
		{
			getApplicationReference().getConnectionStatusManager().setSignIn();
			getApplicationReference().setActiveProfileName( mProfile.getName() );
			getApplicationReference().setUserAgent( getUserAgent() );
			getApplicationReference().setCallerPkgName(mProfile.getThirdPartyPkgName());
			byte connectionType;
			if (mProfile.isSDPProfile())
				connectionType = 3;
			else 
				connectionType = CONNECTION_TYPE_VPN;			
			session = getApplicationReference().getSessionForConnectionType( connectionType );
			if (session == null)
			{           
				Log.d( TAG, "resuming session for connection type 1" );
				session = getApplicationReference().createSession(connection,connectionType);
			}
			session.setCookieString( cookies );            
			session.addCallback( this );
			SessionUtil.setServerFlagsFromCookie( cookies );        
			boolean doResumeSession = true;
			// If the start URL, hash and SHA-256 hash are all empty for the profile URL, a full
			// login is forced by disconnecting with zero delay, and the resume is skipped.
			if( TextUtils.isEmpty(SettingsUtil.getVpnStartURL(mProfile.getUrl())) &&
					TextUtils.isEmpty(SettingsUtil.getVpnHashStr(mProfile.getUrl())) &&
					TextUtils.isEmpty(SettingsUtil.getVpnSHA256hashStr(mProfile.getUrl()))) {
				Log.d(TAG, "startSession: upgraded from a previous version with no session parameters cached");
				// force a full login in this case
				getApplicationReference().getVpnConn().delayedDisconnect(0);
				doResumeSession = false;
			}

			if( doResumeSession ) {
				// On restore, hostIP and then startSyncWithServer run in that order on a new
				// thread, and the result arrives in sessionSyncCompleted. If the restore fails,
				// the app enters sign-out with TIMER_EXPIRED and the listener is not told.
				if( session.restoreSessionParameters() == true ) {
					Session finalCurrentSession = session;
					Thread thr = new Thread( new Runnable()
					{
						@Override
						public void run()
						{
							finalCurrentSession.hostIP();
							finalCurrentSession.startSyncWithServer();
						}
					} );
					thr.start();
				}
				else
				{ // session parameters could not be restored, so the session is ended
					getApplicationReference()
							.setInSignOutState( JunosApplication.SessionEndReason.TIMER_EXPIRED );
				}
			}
		}
		else
		{
			Log.d( TAG, "Invalid profile. Could not resume session." );
		}
	}

	/* Implementation of Session.Listener */

	@Override
	public void sessionLogoutCompleted( Session theSession, int errorCode )
	{
		Log.d( TAG, "sessionLogoutCompleted called with error: " + errorCode );
		// Unregisters so this instance gets no further callbacks from that session.
		theSession.removeCallback(this);

	}	

	@Override
	public void sessionSyncCompleted( Session theSession, int errorCode )
	{
		Log.d(TAG, "sessionSyncCompleted: errorCode=" + errorCode);
		String authFailedString = null;
		// A successful sync has three outcomes. If the VPN service is not connected, it is started
		// and startVpn runs once it connects. If the service is connected but not VPN capable, the
		// attempt fails. Otherwise startVpn runs at once. The capability check runs only when the
		// service is already connected.
		if( errorCode == Session.kErrorSuccess )
		{
			VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.USER_SESSION_CREATED);
			if (! getApplicationReference().getVpnConn().isVpnServiceConnected()) {

				Log.d(TAG, "sessionSyncCompleted: isVpnServiceConnected false");

				// Sync completed with success and the VPN Service is not yet connected.
				// So attempt to start the VPN Service
				Log.d(TAG, "sessionSyncCompleted: Starting VpnService");
				getApplicationReference().getVpnConn().startVpnService(new VpnServiceConnection.ServiceConnectedCallback() {
					@Override
					public void onConnected()
					{
						Log.d(TAG, "onConnected: Starting Vpn");
						startVpn();
					}						
				});
			}
			 else if (!getApplicationReference().getVpnConn().isVpnCapable()) {
				// The device is not Vpn Capable, so show error condition to the user
				Log.d(TAG, "sessionSyncCompleted: isVpnCapable false");
				authFailedString = "Device Not VPN Capable";
				VpnSamsungKnoxService.setAuthFailedString(authFailedString);
				if (mListener != null)
				{
					mListener.onConnectionFailure(authFailedString);
				}
			} else {
				startVpn();
			}
		}
		else
		{			
			// Maps error codes to messages. kErrorNeedsReauth leaves the string null, so that case
			// is only logged and is neither stored nor reported. Any unlisted code falls to the
			// default message.
			switch (errorCode) {
				case Session.kErrorInvalidCert:
					authFailedString = "Server Certificate Not From A Trusted Authority";
					break;
				case Session.kErrorNeedsLogin:
					authFailedString = "Authentication Required";
					break;
				case Session.kErrorNeedsReauth:
					Log.d(TAG, "Failed to connect because redirected to p=forced-off, start reauth for profile " +
							mProfile.getName() + " with url " + mProfile.getUrl());
					break;
				default:
					Log.d(TAG, "Failed to download session parameters");
					authFailedString = "Post Authentication Error";
			}
			if (!TextUtils.isEmpty(authFailedString))
			{
				VpnSamsungKnoxService.setAuthFailedString(authFailedString);
				VpnSamsungKnoxService.setVpnStatus(VpnSamsungKnoxService.PulseVpnStatus.AUTH_FAILED);
				if (mListener != null)
				{
					mListener.onConnectionFailure(authFailedString);
				}
			}
		}
	}

	/**
	 * Replaces any earlier listener; passing null silences all notifications.
	 */
	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	/**
	 * Called after authentication with the gateway authority and cookie string. It reuses the
	 * session for the connection type or creates one for the connection. The cookies are set and
	 * this object is registered before the sync starts, and the result arrives in
	 * sessionSyncCompleted. A null profile only logs.
	 */
	public void startSession( String connection, String cookies )
	{
		Session session;
		Log.d( TAG, "startSession: host=" + ( connection != null ? "y" : "n" ) + " cookies=" + ( cookies == null ? "n" : "y" ) );
		if( null != mProfile ) 
		{
			getApplicationReference().getConnectionStatusManager().setSignIn();
			getApplicationReference().setActiveProfileName( mProfile.getName() );
			getApplicationReference().setUserAgent( getUserAgent() );
			getApplicationReference().setCallerPkgName(mProfile.getThirdPartyPkgName());
			byte connectionType;
			if (mProfile.isSDPProfile())
				connectionType = 3;
			else 
				connectionType = CONNECTION_TYPE_VPN;			
			session = getApplicationReference().getSessionForConnectionType( connectionType );
			if (session == null)
			{           
				Log.d( TAG, "creating session for connection type 1" );
				session = getApplicationReference().createSession(connection,connectionType);
			}
			session.setCookieString( cookies );            
			session.addCallback( this );
			Log.d( TAG, "startSyncWithServer" );
			session.startSyncWithServer();            			
		}
		else
		{
			Log.d( TAG, "Invalid profile. Could not start session." );
		}
	}

}
