package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.JavaOnlyMap;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.obralix.react.JsSide;
import net.obralix.react.NativeModulePackage;
import net.obralix.react.ReactInstanceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/** The React host screen: built with its packages, it turns launch intents and state changes into events for JS. */
@RunWith(RobolectricTestRunner.class)
public class PulseReactRootActivityTest {

    @Test
    public void builtFromItsPackagesItTurnsIntentsStateChangesAndEscIntoEvents() throws Exception {
        JsSide js = officeSignedIn();
        JunosApplication app = JunosApplication.getApplication();
        long id = app.getProfile("Office").getDatabaseId();

        Bundle browser = new Bundle();
        browser.putString("ACTION", "start");
        browser.putString("HOST", "other.example.test");
        browser.putString("username", "bob");
        Intent intent = new Intent(app, PulseReactRootActivity.class)
                .putExtra("IS_ALWAYS_ON", true).putExtra("profileId", id).putExtra("BrowserIntent", browser);
        // the JS side takes the React instance as soon as onCreate has built it: the events are sent 5 s later
        org.robolectric.android.controller.ActivityController<PulseReactRootActivity> created =
                Robolectric.buildActivity(PulseReactRootActivity.class, intent).create();
        com.facebook.react.ReactInstanceManager manager = js.attach(ReactInstanceHolder.INSTANCE.getReactInstanceManager());
        PulseReactRootActivity screen = created.start().postCreate(null).resume().visible().get();
        // the React instance is built from the library packages and the app's own
        List<String> packages = new java.util.ArrayList<>();
        for (com.facebook.react.ReactPackage p : manager.getPackages()) packages.add(p.getClass().getSimpleName());
        assertTrue(packages.toString(), packages.containsAll(java.util.Arrays.asList(
                "MainReactPackage", "RNCConfigPackage", "NativeModulePackage", "KeyEventPackage")));
        long end = System.currentTimeMillis() + 30000;
        while (js.events.size() < 3 && System.currentTimeMillis() < end) {
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        String events = js.events.toString();
        assertTrue(events, events.contains("connectionActionEventResumeSession {connectionName=Office, connectionType=1.0, serverURL=https://vpn.example.test}"));
        assertTrue(events, events.contains("connectionActionEventStartAlwaysOn {connectionName=Office, connectionType=1.0, serverURL=https://vpn.example.test}"));
        assertTrue(events, events.contains("connectionActionEventInitiate {applicableActions=4096.0" // add and connect
                + ", authMethod=0.0, connectionSessionValid=false, connectionType=1.0, serverURL=https://other.example.test, userName=bob}"));

        screen.sendBroadcast(new Intent("net.obralix.obralix.CONNECTION_STATE_CHANGE").setPackage(app.getPackageName())
                .putExtra("STATE", screen.getString(R.string.connection_state_connected)));
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(js.events.toString(), js.events.toString().contains("connectionStatusEventUpdate {applicableActions="));
        assertTrue(js.events.toString(), js.events.toString().contains("connectionName=Office, status=2.0}"));

        // the ESC key, once the key-event module is up, goes to JS
        for (com.facebook.react.ReactPackage p : manager.getPackages()) {
            if (p instanceof net.obralix.react.bridge.keyevents.KeyEventPackage) p.createNativeModules(js.context);
        }
        screen.onKeyUp(android.view.KeyEvent.KEYCODE_ESCAPE, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ESCAPE));
        assertTrue(js.events.toString(), js.events.toString().contains("onKeyUp {action=1.0, keyCode=111.0"));
    }

    @Test
    public void aLaunchIntentStartsItsSessionOnceHoweverOftenTheScreenResumes() throws Exception {
        JsSide js = officeSignedIn();
        JunosApplication app = JunosApplication.getApplication();
        Intent intent = new Intent(app, PulseReactRootActivity.class)
                .putExtra("IS_ALWAYS_ON", true).putExtra("profileId", app.getProfile("Office").getDatabaseId());
        org.robolectric.android.controller.ActivityController<PulseReactRootActivity> screen =
                Robolectric.buildActivity(PulseReactRootActivity.class, intent).create();
        js.attach(ReactInstanceHolder.INSTANCE.getReactInstanceManager());
        screen.start().postCreate(null).resume().visible().pause().resume();
        // a later resume request (as startPulseReactRootActivity sends) is one more launch intent
        screen.pause().newIntent(new Intent(app, PulseReactRootActivity.class)).resume();
        Thread.sleep(7000);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        String events = js.events.toString();
        assertEquals(events, 2, events.split("connectionActionEventResumeSession", -1).length - 1);
        assertEquals(events, 1, events.split("connectionActionEventStartAlwaysOn", -1).length - 1);
    }

    /** The app started with the profile "Office" added through the bridge and a session left signed in on it, to resume. */
    private static JsSide officeSignedIn() throws Exception {
        JsSide.newProcess();
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());
        List<com.facebook.react.bridge.NativeModule> modules = new NativeModulePackage().createNativeModules(js.context);
        js.call(modules, "ConnectionControl.addConnection", JavaOnlyMap.of("serverURL", "https://vpn.example.test",
                "connectionName", "Office", "userName", "ann", "connectionType", "1", "selectedCert", new JavaOnlyMap())).get();
        JunosApplication app = JunosApplication.getApplication();
        app.setActiveProfileName("Office");
        app.getConnectionStatusManager().setSignIn();
        return js;
    }
}
