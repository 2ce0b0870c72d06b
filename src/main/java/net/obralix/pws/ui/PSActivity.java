package net.obralix.pws.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.obralix.infra.PSUtils;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.navigation.PageRouter;
import net.obralix.pws.R;

import org.slf4j.Logger;

/**
 * The main page host: shows the page that PageRouter maps to the intent's page_id (the home page
 * when none is given) with the bottom bar of main pages. PageRouter.switchTo swaps pages in place
 * when the target is this activity.
 */
public class PSActivity extends PSBaseActivity {

    // Page ids that are not resources (DpcApplication.registerActivities maps them).
    public static final int VPN_HOME = 1000;
    public static final int EDIT_CONNECTION = 1002;
    public static final int LOGIN = 1003;
    public static final int WEB = 1004;
    public static final int EDIT_DETAILS = 1005;
    public static final int WEB_APPS = 1006;
    public static final int FORMS = 1007;
    public static final int CONNECTIONS = 1008;
    public static final int NOTIFICATIONS = 1009;

    private final Logger logger = PSUtils.getClassLogger();
    private BottomBar mBottomBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A tab click goes to PageRouter, using the clicked view's id as the page id.
        mBottomBar = new BottomBar((ViewGroup) findViewById(R.id.ps_bottom_bar), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageRouter.switchTo(PSActivity.this, v.getId());
            }
        });
        mBottomBar.addTab(R.id.menu_home, R.drawable.green_circle, R.drawable.gray_circle);
        mBottomBar.addTab(R.id.menu_settings, R.drawable.green_circle, R.drawable.gray_circle);
        mBottomBar.addTab(R.id.menu_more, R.drawable.green_circle, R.drawable.gray_circle);
        mBottomBar.draw();
        mBottomBar.setVisibility(View.VISIBLE);
        // page_id defaults to home. The page is shown before the link action, so an activity the
        // action starts opens above it.
        showPage(getIntent().getIntExtra("page_id", R.id.menu_home));
        handleAction(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one, so later getIntent calls see it: the error_str text
        // and the page_id that showPage stores.
        setIntent(intent);
        showPage(intent.getIntExtra("page_id", R.id.menu_home));
        handleAction(intent);
    }

    /**
     * What the launcher or an obralix:// link asks for, in the ACTION extra: "add" opens the new
     * connection form (URL or HOST filled in), "start" connects the saved connection to HOST with
     * the link's sign-in extras (or offers to add it), "stop" ends the VPN session, "onboard"
     * opens the enterprise onboarding for HOST. The extra is taken out once done.
     */
    void handleAction(Intent intent) {
        String action = intent.getStringExtra(VpnProfileManager.INTENT_KEY_ACTION);
        if (action == null) {
            return;
        }
        // The extra is removed before acting, so the action does not run again when the kept
        // intent is handled a second time.
        intent.removeExtra(VpnProfileManager.INTENT_KEY_ACTION);
        String host = intent.getStringExtra(VpnProfileManager.INTENT_KEY_HOST);
        VpnProfileManager vpn = new VpnProfileManager(this);
        VpnProfile profile = null;
        for (VpnProfile p : vpn.getProfiles()) {
            if (host != null && p.getUrl() != null && host.equalsIgnoreCase(Uri.parse(p.getUrl()).getHost())) {
                profile = p;
                break;
            }
        }
        logger.debug("action {} host={} profile={}", action, host, profile);
        if (VpnProfileManager.VPN_ACTION_START.equals(action) && profile != null) {
            vpn.connect(profile, intent.getExtras());
        } else if (VpnProfileManager.VPN_ACTION_START.equals(action) || VpnProfileManager.VPN_ACTION_ADD.equals(action)) {
            Intent add = new Intent(this, ActivityEditConnection.class);
            String url = intent.getStringExtra(VpnProfileManager.INTENT_KEY_URL);
            add.putExtra(VpnProfileManager.INTENT_KEY_URL, url != null ? url : host == null ? null : "https://" + host);
            startActivity(add);
        } else if (VpnProfileManager.VPN_ACTION_STOP.equals(action)) {
            vpn.disconnectActiveSession();
        } else if (VpnProfileManager.ACTION_ONBOARD.equals(action)) {
            // The activity is named by class name, and all of the link's extras go with it except
            // the action, which was already removed.
            startActivity(new Intent().setClassName(this, "net.jalnero.junos.pulse.android.ui.OnboardActivity")
                    .putExtras(intent));
        }
    }

    /**
     * Shows the page mapped to the id in this activity.
     */
    public void showPage(int pageId) {
        PageRouter.Route route = PageRouter.getRoute(pageId);
        Class fragmentClass = route.fragmentClass;
        // Pages the map leaves out but the pages and the menu link to.
        if (fragmentClass == null && pageId == R.id.menu_compliance) {
            fragmentClass = ComplianceFragment.class;
        } else if (fragmentClass == null && pageId == R.id.intranet_fragment) {
            fragmentClass = IntranetFragment.class;
        } else if (fragmentClass == null && pageId == R.id.security_policy) {
            fragmentClass = PolicyFragment.class;
        }
        logger.debug("showPage {} fragment={}", PageRouter.getResourceName(this, pageId), fragmentClass);
        if (route.activityClass != null && route.activityClass != PSActivity.class) {
            // Mapped to another host: open it there.
            startActivity(PageRouter.createIntent(this, pageId));
            return;
        }
        // page_id is stored only when a page was actually shown, so later reads of the intent name
        // the page on screen.
        if (showRoutePage(pageId, fragmentClass)) {
            getIntent().putExtra("page_id", pageId);
        }
        // The bar selection is updated even when only the error text is shown.
        mBottomBar.setSelectedItemById(pageId);
    }
}
