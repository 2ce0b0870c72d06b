/*
 * Runs a SAML single logout inside a WebView and reports the result to its host activity through
 * SamlLogoutListener. onCreateView reads the URL and user agent from the arguments, sets up the
 * WebView and starts loading. MyBrowserClient sets msingleLogoutResponse when a URL contains the
 * saml-logout path; the next finished page then reports success. Each page start also schedules
 * mTimeOutRunnable, which reports failure after 20 seconds if that flag is still unset. The
 * listener is cleared after its first call, so the host hears at most one result.
 */
package net.jalnero.junos.pulse.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import java.net.MalformedURLException;
import java.net.URL;

import net.jalnero.junos.pulse.android.util.Log;

public class SAMLLogoutFragment extends WebViewFragment {


	public static interface SamlLogoutListener{
		public void onSamlLogOutDone(String url, boolean sloStatus);
	}
	
	/**
	 * Delay in milliseconds before a logout with no response is reported as failed.
	 */
	private static final int TIME_OUT_MILLI = 20000;
	private WebView mWebView;
	private String mUrl;
	private String mUseragent;
	CookieManager cookieManager;
	private ProgressDialog mProgressDialog;
	/**
	 * Set by shouldOverrideUrlLoading when the logout URL is seen, then read by onPageFinished and
	 * the timeout runnable.
	 */
	boolean msingleLogoutResponse = false;

	private SamlLogoutListener mSamlListener;
	
	/*
	 * To support time out on UI if we don't get reply.
	 */
	private Handler mTimeOutHandler = new Handler();
	/**
	 * onPageStarted posts this again for every page, so several copies may be queued;
	 * removeCallbacks in onPageFinished cancels all of them.
	 */
	private Runnable mTimeOutRunnable = new Runnable() {

		@Override
		public void run() {	
			// If the fragment is no longer attached, getActivity() may be null, so the runnable
			// does nothing.
			if(SAMLLogoutFragment.this.isAdded()){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d("Timeout occurred. Didn't get reply stop and come back");
						if(!msingleLogoutResponse){
							mWebView.stopLoading();
							if (mSamlListener != null) {
								mSamlListener.onSamlLogOutDone(mUrl, false);
								// Clearing the listener prevents a later onPageFinished from also
								// reporting success.
								mSamlListener = null;
							}
						}
					}
				});
				
			}
			
		}
	}; 

	public SAMLLogoutFragment(){

	}

	/**
	 * Watches navigation to detect the logout response and the welcome page, and drives the
	 * timeout.
	 */
	private class MyBrowserClient extends WebViewClient {


		public static final String WELCOMECGI = "welcome.cgi?p";
		public static final String SAML_SINGLE_LOGOUT = "auth/saml-logout.cgi?";


		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			Log.d("onReceivedSslError" + error + "for URL :" + view.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;

			Log.d("Got shouldOverrideUrlLoading URL "+ mWebView.getUrl() + "And URL : " + url );

			if(url.contains(SAML_SINGLE_LOGOUT)){
				msingleLogoutResponse = true;
			}

			// The welcome page marks the end of the flow: cookie names for mUrl are logged and
			// their values cleared, and returning true stops the WebView from loading that page.
			if(url.contains(WELCOMECGI)){
				String cookieString = null;

				Log.d("SAML Single Logout Complete");
				try {
					cookieString = getWebKitCookies(mUrl);
					if(cookieString != null){
						Log.d("Commplete Cookie String received");
						String[] cookies = cookieString.split(";");
						if(cookies != null){
							for(String cookieStr : cookies){
								Log.d(cookieStr.split("=", 2)[0].trim());
							}
						}
					}
					deleteCookies(mUrl);
				} catch (Exception e) {
					e.printStackTrace();
				}
				ret = true;
			}


			return ret;
		}
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("Got onPageStarted URL :" + url);
			if (mTimeOutHandler != null) {
				// After a successful logout, mTimeOutHandler is set to null, so later page starts
				// schedule no further timeouts.
				mTimeOutHandler.postDelayed(mTimeOutRunnable, TIME_OUT_MILLI);
			}
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.d("Got onPageFinished mWebView.getUrl URL :"+url);
			// Completion is reported only once the logout URL has been seen; ordinary pages fall
			// through and leave the timeout running.
			if(msingleLogoutResponse){
				mWebView.stopLoading();
				if (mSamlListener!= null){
					mSamlListener.onSamlLogOutDone(url, true);
					mSamlListener = null;
				}
				if(mTimeOutHandler != null){
					mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
					mTimeOutHandler = null;
				}
			}
		}

	}

	private String getWebKitCookies(String siteName) {
		String cookieString = null;
		try {
			CookieManager cm = CookieManager.getInstance() ;
			cookieString = cm.getCookie(siteName);
		} catch (Exception e) {
			e.printStackTrace();
		}        
		return cookieString;
	}

	private void loadUrl(){
		try {
			Log.d("Loading url: "+mUrl);
			mWebView.loadUrl(mUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setWebViewUiProperties() {
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	}


	/**
	 * Blanks each cookie for siteName by writing it back with an empty value and the host's
	 * domain; does nothing if the URL cannot be parsed or onCreateView has not set cookieManager.
	 */
	public void deleteCookies(String siteName) {
		String domainName;
		try {
			domainName = getDomainName(siteName);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return;
		}

		try {

			if (cookieManager == null) {
				return;
			}
			String cookiesString = cookieManager.getCookie(siteName);
			if (cookiesString != null) {
				String[] cookies = cookiesString.split("; ");
				int indexOfEqual;
				if (cookies != null) {
					for (String cookie : cookies) {
						if (!cookie.isEmpty() && (indexOfEqual = cookie.indexOf('=')) != -1) {
							String newCookie = cookie.substring(0, indexOfEqual) + "=; Domain=" + domainName;
							cookieManager.setCookie(siteName, newCookie);
						}
					}
				}

			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getDomainName(String url) throws MalformedURLException {
		if (!url.startsWith("http") && !url.startsWith("https")) {
			url = "http://" + url;
		}
		URL netUrl = new URL(url);
		String host = netUrl.getHost();
		if (host.startsWith("www")) {
			host = host.substring("www".length() + 1);
		}
		return host;
	}

	/**
	 * On API 23 and later this overload runs, and the host activity must implement
	 * SamlLogoutListener or the cast throws.
	 */
	@Override @TargetApi(23)
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity){
			mSamlListener =(SamlLogoutListener) context;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		    Bundle savedInstanceState) {
			View v =  super.onCreateView(inflater, container, savedInstanceState);
			mProgressDialog = new ProgressDialog(this.getActivity());
			Bundle args = this.getArguments();
			// The arguments bundle must hold "SAMLURL" and "useragent", the keys
			// SAMLLogoutViewController fills.
			mUrl = args.getString("SAMLURL");
			mUseragent = args.getString("useragent");
			
			mWebView = this.getWebView();
			mWebView.getSettings().setJavaScriptEnabled(true);
			setWebViewUiProperties();
			
			mWebView.getSettings().setUserAgentString(mUseragent);
			mWebView.getSettings().setSupportMultipleWindows(true);
			mWebView.setWebViewClient(new MyBrowserClient());
			mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
			// The listener is set again here so it is present even if no onAttach overload
			// assigned it.
			mSamlListener =(SamlLogoutListener)getActivity();
			loadUrl();
			return v;

		}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Before API 23 only this overload is called, so it sets the listener there and leaves
		// newer versions to onAttach(Context).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			mSamlListener =(SamlLogoutListener)activity;
	}
}
