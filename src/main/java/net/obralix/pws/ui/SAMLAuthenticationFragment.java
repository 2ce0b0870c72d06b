/*
 * Runs a SAML sign-in inside a WebView, starting from the URL passed in the "url" argument after
 * clearing cookies. Each page load shows a progress dialog with a 60-second timeout that
 * onPageFinished cancels. When a finished page's URL contains "spInitiated", injected JavaScript
 * logs the form action and SAMLResponse value between "SAML" markers. The chrome client catches
 * that console line, splits it and hands both parts to the host activity, which must implement
 * SamlListener. Timeouts and SSL errors show a dialog whose OK button reloads the starting URL.
 */
package net.obralix.pws.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

import net.obralix.analytics.AnalyticsManager;
import net.obralix.infra.Module;
import net.obralix.infra.ModuleRegistry;
import net.obralix.infra.PSUtils;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class SAMLAuthenticationFragment extends WebViewFragment
{
    /**
     * The injected script and the console parser must use this same value, or the message is never
     * recognised.
     */
    private static final String HTML_ID = "SAML"; // SAML marker, we use this to spot SAML data written to the console.
    /**
     * 60,000 ms, so the error shows 60 seconds after a dialog is shown unless onPageFinished
     * cancels the timer first.
     */
    private static final int TIME_OUT_MILLI = 60000;
    private static final String SCREEN_SAMLVIEW = "SAMLView";

    private static Logger       sLogger = PSUtils.getClassLogger();

    private WebView             mWebView;
    private String              mUrl;
    private ProgressDialog      mProgressDialog;
    private SamlListener        mSamlListener;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment; it only
     * ever posts or removes mTimeOutRunnable.
     */
    private Handler mTimeOutHandler = new Handler();
    private Runnable mTimeOutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Skips the timeout once the fragment is detached, since getActivity() would then be
            // null.
            if (SAMLAuthenticationFragment.this.isAdded())
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        sLogger.debug("Timeout occurred. Stopping url load.");
                        if(mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        // The error dialog's OK calls loadUrl again, so a timeout leads to a
                        // retry.
                        showError(mAndroidWrapper.getString(R.string.e1005_server_err));
                    }
                });
            }
        }
    };

    /**
     * Set in onCreateView; the timeout and showError both read it, so they must not run before
     * that.
     */
    private IAndroidWrapper mAndroidWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mProgressDialog = new ProgressDialog(getActivity());
        // Requires an arguments bundle; without one getArguments() returns null and this line
        // throws.
        mUrl            = getArguments().getString("url");
        mAndroidWrapper = ModuleRegistry.getProxy(this, IAndroidWrapper.class, null);
        mWebView        = getWebView();

        // Needed for the javascript: console.log call injected in onPageFinished.
        mWebView.getSettings().setJavaScriptEnabled(true);      // JavaScript is required
        mWebView.setWebViewClient(new MyBrowserClient());

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage)
            {
                // Returning true tells the WebView the message was handled; all other messages
                // return false and get default handling.
                boolean result = true;
                if(consoleMessage.message().startsWith(HTML_ID))
                {
                    sLogger.debug("Got required saml data");
                    // The logged text has the form SAML<url>SAML<response>, so the form url lies
                    // between the leading marker and the last marker, and the SAML response (which
                    // may be empty) follows the last marker.
                    String message = consoleMessage.message();
                    int responseMarker = message.lastIndexOf(HTML_ID);
                    String url = message.substring(HTML_ID.length(), responseMarker);
                    String samlResponse = message.substring(responseMarker + HTML_ID.length());
                    // Stops the WebView loading further once the assertion has been captured.
                    mWebView.stopLoading();
                    mSamlListener.onSamlAssertionReceived(url, samlResponse);
                }
                else
                    result = false;
                return result;
            }
        });

        // Runs before the first load so cookies left from an earlier session are not sent.
        clearCookies();

        loadUrl();

        // Analytics is optional; when no instance exists the screen name is not recorded.
        if (AnalyticsManager.getInstance() != null)
        {
            AnalyticsManager.getInstance().setScreenName(getActivity(), SCREEN_SAMLVIEW);
        }

        return view;
    }

    /**
     * Clear cookies on Lollipop and above.
     */
    private void clearCookies() {
        // removeAllCookies and flush need API 21; on older releases no cookies are cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        }
    }

    /**
     * Try to load SAML URL
     */
    private void loadUrl()
    {
        try
        {
            sLogger.debug("Loading url: " + mUrl);
            // Shown before the load starts, which also starts the timeout timer.
            showProgressDialog();
            mWebView.loadUrl(mUrl);
            if (AnalyticsManager.getInstance() != null)
            {
                AnalyticsManager.getInstance().sendEvent("PWS Auth Mode", "SAML",
                        "Settings", 1L);
            }
        } catch (Exception e)
        {
            // The exception is only printed; if the dialog was already shown, the pending timeout
            // still fires and shows the error.
            e.printStackTrace();
        }
    }

    /**
     * Show progress dialog with timeout capabilities
     */
    private void showProgressDialog()
    {
        // onPageStarted calls this for every page, so the guard keeps redirects from stacking
        // timeouts while the dialog is still up.
        if(!mProgressDialog.isShowing())
        {
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.show();
            mTimeOutHandler.postDelayed(mTimeOutRunnable, TIME_OUT_MILLI);
        }
    }


    @TargetApi(23)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Assigns on API 23+, where this overload exists; the cast throws ClassCastException if
        // the activity does not implement SamlListener.
        if(context instanceof Activity)
            mSamlListener = (SamlListener) context;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // On API 23+ the Context overload has already assigned the listener, so this one only
        // assigns on older releases.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
            mSamlListener = (SamlListener) activity;

    }

    /**
     * Show saml specific error message. All SAML and Security errors are shown as
     * Server failure error (1005)
     */
    private void showError(String message)
    {
        final Activity activity = getActivity();
        // When the fragment is detached there is no activity, and the error is dropped.
        if (activity != null)
        {
            new PSDialogBuilder(activity).setMessage(message)
                    .setPositiveButton(mAndroidWrapper.getString(R.string.button_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            loadUrl();
                        }
                    }).show();


        }
    }

    private class MyBrowserClient extends WebViewClient
    {
        public static final String SP_INITIATED = "spInitiated";

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);
            showProgressDialog();
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);

            // Each finished page cancels the pending timeout, even when more pages follow.
            mTimeOutHandler.removeCallbacks(mTimeOutRunnable);
            if(mProgressDialog.isShowing())
                mProgressDialog.dismiss();

            // When an SP initiated page has finished, read the form action (id "formSAMLSSO") and the
            // SAMLResponse value from the page and write them to the console.
            // It will be like SAML<url of form>SAML<SAML response>
            if(url.contains(SP_INITIATED))
            {
                sLogger.debug("onPageFinished for SSO URL");
                // Builds console.log('SAML'+action+'SAML'+value); if either element is missing the
                // script throws and nothing is logged.
                String urlElement = "('" + HTML_ID + "'" + "+document.getElementById('formSAMLSSO').action + '"
                        + HTML_ID + "'" + "+document.getElementById('SAMLResponse').value );";
                // A javascript: URL runs in the current page, and its console output reaches
                // onConsoleMessage above.
                view.loadUrl("javascript:console." + "log" + urlElement);
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            sLogger.debug("onReceivedSslError");
            // Every SSL error is reported as the 1005 server error; handler.proceed() is never
            // called here.
            showError(mAndroidWrapper.getString(R.string.e1005_server_err));
            return;
        }

        /**
         * Handle error case for post 6.0 android
         *
         * @param view
         * @param request
         * @param errorResponse
         */
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            // Only logs; the dialog is left to onPageFinished or the timeout.
            sLogger.debug("onReceivedHttpError");

            if (errorResponse != null)
            {
                String descr = errorResponse.getReasonPhrase();
                if (TextUtils.isEmpty(descr))
                {
                    // An empty reason phrase is logged as "none".
                    descr = "none";
                }
                sLogger.debug("Response code = " + errorResponse.getStatusCode() + ", Response description = " + descr);
            }
        }
    }

    public interface SamlListener
    {
        /**
         * Receives the form action URL and the SAML response, which may be an empty string.
         */
        public void onSamlAssertionReceived(String samlUrl, String samlResponse);
    }
}
