/*
 * Shows two tabs, recent history and bookmarks, above a URL box whose open button launches
 * WebActivity. openUrl trims the input and requires its first character to be a letter or digit.
 * It prefixes the https resource string when neither scheme string appears, and converts the URL
 * through the application's getFQDNJunosLink. It then records the link in history, logs an event
 * and starts WebActivity with the "URL" extra. History is kept both in the database, through
 * JunosDbAdapter, and in the application object. dbAdapter is created in onCreate, so opening a
 * URL depends on onCreate having run first.
 */
package net.obralix.pws.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentTabHost;

import org.slf4j.Logger;

import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.R;
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.ui.WebActivity;
import net.obralix.infra.CommonUtils;

public class UrlHistoryFragment extends PwsBaseFragment {

	private JunosDbAdapter dbAdapter;
	/**
	 * Static, and set once in the static block, so every instance shares one logger.
	 */
	private static Logger logger ;
	
	static {
		logger = CommonUtils.getCallerLogger();
	}

    private FragmentTabHost tabHost;
    
    private EditText urlField;
	private Button openButton;
	
	/**
	 * Returns null when the fragment is not attached. Otherwise it casts the application context,
	 * which must implement IJunosApplication or the cast throws ClassCastException.
	 */
	private IJunosApplication getJunosApp() {
		Activity activity = getActivity();
		if(activity==null)
			return null;
		
	    return (IJunosApplication) activity.getApplicationContext();
	}

	private void openUrl() {
        String urlLitral = urlField.getText().toString().trim();
        
        if(urlLitral!=null && urlLitral.length()>0) {
        	// Input that fails validation is ignored without any message.
        	if(isValidUrl(urlLitral)) {
        		String fullUrl = urlLitral;
        		// contains checks the whole string, not just its start. "example.com" becomes the
        		// https string plus "example.com", but any input that holds either scheme string
        		// anywhere is left unchanged.
        		if(!urlLitral.contains(getString(R.string.ds_https)) && !urlLitral.contains(getString(R.string.ds_http))) 
        			fullUrl = getString(R.string.ds_https) + urlLitral;

        		String fqdnJunosLink = getJunosApp().getFQDNJunosLink(fullUrl);
        		// The entry pairs the typed text with the converted link; saveToHistory finds
        		// duplicates by getLinkURL.
        		saveToHistory(new ViewHolderInfo(urlLitral, fqdnJunosLink));
        		ExceptionUtil.logEvent("Link opened: "+fqdnJunosLink, 0, getActivity(), getJunosApp());
        		Intent i = new Intent(getActivity(), WebActivity.class);
        		i.putExtra("URL", fqdnJunosLink);
        		startActivity(i);
        	}
        }
    }
    
    private boolean isValidUrl(String urlLitral) {
        boolean isValid = false;
        logger.debug("validating url");
    	if((urlLitral != null) && !urlLitral.equals("")){
        	isValid = Pattern.matches("^[A-Za-z0-9].*$", urlLitral);
        }
    	return isValid;
    }
    
    @Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The adapter is created once per fragment; saveToHistory opens and closes it around each
		// write.
		dbAdapter = new JunosDbAdapter(getActivity());
	}

    @Override
    public String getScreenTitle() {
        return getString(R.string.ds_HISTORY_TITLE);
    }
    
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
        View view = inflater.inflate(R.layout.navigation_view, container, false);
              
	    tabHost = view.findViewById(R.id.tabhost);
	    tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
	    
	    // Tabs are added in order, so tab widget child 0 is Recent and child 1 is Favorites; the
	    // styling below depends on these indices.
	    tabHost.addTab(tabHost.newTabSpec(getString(R.string.ds_RECENT_TITLE)).setIndicator(getString(R.string.ds_RECENT_TITLE)), HistoryTabFragment.class, null);
	    
	    TextView recentTabTitleField = tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title); //for Tab Title
	    recentTabTitleField.setAllCaps(false);
	    recentTabTitleField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	    
	    tabHost.addTab(tabHost.newTabSpec(getString(R.string.ds_FAVORITES_TITLE)).setIndicator(getString(R.string.ds_FAVORITES_TITLE)), BookmarksTabFragment.class, null);
	    
	    TextView favTabTitleField = tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title); //for Tab Title
	    favTabTitleField.setAllCaps(false);
	    favTabTitleField.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
	    
	    tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.shape_marker);
	    tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.shape_marker);
	    
	    ((TextView) tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.white));
	    ((TextView) tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.white));
	    
		urlField = view.findViewById(R.id.ds_url_field);
		openButton = view.findViewById(R.id.launchButton);
		
		openButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openUrl();
			}
		});
		
		return view;
	}
	
	/**
	 * Linear scan of the application's history list. It returns the first entry whose link URL is
	 * equal to the given one, or null when none match.
	 */
	public ViewHolderInfo findHistoryEntry(final String linkURL) {
		for (final ViewHolderInfo viewHolderInfo : getJunosApp().getHistory()){
			if(viewHolderInfo.getLinkURL().equals(linkURL)){
				return viewHolderInfo;
			}
		}
		return null;
	}
	
	private void saveToHistory(final ViewHolderInfo viewHolderInfo) {
		dbAdapter.open();
		 
		// check if a similar entry is present in the history.
		ViewHolderInfo historyEntry = findHistoryEntry(viewHolderInfo.getLinkURL());
		
		// An existing link only gets its last-access time refreshed and its row updated, so repeat
		// visits do not add duplicate rows. In both branches the entry is passed to addHistoryUrl.
		if(historyEntry != null){
			// an entry with the same link already exists in history. update last access time
			historyEntry.setLastAccess(System.currentTimeMillis());
			dbAdapter.updateHistory( historyEntry, getJunosApp().getConnectionHost(), getJunosApp().getDisplayName() );
			getJunosApp().addHistoryUrl(historyEntry);
		}else{
			viewHolderInfo.setLastAccess(System.currentTimeMillis());
			dbAdapter.addLinkToHistory(viewHolderInfo, getJunosApp().getConnectionHost(), getJunosApp().getDisplayName());
			getJunosApp().addHistoryUrl(viewHolderInfo);
		}
 
		 // The adapter is closed after either branch, so each save opens and closes its own
		 // database session.
		 dbAdapter.close();
	}

}
