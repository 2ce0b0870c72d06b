package net.obralix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.obralix.pws.R;
import net.obralix.pws.ui.ActivityEditConnection;
import net.obralix.pws.ui.FileBrowserActivity;
import net.obralix.pws.ui.JunosPulseUrlActivity;
import net.obralix.pws.ui.PSActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The obralix:// link and the file browser, opened as the system and the screens open them. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "net.obralix.navigation")
public class LinksAndFilesTest {

    @After
    public void endProcess() throws Exception {
        new ScreensTest().endProcess();
    }

    /** A browser's obralix:// VPN link for a gateway not saved yet resolves its host and opens the new-connection form. */
    @Test
    public void vpnLinkOpensTheConnectionFormForItsHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StartTest.launch("legacy", null, null);
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("obralix://localhost/portal?method=vpn&action=start&username=alice&DSID=d51d"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo handler = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("nothing handles the link", handler);
        assertEquals(JunosPulseUrlActivity.class.getName(), handler.activityInfo.name);

        view.setClassName(app, handler.activityInfo.name);
        Activity link = Robolectric.buildActivity(JunosPulseUrlActivity.class, view).setup().get();
        // the host is resolved off the main thread; the screen goes on once it is
        assertTrue(new ServicePump(app).until(link::isFinishing, 500));
        Intent next = shadowOf(link).peekNextStartedActivity();
        assertEquals(PSActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("localhost", next.getStringExtra("HOST"));
        assertEquals("/portal", next.getStringExtra("PATH"));
        assertEquals("alice", next.getStringExtra("username"));
        assertEquals("DSID=d51d", next.getStringExtra("DSID"));

        Activity form = ScreensTest.follow(link);
        assertEquals(ActivityEditConnection.class, form.getClass());
        assertEquals("https://localhost", ((EditText) form.findViewById(R.id.edit_connection_url)).getText().toString());
    }

    /** The browser for a .p12/.pfx (as the certificate page opens it) lists those files and returns the one picked, copied in. */
    @Test
    public void fileBrowserListsAndReturnsThePickedKeyFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File storage = Environment.getExternalStorageDirectory();
        new File(storage, "certs").mkdirs();
        Files.write(new File(storage, "user.p12").toPath(), "p12 bytes".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(storage, "notes.txt").toPath(), "not a key".getBytes(StandardCharsets.UTF_8));

        Intent open = new Intent(app, FileBrowserActivity.class).putExtra("extension", 3);
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, open).setup().get();
        ListAdapter list = browser.getListView().getAdapter();
        java.util.Set<String> names = new java.util.TreeSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            android.view.View row = list.getView(i, null, browser.getListView());
            names.add(((TextView) row.findViewById(R.id.dir_name)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.dir_type)).getText());
        }
        assertEquals("[certs/" + app.getString(R.string.directory) + ", user.p12/" + app.getString(R.string.file) + "]",
                names.toString());

        // on this Android the user confirms and picks through the system's document chooser
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(browser).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        File picked = new File(app.getFilesDir(), "user.p12");
        Files.write(picked.toPath(), "p12 bytes".getBytes(StandardCharsets.UTF_8));
        Uri uri = FileProvider.getUriForFile(app, "net.obralix.fileprovider", picked);
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(new ServicePump(app).until(browser::isFinishing, 500));
        assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
        File copy = new File(shadowOf(browser).getResultIntent().getStringExtra("file_name"));
        assertEquals(new File(new File(app.getExternalFilesDir(null), "CertCache"), "user.p12"), copy);
        assertEquals("p12 bytes", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }
}
