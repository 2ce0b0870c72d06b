/*
 * Shows an intranet page with Bookmarks and History tabs and a URL box whose Go button opens the
 * typed address in WebActivity. A Go click runs startBrowseActivity, which validates the text and
 * adds an HTTP prefix when needed. It then asks the application for the Junos link, records the
 * visit through refreshDB and launches the browser with that link. History is written to the
 * JunosDbAdapter database and to the application's in-memory list, and findHistoryLink searches
 * only the in-memory list.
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

import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.IJunosApplication;
import net.jalnero.junos.pulse.android.adapter.ViewHolderInfo;
import net.jalnero.junos.pulse.android.exception.ExceptionUtil;
import net.jalnero.junos.pulse.android.sql.JunosDbAdapter;
import net.jalnero.junos.pulse.android.ui.WebActivity;
import net.obralix.infra.PSUtils;
import net.obralix.pws.R;

import org.slf4j.Logger;

public class IntranetFragment extends PSBaseFragment {

    private FragmentTabHost mTabHost;
    private static Logger logger = PSUtils.getClassLogger();
    private EditText urlView;
    private Button browserGo;
    /**
     * Created in onCreate; refreshDB opens and closes it around each history write.
     */
    private JunosDbAdapter mDbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDbHelper = new JunosDbAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intranet, container, false);

        mTabHost = (FragmentTabHost) rootView.findViewById(R.id.tabhost);
        // setup must run before any addTab call; tab fragments go into the tabcontent container
        // under the child fragment manager.
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.tabcontent);
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.bookmarks)).setIndicator(getString(R.string.bookmarks)), BookmarksTabFragment.class, null);

        // Child index 0 exists only after the first addTab, so the title styling has to follow it;
        // the title is set to 15sp without forced capitals.
        TextView firstTabTxtView = (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        firstTabTxtView.setAllCaps(false);
        firstTabTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        mTabHost.addTab(mTabHost.newTabSpec(getString(R.string.history)).setIndicator(getString(R.string.history)), HistoryTabFragment.class, null);

        // Index 1 is the History tab and is only valid after the second addTab above.
        TextView secondTabTxtView = (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        secondTabTxtView.setAllCaps(false);
        secondTabTxtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

        mTabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.rounded_tabs);
        mTabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.rounded_tabs);

        TextView tv =  (TextView) mTabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title);
        tv.setTextColor(getResources().getColor(R.color.button_text_color));

        TextView tv2 =  (TextView) mTabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title);
        tv2.setTextColor(getResources().getColor(R.color.button_text_color));

        urlView = (EditText) rootView.findViewById(R.id.urlEditText);

        browserGo = (Button) rootView.findViewById(R.id.goButton);

        browserGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startBrowseActivity();
            }
        });

        return rootView;
    }

    @Override
    public String getTitle() {
        return getString(R.string.intranet);
    }

    private void startBrowseActivity() {
        // The text is trimmed, so empty or whitespace-only input returns early without opening
        // anything.
        String linkURL = urlView.getText().toString().trim();

        if (linkURL == null || linkURL.length() <= 0 || !validateUrl(linkURL)) {
            return;
        }

        // If the text contains neither the intranet_http nor the intranet_https string resource
        // anywhere, intranet_http is prefixed; for example input wiki becomes intranet_http
        // followed by wiki, while text already containing either string is used as typed.
        boolean noHttp = !linkURL.contains(this.getString(R.string.intranet_http));
        boolean noHttps = !linkURL.contains(this.getString(R.string.intranet_https));
        String url = linkURL;

        if (noHttp && noHttps) {
            url = this.getString(R.string.intranet_http) + linkURL;
        }

        String junosLink = getVpnApplicationReference().getJunosLink(url);
        // History is keyed by the typed text, not the prefixed URL, while the browser receives the
        // Junos link.
        ViewHolderInfo vhi = new ViewHolderInfo(linkURL, junosLink);
        refreshDB(vhi);

        ExceptionUtil.logEvent("Link opened: " + junosLink, 0, getActivity(), getVpnApplicationReference());

        Intent browseIntent = new Intent(getActivity(), WebActivity.class);
        browseIntent.putExtra("URL", junosLink);
        startActivity(browseIntent);
    }

    /**
     * Pattern.matches must match the whole string, and .* accepts the rest, so only the first
     * character is checked: it must be an ASCII letter or digit, so a b passes while /path or _x
     * fails.
     */
    private boolean validateUrl(String url) {
        logger.debug("validating url");

        if (url != null && !url.equals("") && Pattern.matches("^[A-Za-z0-9].*$", url)) {
            return true;
        }
        return false;
    }

    /**
     * Existing links found by findHistoryLink get a new access time and an update; others are inserted.
     * Both go into the application's history list too.
     */
    private void refreshDB(ViewHolderInfo vhi) {
        // Each visit is one open, write and close cycle on the adapter.
        mDbHelper.open();
        ViewHolderInfo oldLink = findHistoryLink(vhi.getLinkURL());

        if (oldLink != null) {
            // The stored entry is updated in place, so it keeps its own Junos link and the freshly
            // built vhi is not used.
            oldLink.setLastAccess(System.currentTimeMillis());
            // It is an old URL, update usage and return
            mDbHelper.updateHistory(oldLink, getVpnApplicationReference().getConnectionHost(), getVpnApplicationReference().getDisplayName());
            getVpnApplicationReference().addHistoryUrl(oldLink);

        } else {
            vhi.setLastAccess(System.currentTimeMillis());
            // It is a new URL
            mDbHelper.addLinkToHistory(vhi, getVpnApplicationReference().getConnectionHost(), getVpnApplicationReference().getDisplayName());
            getVpnApplicationReference().addHistoryUrl(vhi);
        }

        mDbHelper.close();
    }

    /**
     * Linear scan for the first entry whose link text equals linkUrl exactly, case-sensitive;
     * returns null when none matches.
     */
    public ViewHolderInfo findHistoryLink(String linkUrl) {
        for (ViewHolderInfo vhi : getVpnApplicationReference().getHistory()) {
            if (vhi.getLinkURL().equals(linkUrl)) {
                return vhi;
            }
        }
        return null;
    }

    /**
     * Returns null when the fragment is not attached to an activity; otherwise the application
     * context must implement IJunosApplication for the cast to succeed.
     */
    private IJunosApplication getVpnApplicationReference() {
        Activity act = getActivity();
        if (null == act) {
            return null;
        }
        return (IJunosApplication) act.getApplicationContext();
    }

}
