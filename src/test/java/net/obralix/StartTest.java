package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command. Robolectric creates the manifest's application (MainApplication) as on a
 * fresh install; then the launcher alias is started the way the home screen starts it, the
 * activity it starts in turn is followed, and the screen landed on is printed (activity class and
 * visible texts). What earlier use leaves behind can be given:
 * <ul>
 * <li>{@code -Dstart.ui=legacy}: the settings switch to the native screens (pref key_enable_react_ui);
 * <li>{@code -Dstart.mode=VPN|MANAGED_CLIENT|PWS}: the app mode, as the app stores it;
 * <li>{@code -Dstart.profile=name,url}: a saved connection, written through the app's profile
 * store (JunosDbAdapter) and read back as the app does at start.
 * </ul>
 * {@code -Dstart.expect=<activity class>} makes the run assert the landing screen. Classes of the
 * app are reached by name here, so this file builds whatever part of the app is in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    static final String LAUNCHER_ALIAS = "net.jalnero.junos.pulse.android.ui.LaunchActivity";

    @Test
    public void start() throws Exception {
        Screen screen = launch(System.getProperty("start.ui"), System.getProperty("start.mode"),
                System.getProperty("start.profile"));
        System.out.println(screen);
        String expect = System.getProperty("start.expect");
        if (expect != null) {
            assertEquals(expect, screen.activity.getClass().getName());
        }
    }

    /** A fresh install with the native screens lands on the login screen and its fields. */
    @Test
    public void freshInstallLandsOnLoginWithItsFields() throws Exception {
        Screen screen = launch("legacy", null, null);
        assertEquals("net.obralix.pws.ui.LoginActivity", screen.activity.getClass().getName());
        assertTrue(screen.toString(), screen.editable > 0);
    }

    /** With a saved connection the launcher sets the VPN mode and opens the VPN screens. */
    @Test
    public void savedProfileRoutesToVpn() throws Exception {
        Screen screen = launch(null, null, "Office,https://vpn.example.test");
        assertEquals("VPN", staticCall("net.obralix.pws.ui.DpcApplication", "getAppMode").toString());
        assertEquals("net.obralix.PulseReactRootActivity", screen.activity.getClass().getName());
    }

    /** Start-up registers the modules, the receivers and the notification channel. */
    @Test
    public void startRegistersModulesReceiversAndChannel() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Class<?> wrapperType = Class.forName("net.obralix.modules.system.IAndroidWrapper");
        Object wrapper = Class.forName("net.obralix.infra.ModuleRegistry")
                .getMethod("getProxy", Object.class, Class.class, Class.forName("net.obralix.infra.ClientInterface"))
                .invoke(null, this, wrapperType, null);
        assertNotNull(wrapper);
        // the wrapper answers from the app's own preferences
        Object prefs = wrapperType.getMethod("getPrefs").invoke(wrapper);
        assertNotNull(prefs);
        List<String> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(w.getBroadcastReceiver().getClass().getSimpleName());
        }
        assertTrue(receivers.toString(), receivers.contains("VpnRestrictionsReceiver"));
        assertTrue(receivers.toString(), receivers.contains("IdleModeReceiver"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("vpn_notification_channels"));
    }

    /** Seeds what earlier use leaves, starts the launcher alias and follows it to its screen. */
    static Screen launch(String ui, String mode, String profile) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // no native library loads on the host: SoLoader's test mode (the React screen calls it)
        SoLoader.setInTestMode();
        if ("legacy".equals(ui)) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("key_enable_react_ui", true).commit();
        }
        if (mode != null) {
            Class<?> modes = Class.forName("net.obralix.modules.proto.ICheckProvisioningMode$ApplicationMode");
            Object value = modes.getMethod("valueOf", String.class).invoke(null, mode);
            Class.forName("net.obralix.pws.ui.DpcApplication").getMethod("setAppMode", modes).invoke(null, value);
        }
        if (profile != null) {
            String[] nameUrl = profile.split(",", 2);
            Class<?> dbType = Class.forName("net.jalnero.junos.pulse.android.sql.JunosDbAdapter");
            Object db = dbType.getConstructor(Context.class).newInstance(app);
            dbType.getMethod("open").invoke(db);
            dbType.getMethod("createProfile", String.class, String.class, String.class, String.class,
                    String.class, String.class, String.class, int.class, String.class, String.class,
                    String.class, String.class, int.class, int.class, String.class)
                    .invoke(db, nameUrl[0], nameUrl[1], null, null, null, null, null, 0, null, null,
                            null, null, 0, 0, null);
            dbType.getMethod("close").invoke(db);
            app.getClass().getMethod("refreshProfiles").invoke(app);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app.getPackageName(), LAUNCHER_ALIAS));
        Class<? extends Activity> target = activityClass(app, launcher);
        Activity activity = Robolectric.buildActivity(target, launcher).setup().get();
        // follow the activities started, as the system would, up to the screen that stays
        for (int hops = 0; hops < 5; hops++) {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || next.getComponent() == null) break;
            activity = Robolectric.buildActivity(activityClass(app, next), next).setup().get();
        }
        return new Screen(activity);
    }

    /** The activity class an intent resolves to, through an alias to its target. */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Context ctx, Intent intent) throws Exception {
        ComponentName cn = intent.getComponent();
        String name = cn.getClassName();
        try {
            String target = ctx.getPackageManager().getActivityInfo(cn, 0).targetActivity;
            if (target != null) name = target;
        } catch (Exception ignored) {
            // not declared: the class named is used
        }
        return (Class<? extends Activity>) Class.forName(name);
    }

    static Object staticCall(String type, String method) throws Exception {
        return Class.forName(type).getMethod(method).invoke(null);
    }

    /** An activity and the texts it shows. */
    static final class Screen {
        final Activity activity;
        final List<String> texts = new ArrayList<>();
        int editable;

        Screen(Activity activity) {
            this.activity = activity;
            collect(activity.getWindow().getDecorView());
        }

        private void collect(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView) {
                TextView t = (TextView) v;
                boolean field = t.onCheckIsTextEditor();
                if (field) editable++;
                CharSequence s = t.getText().length() > 0 ? t.getText() : t.getHint();
                if (s != null && s.length() > 0) texts.add((field ? "[field] " : "") + s);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i));
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder("Screen: ").append(activity.getClass().getName());
            for (String t : texts) sb.append("\n  ").append(t);
            return sb.toString();
        }
    }
}
