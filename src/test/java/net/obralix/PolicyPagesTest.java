package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.ICheckProvisioningMode;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.system.IAndroidWrapper;
import net.obralix.modules.workspace.IWorkspace;
import net.obralix.pws.R;
import net.obralix.pws.ui.AppsFragment;
import net.obralix.pws.ui.DpcApplication;
import net.obralix.pws.ui.PSBaseActivity;
import net.obralix.pws.ui.PSActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ControllerServer;

/**
 * The compliance and apps pages show what the policy store holds. The
 * store is filled as in a registration: the policy comes from the controller stand-in through the
 * workspace module and the protocol; then the pages open in their hosts.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: a fresh start of the app (the registry and the workspace are singletons)
@Config(instrumentedPackages = "net.obralix.modules.policy")
public class PolicyPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump services = new ServicePump(app);
    private final List<IWorkspace.State> states = Collections.synchronizedList(new ArrayList<>());

    @After
    public void resetRealm() {
        ControllerServer.setRealmAuthType("127.0.0.1", null);
    }

    @Test
    public void complianceAndAppsPagesShowThePolicyStore() throws Exception {
        String base = ControllerServer.start();
        ControllerServer.setRealmAuthType("127.0.0.1", "pin");
        // the admin's policy has an app the device lacks; the device has the store and one app of its own
        ControllerServer.setPolicy("{\"app_rules\":[{\"package_name\":\"com.example.mail\",\"command\":\"add\",\"title\":\"Mail\"}]}");
        install("com.android.vending", "Play Store");
        install("com.example.notes", "Notes");
        // the workspace mode, as the launcher sets it for a workspace domain
        DpcApplication.setAppMode(ICheckProvisioningMode.ApplicationMode.PWS);
        ((DpcApplication) app).initDpcIfNeeded();
        IWorkspace ws = ModuleRegistry.getProxy(this, IWorkspace.class, new IWorkspace.Client() {
            @Override public void onStateChanged(IWorkspace.DpcStateMsg msg) { states.add(msg.newState); }
            @Override public void onDpcError(IWorkspace.DpcErrorMsg msg) { }
        });
        ModuleRegistry.getProxy(this, IAndroidWrapper.class, null).getPrefs().clear();
        ws.initWorkspace();
        AuthTypeMsg auth = new AuthTypeMsg();
        auth.url = base;
        auth.realm = base;
        ws.getAuthType(auth);
        pump(() -> states.contains(IWorkspace.State.GotAuthTypePin));
        RegisterMsg reg = new RegisterMsg();
        reg.reg_key = "2345-6785";
        reg.user_email = "bo@corp.test";
        ws.register(reg);
        pump(() -> states.contains(IWorkspace.State.AcceptingEula));
        ws.eulaConfirmed();
        pump(() -> states.contains(IWorkspace.State.ProfileCreating));

        Activity compliance = open(R.id.menu_compliance);
        pump(() -> texts(compliance).contains(app.getString(R.string.device_system_debuggable)));
        // one line for each check of the store's compliance report, with its verdict
        List<String> shown = texts(compliance);
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.system_is_rooted)));
        int password = shown.indexOf(app.getString(R.string.personal_challenge_complexity));
        assertTrue(shown.toString(), password >= 0
                && shown.get(password + 1).equals(app.getString(R.string.policy_action_required)));

        // the apps page, from the menu: the store, the installed apps, and the policy's app still to install
        compliance.findViewById(R.id.menu_more).performClick();
        Activity menu = ScreensTest.follow(compliance);
        ScreensTest.click(menu, "Applications");
        Activity apps = ScreensTest.follow(menu);
        assertEquals(AppsFragment.class, ((PSBaseActivity) apps).getCurrentPage().getClass());
        shown = texts(apps);
        // the last card, scrolled to
        androidx.recyclerview.widget.RecyclerView list = apps.findViewById(R.id.listItems);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        shown.addAll(texts(apps));
        int installed = shown.indexOf("Play Store") + 1;
        assertEquals(shown.toString(), app.getString(R.string.app_card_title), shown.get(installed));
        assertTrue(shown.toString(), shown.indexOf("Notes") > installed);
        assertEquals(shown.toString(), shown.indexOf(app.getString(R.string.workspace_suggested_apps)) + 1, shown.indexOf("Mail"));
    }

    private void install(String packageName, String label) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Activity open(int page) {
        Intent intent = new Intent(app, PSActivity.class).putExtra("page_id", page);
        return Robolectric.buildActivity(PSActivity.class, intent).setup().get();
    }

    private static List<String> texts(Activity a) {
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** Runs the services the app started and its main looper until done. */
    private void pump(BooleanSupplier done) throws Exception {
        assertTrue("states " + states, services.until(done, 1500));
    }
}
