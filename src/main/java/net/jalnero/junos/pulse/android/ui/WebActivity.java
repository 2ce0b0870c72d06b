package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a web page (a bookmark, a history link, an intranet address) inside the app: the URL
 * comes in the "URL" extra. The session's cookies are already in the WebView cookie store
 * (Session.setCookies), so pages behind the gateway open signed in.
 */
public class WebActivity extends Activity {

    protected WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links stay in this screen instead of opening the browser.
        mWebView.setWebViewClient(new WebViewClient());
        setContentView(mWebView);
        String url = getUrl();
        // A null or empty URL leaves a blank page with the default title.
        if (url != null && !url.isEmpty()) {
            setTitle(url);
            mWebView.loadUrl(url);
        }
    }

    /** The address to show. */
    protected String getUrl() {
        return getIntent().getStringExtra("URL");
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first; the activity closes only when there is none.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
