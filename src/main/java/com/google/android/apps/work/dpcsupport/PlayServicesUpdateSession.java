/*
 * Runs one update attempt for the com.google.android.gms package and reports a single outcome to a
 * CheckinCallback. start registers a PackageInstaller session callback and adopts any existing
 * installer sessions for that package. Only when there are none does it bind the update service in
 * com.android.vending to request an update. Installer callbacks on the main looper fill
 * sessionIds, while service work, timeouts and session completion run on backgroundHandler. The
 * finished flag lets finishWithError and onUpdateSucceeded fire at most once and unregister the
 * session callback, so late timers and callbacks are ignored.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageInstaller.SessionCallback;
import android.content.pm.PackageInstaller.SessionInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.android.apps.work.dpcsupport.CheckinCallback.CheckinFailure;

import store.vending.api.update.service.PackageUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Handles the communication with the PlayServices package update service. */
class PlayServicesUpdateSession {
  private static final String TAG = "dpcsupport";

  /**
   * Time allowed after the update request for an installer session for the package to appear: 30
   * seconds, or 30000 ms.
   */
  static final long SESSION_TIMEOUT =
      TimeUnit.MILLISECONDS.convert(30, TimeUnit.SECONDS);

  /**
   * Time allowed for the service binding to connect: 10000 ms.
   */
  private static final long CONNECT_TIMEOUT =
      TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

  private final Context context;
  private final Handler backgroundHandler;
  private final PackageInstaller packageInstaller;

  /**
   * IDs of installer sessions for the package. Entries are added from main-looper callbacks and
   * read and removed on backgroundHandler.
   */
  private final List<Integer> sessionIds = new ArrayList<>();
  private final SessionCallback sessionCallback = new UpdateSessionCallback();
  private CheckinCallback callback;

  private boolean connected = false;
  private boolean finished = false;

  PlayServicesUpdateSession(Context context, Handler backgroundHandler) {
    this.context = context;
    this.backgroundHandler = backgroundHandler;
    this.packageInstaller = context.getPackageManager().getPackageInstaller();
  }

  /** Starts the update process and supervises its completion. */
  void start(CheckinCallback callback) {
    this.callback = callback;

    // The callback is registered before existing sessions are scanned, so a session created in
    // between is still reported through onCreated.
    packageInstaller.registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));

    // Play Services sessions that already exist are tracked as well.
    for (PackageInstaller.SessionInfo session : packageInstaller.getAllSessions()) {
      if ("com.google.android.gms".equals(session.getAppPackageName())) {
        sessionIds.add(session.getSessionId());
      }
    }
    // An existing session is followed to completion instead of requesting a new update; no timeout
    // is scheduled on this path.
    if (!sessionIds.isEmpty()) {
      return;
    }

    Intent serviceIntent = new Intent("com.google.android.finsky.BIND_PACKAGE_UPDATE_SERVICE");
    serviceIntent.setPackage("com.android.vending");
    // A failed bind ends with an error at once; the connect timeout scheduled afterwards then
    // finds finished set and does nothing.
    if (!context.bindService(serviceIntent, new UpdateServiceConnection(), Context.BIND_AUTO_CREATE)) {
      Log.e(TAG, "Unable to connect to service");
      finishWithError(CheckinFailure.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
    }
    scheduleConnectTimeout();
  }

  private void onServiceBound(ServiceConnection connection, IBinder service) {
    PackageUpdateService updateService = PackageUpdateService.Stub.asInterface(service);
    // Setting connected before the request keeps the connect timeout from firing even if the
    // request itself fails.
    connected = true;
    try {
      Bundle data = new Bundle();
      data.putBoolean("unauthenticated", true);
      Bundle result = updateService.requestUpdate("com.google.android.gms", data);
      // The binding is needed only for the single requestUpdate call and is released as soon as it
      // returns.
      context.unbindService(connection);

      // A missing success key counts as failure.
      if (!result.getBoolean("success", false)) {
        Log.e(TAG, "Play services update failed to start.");
        finishWithError(CheckinFailure.PLAY_SERVICES_UPDATE_FAILED_TO_START);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failure in package update service.", e);
      finishWithError(CheckinFailure.PLAY_SERVICES_UPDATE_REMOTE_FAILURE);
    }
    // This check is scheduled on every path. After an error it does nothing, because finished is
    // already set. After a successful request it fails the attempt if no session for the package
    // has been seen within SESSION_TIMEOUT.
    scheduleSessionNotFoundCheck();
  }

  private void scheduleSessionNotFoundCheck() {
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (sessionIds.isEmpty()) {
          finishWithError(CheckinFailure.PLAY_SERVICES_SESSION_NOT_FOUND);
        }
      }
    }, SESSION_TIMEOUT);
  }

  private void scheduleConnectTimeout() {
    backgroundHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!connected) {
          Log.e(TAG, "Timed out while connecting to service.");
          finishWithError(CheckinFailure.PLAY_SERVICES_UPDATE_CONNECTION_FAILED);
        }
      }
    }, CONNECT_TIMEOUT);
  }

  private void finishWithError(CheckinFailure reason) {
    // The guard keeps the callback to a single terminal call, whichever timer or installer
    // callback arrives first.
    if (finished) {
      return;
    }
    finished = true;
    packageInstaller.unregisterSessionCallback(sessionCallback);
    callback.onFailure(reason);
  }

  private void onUpdateSucceeded() {
    if (finished) {
      return;
    }
    Log.i(TAG, "Play services successfully updated.");
    finished = true;
    packageInstaller.unregisterSessionCallback(sessionCallback);
    callback.onSuccess();
  }

  private class UpdateSessionCallback extends PackageInstaller.SessionCallback {
    @Override
    public void onActiveChanged(int sessionId, boolean active) {}

    @Override
    public void onBadgingChanged(int sessionId) {}

    @Override
    public void onCreated(int sessionId) {
      // getSessionInfo can return null for a session that is already gone; such IDs are skipped.
      SessionInfo session = packageInstaller.getSessionInfo(sessionId);
      if (session == null) {
        return;
      }
      if ("com.google.android.gms".equals(session.getAppPackageName())) {
        sessionIds.add(sessionId);
      }
    }

    @Override
    public void onFinished(final int sessionId, final boolean success) {
      // The work moves onto backgroundHandler so sessionIds and finished are handled on the same
      // thread as the timers. Sessions for other packages are ignored, and the first tracked
      // session to finish decides the outcome.
      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          if (!sessionIds.contains(sessionId)) {
            return;
          }
          sessionIds.remove(Integer.valueOf(sessionId));
          if (success) {
            onUpdateSucceeded();
          } else {
            finishWithError(CheckinFailure.PLAY_SERVICES_PACKAGE_UPDATE_FAILED);
          }
        }
      });
    }

    @Override
    public void onProgressChanged(int sessionId, float progress) {
      // Progress from untracked sessions is not forwarded; progress from tracked sessions reaches
      // the callback unscaled.
      if (!sessionIds.contains(sessionId)) {
        return;
      }
      Log.i(TAG,
          new StringBuilder(46).append("Play services update progress: ").append(progress).toString());
      callback.onProgress(progress);
    }
  }

  private class UpdateServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, final IBinder service) {
      // The connection instance is captured so onServiceBound can unbind it.
      final UpdateServiceConnection connection = this;
      backgroundHandler.post(new Runnable() {
        @Override
        public void run() {
          onServiceBound(connection, service);
        }
      });
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // This is only logged. A disconnect does not end the attempt, which then depends on the
      // session callbacks and the session-not-found check.
      Log.e(TAG, "Service has been disconnected");
    }
  }
}
