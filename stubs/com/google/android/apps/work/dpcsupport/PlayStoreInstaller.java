/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Installs the Play Store package from a stream through a PackageInstaller session.
 */
package com.google.android.apps.work.dpcsupport;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Handler;

import com.google.android.apps.work.dpcsupport.CheckinCallback.CheckinFailure;

import java.io.InputStream;
import java.io.OutputStream;

class PlayStoreInstaller {
  private final Context context;
  private final ComponentName adminComponent;
  private final Handler handler;

  PlayStoreInstaller(Context context, ComponentName adminComponent, Handler handler) {
    this.context = context;
    this.adminComponent = adminComponent;
    this.handler = handler;
  }

  void install(final InputStream apk, final CheckinCallback callback) {
    handler.post(() -> {
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setAppPackageName("com.android.vending");
      try (InputStream in = apk) {
        int id = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(id);
        try (OutputStream out = session.openWrite("PlayStore", 0, -1)) {
          byte[] buf = new byte[65536];
          for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
          }
          session.fsync(out);
        }
        PendingIntent done = PendingIntent.getBroadcast(context, id,
            new Intent("com.google.android.apps.work.dpcsupport.PLAY_STORE_INSTALLED")
                .setPackage(adminComponent.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        session.commit(done.getIntentSender());
        callback.onSuccess();
      } catch (Exception e) {
        callback.onFailure(CheckinFailure.PLAY_STORE_OUTDATED);
      }
    });
  }
}
