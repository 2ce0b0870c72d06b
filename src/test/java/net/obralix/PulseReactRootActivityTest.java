package net.obralix;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;

import net.obralix.react.JsSide;
import net.obralix.react.ReactInstanceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The React host screen: built with its packages, it turns launch intents into events for JS. */
@RunWith(RobolectricTestRunner.class)
public class PulseReactRootActivityTest {

    @Test
    public void alwaysOnAndBrowserIntentsBecomeEvents() throws Exception {
        JsSide js = new JsSide(RuntimeEnvironment.getApplication());
        // a profile to start
        Bundle browser = new Bundle();
        browser.putString("ACTION", "start");
        browser.putString("HOST", "vpn.example.test");
        browser.putString("username", "ann");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PulseReactRootActivity.class)
                .putExtra("BrowserIntent", browser);
        ActivityController<PulseReactRootActivity> screen = Robolectric.buildActivity(PulseReactRootActivity.class, intent).setup();
        js.attach(ReactInstanceHolder.INSTANCE.getReactInstanceManager());
        long end = System.currentTimeMillis() + 8000;
        while (js.events.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);
        assertTrue(js.events.toString(), js.events.toString().contains("connectionActionEventInitiate"));
    }
}
