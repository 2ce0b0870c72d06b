/*
 * Reports through a CheckinCallback whether the device has finished checkin, judged by a nonzero
 * android id read from the Google services content provider. If the id is already present, the
 * callback fires at once on the calling thread. Otherwise a TimeoutIntentReceiver waits up to two
 * minutes for the checkin-complete broadcast. Both the broadcast path and the timeout path read
 * the id again, so success is reported only when the id is actually readable.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.TimeUnit;

class CheckinChecker {

  private static final Uri gservicesUri =
      Uri.parse("content://com.google.android.gsf.gservices");
  private static final IntentFilter checkinFilter =
      new IntentFilter("com.google.android.checkin.CHECKIN_COMPLETE");
  static final long checkinTimeoutMillis = TimeUnit.MINUTES.toMillis(2);

  private final Context context;
  private final Handler handler;

  CheckinChecker(Context context, Handler backgroundHandler) {
    this.context = context;
    this.handler = backgroundHandler;
  }

  void ensureCheckinComplete(final CheckinCallback callback) {
    if (hasAndroidId()) {
      Log.i("dpcsupport", "Device has already done checkin.");
      callback.onSuccess();
      return;
    }

    Log.i("dpcsupport", "Ensuring checkin is complete.");
    // Callbacks from this receiver run on the background handler, and an id that appears late
    // still counts as success when the timeout fires.
    new TimeoutIntentReceiver(context, handler, checkinFilter, checkinTimeoutMillis) {
      @Override
      void onTimeout() {
        if (hasAndroidId()) {
          Log.w("dpcsupport", "Checkin completed after timeout.");
          callback.onSuccess();
        } else {
          Log.e("dpcsupport", "Timeout waiting for checkin.");
          callback.onFailure(CheckinCallback.CheckinFailure.CHECKIN_TIMEOUT);
        }
      }

      @Override
      void onReceive(Intent intent) {
        if (hasAndroidId()) {
          Log.i("dpcsupport", "Checkin completed successfully.");
          callback.onSuccess();
        } else {
          Log.e("dpcsupport", "Checkin complete but no android id found.");
          callback.onFailure(CheckinCallback.CheckinFailure.CHECKIN_COMPLETE_BUT_NO_ANDROID_ID_FOUND);
        }
      }
    }.start();
  }

  /**
   * Checks whether a checkin has previously been completed.
   */
  private boolean hasAndroidId() {
    Cursor cursor = null;
    try {
      cursor = context.getContentResolver().query(
          gservicesUri, null, null, new String[]{"android_id"}, null);
      if (cursor == null) {
        return false;
      }
      if (!cursor.moveToFirst()) {
        return false;
      }
      // The id is read from the second column, so a row with fewer columns counts as no checkin.
      if (cursor.getColumnCount() < 2) {
        return false;
      }
      String androidId = cursor.getString(1);
      if (androidId == null) {
        return false;
      }
      // For example "0" gives false, and a non-numeric or out-of-range string throws
      // NumberFormatException, which is also mapped to false.
      return Long.parseLong(androidId) != 0;
    } catch (NumberFormatException e) {
      Log.e("dpcsupport", "Exception parsing android id.", e);
      return false;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }
}
