package com.google.android.apps.work.dpcsupport;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.CheckinCallback.CheckinFailure;

import java.util.concurrent.TimeUnit;

/**
 * Updates Play Services and schedules retries on failure.
 */
class PlayServicesUpdater {
  private static final String TAG = "dpcsupport";

  /** Overall time allowed for the update, in milliseconds. */
  static final long UPDATE_TIMEOUT = TimeUnit.MILLISECONDS.convert(20, TimeUnit.HOURS);

  /** Length of active retry window on errors. */
  static final long RETRY_WINDOW =
      TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);

  /** Time separation between retries on errors. */
  static final long RETRY_DELAY =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  private final Context context;
  private final Handler backgroundHandler;

  private long retryDeadline;
  private boolean finished = false;

  private CheckinCallback callback;

  PlayServicesUpdater(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
  }

  /** Starts one update attempt. */
  private void startUpdate() {
    CheckinCallback updateCallback = new CheckinCallback() {
      @Override
      public void onSuccess() {
        onUpdateSucceeded();
      }
      @Override
      public void onFailure(CheckinFailure reason) {
        handleFailure(reason);
      }
      @Override
      public void onProgress(float progress) {
        callback.onProgress(progress);
      }
    };
    // Each attempt uses a new session object, so a late result from an earlier session can still
    // reach this updater and is filtered only by finished.
    new PlayServicesUpdateSession(context, backgroundHandler).start(updateCallback);
  }

  private void onUpdateSucceeded() {
    if (finished) {
      return;
    }
    Log.i(TAG, "Play services successfully updated.");
    finished = true;
    callback.onSuccess();
  }

  /** Launches the update request and sets timeouts for the overall process and for retries. */
  void runUpdate(CheckinCallback callback) {
    this.callback = callback;
    scheduleTimeout();
    startUpdate();
  }

  private void scheduleTimeout() {
    // The retry window is measured from runUpdate and is not renewed on each retry.
    retryDeadline = SystemClock.uptimeMillis() + RETRY_WINDOW;
    // The timeout runnable is never removed, but after finishing it is a no-op because of the
    // finished check.
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        finishWithError(CheckinFailure.PLAY_SERVICES_UPDATE_TIMEOUT);
      }
    }, UPDATE_TIMEOUT);
  }

  /** Schedules a retry until the deadline on retry window has been exceeded. */
  private void handleFailure(CheckinFailure reason) {
    if (finished) {
      return;
    }
    // Uptime clock, so time spent in deep sleep does not count toward the window.
    if (SystemClock.uptimeMillis() > retryDeadline) {
      finishWithError(reason);
      return;
    }
    Log.i(TAG, "Retrying Play Services update.");
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        startUpdate();
      }
    }, RETRY_DELAY);
  }

  /** Completes the task in case it has not yet terminated with error or timeout. */
  private void finishWithError(CheckinFailure reason) {
    if (finished) {
      return;
    }
    finished = true;
    callback.onFailure(reason);
  }
}
