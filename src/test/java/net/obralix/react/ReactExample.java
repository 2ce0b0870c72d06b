package net.obralix.react;

import android.app.Activity;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The React Native example: plays the JS side of the UI. It builds the native modules through
 * NativeModulePackage on a ReactApplicationContext, calls their @ReactMethods by the names the JS
 * bundle uses, and prints each promise's result and the events sent to JS.
 *
 *     mvn -B -ntp test -Dtest=ReactExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ReactExample {

    @Test
    public void run() throws Exception {
        JsSide.newProcess();
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());
        js.attach(null);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        js.context.onHostResume(screen);

        NativeModulePackage pkg = new NativeModulePackage();
        List<NativeModule> modules = pkg.createNativeModules(js.context);
        for (NativeModule m : modules) {
            System.out.println("module " + m.getName());
        }
        for (ViewManager<?, ?> v : pkg.createViewManagers(js.context)) {
            System.out.println("view manager " + v.getName());
        }

        show(js, modules, "ConnectionControl.addConnection", JavaOnlyMap.of(
                "serverURL", "https://vpn.example.test/staff", "connectionName", "Office",
                "userName", "ann", "connectionType", "1", "selectedCert", new JavaOnlyMap()));
        show(js, modules, "ConnectionControl.getConnections");
        show(js, modules, "ConnectionControl.getConnectionDetails", "Office");
        show(js, modules, "ConnectionControl.enableConnection", "Office", true);
        show(js, modules, "ConnectionControl.getConnectionStatus", "Office");
        show(js, modules, "ConnectionControl.getApplicableActions", "Office");
        show(js, modules, "ConnectionControl.editConnection", JavaOnlyMap.of(
                "serverURL", "https://vpn.example.test/staff", "existingConnectionName", "Office",
                "connectionName", "Head office", "userName", "ann", "realm", "Users",
                "selectedCert", new JavaOnlyMap()));
        show(js, modules, "ConnectionControl.getConnections");
        show(js, modules, "ConnectionControl.deleteConnection", "Head office");
        show(js, modules, "ConnectionControl.getBookmarkHistroy", new JavaOnlyMap());
        show(js, modules, "AppManager.deviceInfo");
        show(js, modules, "AppManager.setLegacyUI", false);
        show(js, modules, "AppManager.getLegacyUI");
        show(js, modules, "AppManager.getEULAContentsURL");
        show(js, modules, "LogApiService.setLogLevel", 2);
        show(js, modules, "LogApiService.getLogLevel");
        show(js, modules, "LoginControl.connect", "Nowhere");

        System.out.println("events sent to JS:");
        for (String e : js.events) {
            System.out.println("  " + e);
        }
    }

    private static void show(JsSide js, List<NativeModule> modules, String call, Object... args) throws Exception {
        System.out.println(call + java.util.Arrays.toString(args) + " -> " + js.call(modules, call, args).get());
    }
}
