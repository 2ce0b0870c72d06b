package net.obralix.pws.ui;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.jalnero.junos.pulse.android.util.SendLogs;
import net.obralix.infra.PSUtils;
import net.obralix.modules.proto.CrossProfileRelay;
import net.obralix.modules.workspace.AdminReceiver;

import org.slf4j.Logger;

/**
 * The app in the personal profile, reached from the work profile through the cross-profile intent
 * filters AndroidWrapper adds: carries out, on this side, what the work profile asks for.
 */
public class CrossProfileActivity extends Activity {

    static final String LOGS_FILE = "workprofile_logs.zip";
    private final Logger logger = PSUtils.getClassLogger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    void handle(Intent intent) {
        String action = intent.getAction();
        logger.debug("cross profile action {}", action);
        if (action == null) {
            return;
        }
        ComponentName admin = new ComponentName(this, AdminReceiver.class);
        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        switch (action) {
            case "net.obralix.pws.REMOVING_PROFILE":
                // The work profile's controller credentials, to report the removal from here.
                CrossProfileRelay.importProtoPrefs(intent);
                break;
            case "net.obralix.pws.SEND_LOGS":
                receiveLogs(intent.getIntExtra("port", -1), intent.getStringExtra("token"));
                break;
            case "net.obralix.pws.VIEW_AGREEMENT":
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/company/legal/eula")));
                break;
            case "net.obralix.pws.ENABLE_PULSE_AS_DEVICE_ADMIN":
                startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
                break;
            case "net.obralix.pws.SCREEN_LOCK_IN_PERSONAL_PROFILE":
                startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
                break;
            case "net.obralix.pws.DEVICE_WIPE":
                if (dpm != null && dpm.isAdminActive(admin)) {
                    dpm.wipeData(0);
                } else {
                    logger.error("device wipe asked, but the app is no device admin here");
                }
                break;
            case "net.obralix.pws.FINISH_REGISTRATION":
                startActivity(new Intent(this, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                logger.error("unknown cross profile action {}", action);
        }
    }

    /**
     * The work profile serves its logs (a zip) on a local port, once sent its token; they are read
     * into a file here and offered to share.
     */
    File receiveLogs(final int port, final String token) {
        if (port <= 0) {
            return null;
        }
        final File file = new File(getCacheDir(), LOGS_FILE);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                     InputStream in = socket.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    socket.getOutputStream().write(token.getBytes(StandardCharsets.UTF_8));
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    logger.error("failed reading the work profile logs", e);
                    return;
                }
                try {
                    Context app = getApplicationContext();
                    Uri uri = FileProvider.getUriForFile(app, SendLogs.FILE_PROVIDER_AUTHORITY, file);
                    Intent send = new Intent(Intent.ACTION_SEND).setType("application/zip")
                            .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    app.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                    logger.error("failed sharing the work profile logs", e);
                }
            }
        });
        reader.start();
        return file;
    }
}
