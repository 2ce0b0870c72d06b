package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.adapter.BookmarksAdapter;
import net.jalnero.junos.pulse.android.room.AppDatabaseImpl;
import net.jalnero.junos.pulse.android.room.AppDatabaseProvider;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionJobsTest;
import net.jalnero.junos.pulse.android.util.updatetime.UpdateTimeTask;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.psui.CardManager;
import net.obralix.pws.R;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.obralix.modules.vpn.VpnProfileManager;
import net.obralix.pws.ui.ActivityEditConnection;
import net.obralix.pws.ui.ConnectionsFragment;
import net.obralix.navigation.PageRouter;
import net.obralix.pws.ui.ComplianceFragment;
import net.obralix.pws.ui.ConnectionDialog;
import net.obralix.pws.ui.ConnectionStatusFragment;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.EditDetailsFragment;
import net.obralix.pws.ui.HomeFragment;
import net.obralix.pws.ui.LoginActivity;
import net.obralix.pws.ui.MenuActivity;
import net.obralix.pws.ui.PSActivity;
import net.obralix.pws.ui.PSBaseActivity;
import net.obralix.pws.ui.PSSubActivity;
import net.obralix.pws.ui.PolicyFragment;
import net.obralix.pws.ui.SessionStatusFragment;
import net.obralix.pws.ui.InstallCertificateFragment;
import net.obralix.pws.ui.LogLevelFragment;
import net.obralix.pws.ui.LogSettingsFragment;
import net.obralix.pws.ui.SettingsFragment;
import net.obralix.pws.ui.SoftTokenManagementFragment;
import net.obralix.infra.LogLevelStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import standin.ControllerServer;

/**
 * The native screens (-Dstart.ui=legacy), opened from the program's start and used as a user would:
 * entries typed into their fields, rows and buttons clicked, the screens they start followed.
 */
@RunWith(RobolectricTestRunner.class)
// The module registry and the app's module flags are static and outlive a test: a sandbox of its own (the extra
// instrumented package sets it apart) keeps other test classes' modules out of these screens
@Config(instrumentedPackages = "net.obralix.navigation")
public class ScreensTest {

    /**
     * The next test is a new process: the profile database that this one opened is closed, and the module
     * proxies this one's screens were given (cached by screen class) are gone.
     */
    @After
    public void endProcess() throws Exception {
        Field proxies = ModuleRegistry.class.getDeclaredField("proxyCache");
        proxies.setAccessible(true);
        ((java.util.Map<?, ?>) proxies.get(null)).clear();
        Field instance = AppDatabaseProvider.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        AppDatabaseImpl open = (AppDatabaseImpl) instance.get(null);
        if (open != null) {
            open.close();
        }
        instance.set(null, null);
    }

    /** The first-run screen refuses a malformed entry and takes a gateway's URL to the new-connection form. */
    @Test
    public void loginTakesAGatewayUrlToTheNewConnectionForm() throws Exception {
        ControllerServer.start();
        String gateway = ControllerServer.gatewayFront();
        StartTest.Screen first = StartTest.launch("legacy", null, null);
        Activity login = first.activity;
        assertEquals(first.toString(), LoginActivity.class, login.getClass());
        EditText field = login.findViewById(R.id.domain_edit_text);
        TextView error = login.findViewById(R.id.error_url);

        for (String refused : new String[] {"", "corp portal"}) {
            field.setText(refused);
            click(login, "Next");
            assertNull(ShadowDialog.getLatestDialog());
            assertNull(shadowOf(login).peekNextStartedActivity());
        }
        assertEquals(View.VISIBLE, error.getVisibility());

        field.setText(gateway);
        assertEquals(View.GONE, error.getVisibility());
        click(login, "Next");
        SessionJobsTest.awaitMain(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity form = follow(login);
        assertEquals(ICheckProvisioningMode.ApplicationMode.VPN, DpcApplication.getAppMode());
        assertEquals(ActivityEditConnection.class, form.getClass());
        assertEquals(gateway, ((EditText) form.findViewById(R.id.edit_connection_url)).getText().toString());
    }

    /** The menu, opened from the main host's bottom bar, routes its rows to the pages mapped to them. */
    @Test
    public void menuOpensItsPagesInTheirHosts() throws Exception {
        Activity home = StartTest.launch("legacy", null, "Office,https://vpn.office.example").activity;
        assertEquals(PSActivity.class, home.getClass());
        assertEquals(HomeFragment.class, ((PSActivity) home).getCurrentPage().getClass());

        home.findViewById(R.id.menu_more).performClick();
        Activity menu = follow(home);
        assertEquals(MenuActivity.class, menu.getClass());
        // the workspace rows are for the workspace mode only
        assertEquals(View.GONE, menu.findViewById(R.id.packages).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.security_policy).getVisibility());

        click(menu, "Settings");
        Activity settings = follow(menu);
        assertEquals(PSSubActivity.class, settings.getClass());
        assertEquals(SettingsFragment.class, ((PSSubActivity) settings).getCurrentPage().getClass());
    }

    /** Every page DpcApplication maps opens in its host without a crash. */
    @Test
    public void everyMappedPageOpensInItsHost() throws Exception {
        StartTest.launch("legacy", null, "Office,https://vpn.office.example");
        int[] pages = {R.id.menu_home, R.id.menu_home_user, R.id.menu_home_user_mfa, R.id.menu_user_grid,
                R.id.menu_settings, R.id.packages, R.id.menu_network, R.id.menu_bookmarks, R.id.menu_add_bookmark,
                R.id.menu_notification_details, R.id.ps_menu_profile_details, R.id.ps_menu_api_invoke,
                R.id.ps_menu_internal_page, R.id.menu_user_grid_sub, R.id.ps_menu_managed_applications,
                PSActivity.VPN_HOME, PSActivity.CONNECTIONS, PSActivity.NOTIFICATIONS,
                PSActivity.FORMS};
        for (int page : pages) {
            Intent open = PageRouter.createIntent(RuntimeEnvironment.getApplication(), page);
            PageRouter.Route route = PageRouter.getRoute(page);
            Activity host;
            try {
                host = Robolectric.buildActivity(StartTest.activityClass(RuntimeEnvironment.getApplication(), open), open)
                        .setup().get();
            } catch (RuntimeException e) {
                throw new AssertionError(PageRouter.getResourceName(RuntimeEnvironment.getApplication(), page), e);
            }
            assertEquals(PageRouter.getResourceName(host, page), route.fragmentClass,
                    ((PSBaseActivity) host).getCurrentPage().getClass());
        }
    }

    /** The connections page lists the saved connection; its card connects it and edits it, and adds another. */
    @Test
    public void connectionsPageConnectsEditsAndAdds() throws Exception {
        Activity home = StartTest.launch("legacy", null, "Office,https://vpn.office.example").activity;
        PageRouter.switchTo(home, R.id.menu_user_grid);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(home, home.getString(R.string.ps_page_connections));
        Activity list = follow(home);
        assertEquals(ConnectionsFragment.class, ((PSSubActivity) list).getCurrentPage().getClass());
        VpnProfileManager store = new VpnProfileManager(list);
        VpnProfile office = store.getProfiles().get(0);
        // the device is online
        ConnectivityManager cm = list.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);

        click(list, list.getString(R.string.button_connect));
        Intent signIn = shadowOf(list).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(office.getDatabaseId(), signIn.getLongExtra("profileId", -1));

        // the card's menu button edits the connection
        list.findViewById(R.id.line_item_menu).performClick();
        Activity edit = follow(list);
        EditText name = edit.findViewById(R.id.edit_connection_name);
        EditText url = edit.findViewById(R.id.edit_connection_url);
        assertEquals("https://vpn.office.example", url.getText().toString());
        name.setText("");
        url.setText("office gateway");
        click(edit, edit.getString(R.string.edit_connection_save));
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.profile_create_required_field), name.getError().toString());
        assertEquals(edit.getString(R.string.enter_valid_server_url), url.getError().toString());
        name.setText("Head office");
        url.setText("vpn.hq.example");
        click(edit, edit.getString(R.string.edit_connection_save));
        assertTrue(edit.isFinishing());
        assertEquals("https://vpn.hq.example", store.getProfile(office.getDatabaseId()).getUrl());
        assertEquals("Head office", store.getProfile(office.getDatabaseId()).getName());

        click(list, "Add connection");
        Activity add = follow(list);
        ((EditText) add.findViewById(R.id.edit_connection_name)).setText("Lab");
        ((EditText) add.findViewById(R.id.edit_connection_url)).setText("https://lab.example");
        click(add, add.getString(R.string.edit_connection_save));
        assertEquals(2, store.getProfiles().size());
    }

    /** The settings page opens soft tokens, certificate install and log settings; the log level picked is kept and shown. */
    @Test
    public void settingsOpenTheirPagesAndSetTheLogLevel() throws Exception {
        StartTest.launch("legacy", null, "Office,https://vpn.office.example");
        Intent open = PageRouter.createIntent(RuntimeEnvironment.getApplication(), R.id.menu_settings);
        PSSubActivity settings = Robolectric.buildActivity(PSSubActivity.class, open).setup().get();
        assertEquals(SettingsFragment.class, settings.getCurrentPage().getClass());

        click(settings, "Soft tokens");
        assertEquals(SoftTokenManagementFragment.class, settings.getCurrentPage().getClass());
        settings.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(settings, "Install certificate");
        assertEquals(InstallCertificateFragment.class, settings.getCurrentPage().getClass());
        settings.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        click(settings, "Log settings");
        assertEquals(LogSettingsFragment.class, settings.getCurrentPage().getClass());
        String[] labels = settings.getResources().getStringArray(R.array.array_log_level);
        LogLevelStore.LogLevel before = new LogLevelStore(settings).getLevel();
        assertTrue(find(settings.getWindow().getDecorView(), labels[before.ordinal()]) != null);
        click(settings, "Log level");
        assertEquals(LogLevelFragment.class, settings.getCurrentPage().getClass());
        ((RadioButton) settings.findViewById(R.id.radioError)).setChecked(true);
        assertEquals(LogLevelStore.LogLevel.HIGH, new LogLevelStore(settings).getLevel());
        // the pick closes the level page
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(LogSettingsFragment.class, settings.getCurrentPage().getClass());
        assertTrue(find(settings.getWindow().getDecorView(), labels[LogLevelStore.LogLevel.HIGH.ordinal()]) != null);
    }

    /** The policy page shows what the stored workspace policy holds. */
    @Test
    public void workspacePagesShowTheStoredPolicy() throws Exception {
        StartTest.launch("legacy", "PWS", null);
        Application app = RuntimeEnvironment.getApplication();
        // the policy as the workspace stores it once fetched: the clipboard between profiles allowed, one app
        ModuleRegistry.getProxy(this, IAndroidWrapper.class, null).getPrefs().putString("workspacePolicy",
                "{\"properties\":{\"disallow_cross_profile_copy_paste\":false},"
                + "\"app_rules\":[{\"package_name\":\"com.example.mail\",\"command\":\"add\"}]}");

        PSActivity policy = Robolectric.buildActivity(PSActivity.class,
                PageRouter.createIntent(app, R.id.security_policy)).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(PolicyFragment.class, policy.getCurrentPage().getClass());
        View page = policy.getWindow().getDecorView();
        assertTrue(find(page, app.getString(R.string.restrictions).toUpperCase()) != null);
        // without a policy the restriction is on; the stored one lifts it
        assertNull(find(page, app.getString(R.string.restriction_disable_cross_profile_clipboard)));
    }

    /** The compliance page lists what the policy module finds; an issue opens its details page. */
    @Test
    public void compliancePageListsTheIssuesAndOpensOne() throws Exception {
        StartTest.launch("legacy", "PWS", null);
        Application app = RuntimeEnvironment.getApplication();
        PSActivity page = Robolectric.buildActivity(PSActivity.class,
                PageRouter.createIntent(app, R.id.menu_compliance)).setup().get();
        SessionJobsTest.awaitMain(() -> find(page.getWindow().getDecorView(), app.getString(R.string.refresh_policy)) != null);
        assertEquals(ComplianceFragment.class, page.getCurrentPage().getClass());
        // no policy was ever fetched: its refresh is overdue, an issue to act on
        while (shadowOf(page).getNextStartedActivity() != null) { /* the start's own hops */ }
        String refresh = app.getString(R.string.policy_refresh_status);
        click(page, refresh);
        Activity details = follow(page);
        assertEquals(EditDetailsFragment.class, ((PSSubActivity) details).getCurrentPage().getClass());
        assertTrue(find(details.getWindow().getDecorView(), refresh) != null);
    }

    /** A connection card whose status shows in its right footer alone (the expired label) shows that footer. */
    @Test
    public void cardShowsItsStatusLabelAlone() throws Exception {
        Activity screen = StartTest.launch("legacy", null, null).activity;
        View page = LayoutInflater.from(screen).inflate(R.layout.psui_card_fragment_layout, null);
        screen.setContentView(page);
        ConnectionDialog card = new ConnectionDialog(screen);
        CardManager.forView(page, R.id.psui_cardlist).addCard(card);
        card.showStatusLabel("Session expired", Color.GREEN);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(find(page, "Session expired") != null);
    }

    /** The bookmarks page, paused while a session exists, is no longer among the session's listeners. */
    @Test
    public void bookmarksPageLeavesTheSessionWhenPaused() throws Exception {
        StartTest.launch("legacy", null, "Office,https://vpn.office.example");
        Session session = new Session("vpn.office.example", "ua", (byte) 1);
        JunosApplication.getApplication().setResumedSession(session);
        ActivityController<PSSubActivity> page = Robolectric.buildActivity(PSSubActivity.class,
                PageRouter.createIntent(RuntimeEnvironment.getApplication(), R.id.menu_bookmarks)).setup();
        assertTrue(session.getCallbacks().stream().anyMatch(l -> l instanceof BookmarksAdapter));
        page.pause();
        assertFalse(session.getCallbacks().stream().anyMatch(l -> l instanceof BookmarksAdapter));
    }

    /** The status pages stop their timers when their views go: replaced by another page, or closed. */
    @Test
    public void statusPagesStopTheirTimersWhenTheirViewsGo() throws Exception {
        StartTest.launch("legacy", null, "Office,https://vpn.office.example");
        ActivityController<PSSubActivity> host = Robolectric.buildActivity(PSSubActivity.class,
                PageRouter.createIntent(RuntimeEnvironment.getApplication(), PSActivity.VPN_HOME)).setup();
        Object connection = timer(ConnectionStatusFragment.class, host.get().getCurrentPage(), "mUpdateTime");
        host.get().showFragment(new SessionStatusFragment());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Object session = timer(SessionStatusFragment.class, host.get().getCurrentPage(), "updateTimeTask");
        assertFalse(ticks(connection));
        assertTrue(ticks(session));
        host.pause().stop().destroy();
        assertFalse(ticks(session));
    }

    private static Object timer(Class<?> page, Object fragment, String name) throws Exception {
        Field f = page.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(fragment);
    }

    private static boolean ticks(Object task) throws Exception {
        return ((Handler) timer(UpdateTimeTask.class, task, "handler")).hasCallbacks((Runnable) task);
    }

    /** Follows the activities started from the given one, as the system would, to the screen that stays. */
    static Activity follow(Activity activity) throws Exception {
        for (int hops = 0; hops < 6; hops++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = Robolectric.buildActivity(StartTest.activityClass(RuntimeEnvironment.getApplication(), next), next)
                    .setup().get();
        }
        return activity;
    }

    /** Clicks the visible view that shows the given text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, v != null);
        // the row that holds the text takes the click
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
