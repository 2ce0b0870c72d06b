package net.obralix.react;

import android.app.Activity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The UI's view of the bridge: the modules and view managers NativeModulePackage builds, on a JS side. */
final class Bridge {
    final JsSide js;
    final Activity screen;
    final List<NativeModule> modules;
    final List<ViewManager<?, ?>> viewManagers;

    Bridge() throws Exception {
        // The singletons are cleared before any module is created, so the modules built below
        // start from nothing.
        JsSide.newProcess();
        js = new JsSide(RuntimeEnvironment.getApplication());
        js.attach(null);
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        // Resuming the host with this activity gives the modules a current activity for intents
        // and views.
        js.context.onHostResume(screen);
        NativeModulePackage pkg = new NativeModulePackage();
        modules = pkg.createNativeModules(js.context);
        viewManagers = new java.util.ArrayList<>(pkg.createViewManagers(js.context));
    }

    /** Calls as JS does and waits for the promise. */
    String call(String jsName, Object... args) throws Exception {
        return await(js.call(modules, jsName, args));
    }

    /** Waits for a promise, letting the main thread run what the modules post to it. */
    static String await(JsSide.Result result) throws Exception {
        // The 20 s deadline matches Result.get. If the promise never settles, get() then waits
        // another 20 s and throws TimeoutException.
        long end = System.currentTimeMillis() + 20000;
        while (!result.settled() && System.currentTimeMillis() < end) {
            // Idling runs what the modules posted to the main thread. The sleep lets their worker
            // threads progress.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return result.get();
    }
}
