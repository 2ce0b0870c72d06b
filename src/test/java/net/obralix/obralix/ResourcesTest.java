package net.obralix.obralix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

/**
 * The code looks some resources up by the number aapt gave them in the original build; the
 * packaged table must answer those numbers with the resources the code means.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void literalIdsResolveToTheResourcesTheCodeMeans() {
        // These are literal ids, not R fields. If the packaged table assigns different numbers,
        // each lookup below resolves to another entry or throws Resources.NotFoundException.
        Resources res = app.getResources();
        // LoginActivity.setContentView(2131558437), then its URL field and error text
        assertEquals("layout/activity_login", res.getResourceTypeName(2131558437) + "/" + res.getResourceEntryName(2131558437));
        // Inflating by the literal id checks that the view ids the code looks up are still inside
        // that layout. With a null root, the inflated root view itself is returned.
        View login = LayoutInflater.from(app).inflate(2131558437, null);
        assertEquals(EditText.class, login.findViewById(R.id.domain_edit_text).getClass());
        assertEquals(TextView.class, login.findViewById(R.id.error_url).getClass());
        // ConnectionListBuilder: 2131887014 is the "connected" state label, the same as R.string.vpnconnected
        assertEquals("vpnconnected", res.getResourceEntryName(2131887014));
        // The entry name alone could match while the text differs, so the string values are
        // compared too.
        assertEquals(app.getString(R.string.vpnconnected), app.getString(2131887014));
        // AndroidWrapper titles its notifications with 2131886139, the app name
        assertEquals(app.getString(R.string.app_name), app.getString(2131886139));
        // HistoryFragment inflates 2131558497 and finds its clear button as 2131361960
        assertEquals("fragment_history", res.getResourceEntryName(2131558497));
        assertEquals("clearHistoryButton", res.getResourceEntryName(2131361960));
    }

    @Test
    public void manifestNamesTheApplicationAndTheLauncher() throws Exception {
        // Robolectric writes the @Config application into the running package's ApplicationInfo, so
        // the application's class name is read from the packaged (binary) manifest itself
        XmlResourceParser manifest = app.getAssets().openXmlResourceParser("AndroidManifest.xml");
        String applicationClass = null;
        // The loop stops at the first application tag. If there is none, the class name stays null
        // and the assertion below fails.
        for (int e = manifest.next(); e != XmlPullParser.END_DOCUMENT && applicationClass == null; e = manifest.next()) {
            if (e == XmlPullParser.START_TAG && manifest.getName().equals("application")) {
                applicationClass = manifest.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
            }
        }
        assertEquals("net.obralix.MainApplication", applicationClass);
        // The launcher entry is the alias that AndroidWrapper.setLaunchActivityEnabled switches
        PackageManager pm = app.getPackageManager();
        ComponentName alias = new ComponentName(app, "net.jalnero.junos.pulse.android.ui.LaunchActivity");
        assertEquals("net.obralix.pws.ui.LaunchActivity", pm.getActivityInfo(alias, 0).targetActivity);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // An empty match list throws IndexOutOfBoundsException here rather than failing the
        // assertion. The alias must come first among the launcher matches.
        assertEquals(alias.getClassName(), pm.queryIntentActivities(main, 0).get(0).activityInfo.name);
    }
}
