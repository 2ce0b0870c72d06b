/*
 * Full-screen activity that displays an HTML remediation message passed in the launching Intent.
 * onCreate reads the HTML, closes at once with a Toast if it is missing or empty, and otherwise
 * loads it into a WebView configured by setupWebView, with JavaScript, zoom and DOM storage
 * enabled.
 */
package net.jalnero.junos.pulse.android.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import net.jalnero.junos.pulse.android.util.Log;
import net.obralix.obralix.R;

public class RemediationHCUiLess extends Activity {
	
	
	private WebView webView = null;
	

	
	@SuppressLint("ResourceType")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//get the html content from intent
		Bundle extras = getIntent().getExtras();
		String htmlContent = null;
		if(extras != null) {
			htmlContent = extras.getString("REMEDIATE_HC_HTML_CONTENT");
		}
		// With no content there is nothing to show, so the activity finishes before setting a
		// layout or touching the WebView.
		if(htmlContent == null || htmlContent.isEmpty()) {
			Toast.makeText(RemediationHCUiLess.this, "No remediation message received",
                    Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		Log.d("Html content "+htmlContent);
		//inflate the activity layout
		setContentView(R.layout.remediation_hc );
		setupWebView();
		try {
			// Base64 encoding stops loadData from treating characters such as '#' or '%' in the
			// HTML as URL syntax; the charset in the MIME type tells the WebView to decode the
			// bytes as UTF-8.
			String data = Base64.encodeToString(htmlContent.getBytes("UTF-8"), Base64.DEFAULT);
			webView.loadData(data, "text/html; charset=utf-8", "base64");
			Log.d("RemediationHCUiLess Activity shown");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}
	
	@SuppressLint("NewApi")
	private void setupWebView() {

		webView = (WebView) findViewById(R.id.webview);
	
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		//enable / show zoom controls for view
		webView.getSettings().setBuiltInZoomControls(true);
		
		//initially zoom out to show all content
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		
		//enable dom storage 
		webView.getSettings().setDomStorageEnabled(true);

		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		// Taking focus on touch lets text fields in the page receive keyboard input; returning
		// false leaves the touch for the WebView to handle as usual.
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if( !webView.hasFocus() ) {
					webView.requestFocus();
				}
				     
				return false;
			}
		});

	}

	

}
