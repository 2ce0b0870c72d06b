package net.obralix.react;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.SimpleViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Sign-in control, its view managers, and the file and certificate pickers, as JS drives them. */
@RunWith(RobolectricTestRunner.class)
public class SignInAndFilesTest {

    @Test
    public void signInControlAndLoginViewStartSignIn() throws Exception {
        Bridge ui = new Bridge();
        ui.call("ConnectionControl.addConnection", JavaOnlyMap.of("serverURL", "https://vpn.example.test",
                "connectionName", "Office", "userName", "ann", "connectionType", "1", "selectedCert", new JavaOnlyMap()));
        assertEquals("reject: 103 ", ui.call("LoginControl.connect", "Nowhere"));
        assertEquals("resolve: 100", ui.call("LoginControl.connect", "Office"));
        assertEquals("resolve: 100", ui.call("LoginControl.disconnect", "Office"));
        assertEquals("resolve: true", ui.call("LoginControl.checkRootCAInstalled"));
        // the sign-in view: JS sets shouldStartLogin on the WebLoginView it shows
        @SuppressWarnings("unchecked")
        SimpleViewManager<WebView> login = (SimpleViewManager<WebView>) ui.viewManagers.get(0);
        WebView web = new WebView(ui.screen);
        login.getClass().getMethod("setProps", WebView.class, boolean.class).invoke(login, web, true);
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl(), String.valueOf(Shadows.shadowOf(web).getLastLoadedUrl()).startsWith("https://vpn.example.test"));
    }

    @Test
    public void certificatePickerOpensTheDocumentPickerAndReportsACancel() throws Exception {
        Bridge ui = new Bridge();
        Shadows.shadowOf(ui.screen.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Shadows.shadowOf(ui.screen.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/*"), new ResolveInfo());
        JsSide.Result path = ui.js.call(ui.modules, "ConnectionControl.getCertificatePath");
        Intent chooser = Shadows.shadowOf(ui.screen).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        ui.js.context.onActivityResult(ui.screen, 41111, Activity.RESULT_CANCELED, null);
        assertEquals("reject: CONNECTION_ERROR_GENERALERROR usercancel", path.get());
    }
}
