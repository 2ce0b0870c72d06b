package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import net.obralix.pws.R;
import net.obralix.pws.ui.DpcProvisioningActivity;
import net.obralix.pws.ui.LaunchActivity;
import net.obralix.pws.ui.LoginActivity;
import net.obralix.infra.ModuleRegistry;
import net.obralix.modules.system.IAndroidWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ControllerServer;

/**
 * The workspace provisioning wizard, reached from the start as a user
 * does (the first-run screen, an e-mail address of a workspace domain, the launcher's routing), and
 * filled in against the controller stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// a sandbox of its own: a fresh start of the app (the registry and the workspace are singletons)
@Config(shadows = DpcWizardTest.ShadowPlayServices.class, instrumentedPackages = "net.obralix.pws.ui")
public class DpcWizardTest {
    /** The device has Google Play services (the launcher checks for them before the wizard). */
    @Implements(GoogleApiAvailability.class)
    public static class ShadowPlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServicePump services = new ServicePump(app);

    @After
    public void resetRealm() {
        ControllerServer.setRealmAuthType("127.0.0.1", null);
    }

    /** Auth type, e-mail and registration key, the controller's EULA, then the work profile's creation. */
    @Test
    public void wizardRegistersWithAKeyShowsTheEulaAndCreatesTheWorkProfile() throws Exception {
        // the admin's realm signs in with a registration key
        DpcProvisioningActivity wizard = openWizard(services, "pin");

        // the auth type asked for the discovered realm: the registration form, the e-mail filled in
        pump(() -> visible(wizard, R.id.reg_key));
        EditText key = wizard.findViewById(R.id.reg_key);
        assertEquals("ann@corp.test", ((EditText) wizard.findViewById(R.id.email_id)).getText().toString());
        key.setText("12345");
        assertEquals("1234-5", key.getText().toString());
        assertTrue(visible(wizard, R.id.reg_error));
        click(wizard, "Sign in");
        assertTrue(visible(wizard, R.id.reg_key));
        key.setText("");
        for (char c : "12345612".toCharArray()) key.append(String.valueOf(c));
        assertEquals("1234-5612", key.getText().toString());
        click(wizard, "Sign in");

        // the controller took the key and sends its EULA
        pump(() -> visible(wizard, R.id.EulaView));
        String eula = ((TextView) wizard.findViewById(R.id.EulaView)).getText().toString();
        assertTrue(eula, eula.contains("ann@corp.test"));
        click(wizard, "Accept");

        // then the policy, and the system's work-profile provisioning is asked for
        Intent[] create = new Intent[1];
        pump(() -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(wizard).getNextStartedActivityForResult();
            if (next != null && DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE.equals(next.intent.getAction()))
                create[0] = next.intent;
            return create[0] != null;
        });
        assertEquals(net.obralix.modules.workspace.AdminReceiver.getComponentName(app),
                create[0].getParcelableExtra(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME));
        // the profile takes the registration along (the saved state, in the admin extras)
        assertEquals("ProfileCreating", ((android.os.PersistableBundle) create[0].getParcelableExtra(
                DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)).getString("workspaceState"));
        String id = null;
        for (Map.Entry<String, Map<String, Object>> d : ControllerServer.DEVICES.entrySet())
            if ("ann@corp.test".equals(d.getValue().get("user_email"))) id = d.getKey();
        assertNotNull("registered", id);
        assertNotNull("policy fetched", ControllerServer.DEVICES.get(id).get("policy_version"));

        // the send-logs page is back when the screen is recreated on it (a rotation)
        click(wizard, "Send logs");
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(wizard, state);
        Activity rotated = Robolectric.buildActivity(DpcProvisioningActivity.class, wizard.getIntent()).setup(state).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(rotated, R.id.support_page_container));
    }

    /**
     * From the start to the wizard, as a user goes: the first-run screen, an e-mail address of a workspace
     * domain, the launcher. The admin's realm signs in with the given method ("pin", "saml", "session_token").
     */
    static DpcProvisioningActivity openWizard(ServicePump services, String signIn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String base = ControllerServer.start();
        ControllerServer.setRealmAuthType("127.0.0.1", signIn);
        // a device that can have a work profile: the feature, and the system's provisioning app
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true);
        ResolveInfo provisioning = new ResolveInfo();
        provisioning.activityInfo = new ActivityInfo();
        provisioning.activityInfo.packageName = "com.android.managedprovisioning";
        provisioning.activityInfo.name = "com.android.managedprovisioning.ProvisioningActivity";
        shadowOf(pm).addResolveInfoForIntent(new Intent(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE), provisioning);

        Activity login = StartTest.launch("legacy", null, null).activity;
        assertEquals(LoginActivity.class, login.getClass());
        IAndroidWrapper wrapper = ModuleRegistry.getProxy(services, IAndroidWrapper.class, null);
        wrapper.getPrefs().putString("discoveryUrl", base);
        ((EditText) login.findViewById(R.id.domain_edit_text)).setText("ann@corp.test");
        click(login, "Next");
        Activity launch = next(services, login);
        assertEquals(LaunchActivity.class, launch.getClass());
        return (DpcProvisioningActivity) next(services, launch);
    }

    /** Runs the services the app started and its main looper until done. */
    static void pump(ServicePump services, BooleanSupplier done) throws Exception {
        assertTrue(services.until(done, 1500));
    }

    private void pump(BooleanSupplier done) throws Exception {
        pump(services, done);
    }

    /** The activity the given one starts, once it has started it. */
    static Activity next(ServicePump services, Activity from) throws Exception {
        pump(services, () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(StartTest.activityClass(RuntimeEnvironment.getApplication(), next), next).setup().get();
    }

    static boolean visible(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.isShown();
    }

    /** Clicks the visible view that shows the given text. */
    static void click(Activity activity, String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
