/*
 * Stand-in for a class of the device-policy-controller support library (package dpcsupport), which no
 * registry serves; the library's other classes are in src/main/java. Written from its callers there.
 * Gets the Play Store package to install: here the store's APK on the device (its source file); reports
 * progress and the stream, or PLAY_STORE_NOT_FOUND.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Handler;

import com.google.android.apps.work.dpcsupport.CheckinCallback.CheckinFailure;

import java.io.FileInputStream;
import java.io.InputStream;

class PlayStoreDownloader {
  interface DownloadCallback {
    void onDownloaded(InputStream content);

    void onFailure(CheckinFailure reason);

    void onProgress(float progress);
  }

  private final Context context;
  private final Handler handler;

  PlayStoreDownloader(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  void download(final DownloadCallback callback) {
    handler.post(() -> {
      try {
        ApplicationInfo app = context.getPackageManager().getApplicationInfo("com.android.vending", 0);
        callback.onProgress(0f);
        InputStream in = new FileInputStream(app.sourceDir);
        callback.onProgress(1f);
        callback.onDownloaded(in);
      } catch (Exception e) {
        callback.onFailure(CheckinFailure.PLAY_STORE_NOT_FOUND);
      }
    });
  }
}
