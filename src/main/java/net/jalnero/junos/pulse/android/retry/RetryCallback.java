/*
 * Retrofit callback that retries a call with exponential backoff until it succeeds or the retry
 * budget is spent, then hands the outcome to the subclass's onFinalResponse or onFinalFailure. A
 * response counts as success for codes 200 to 399. Failures are retried only when SessionHeaders
 * classes them as network errors, and each such failure posts a notification. Retries are
 * scheduled on a main-thread Handler and run on a clone of the call with this same callback, so
 * the counter carries across attempts.
 */
package net.jalnero.junos.pulse.android.retry;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.sql.VpnProfile;
import net.jalnero.junos.pulse.android.util.Log;
import net.jalnero.junos.pulse.android.util.NotificationUtil;

public abstract class RetryCallback<T> implements Callback<T> {
  private static final String logTag = "c";

  private int retryCount = 0;
  private int maxRetries = 5;
  private Handler handler;

  /**
   * The retryCount argument becomes the retry limit; the counter itself starts at 0.
   */
  public RetryCallback(Call<T> call, int retryCount, VpnProfile profile) {
    maxRetries = retryCount;
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onResponse(final Call<T> call, Response<T> response) {
    Log.d(logTag, "Stealth Mode Authentication: Success - Retry number: " + retryCount + " ");
    if (isSuccessfulResponse(response)) {
      onFinalResponse(call, response);
    } else if (retryCount++ < maxRetries) {
      // Exponential backoff: 2^retryCount seconds
      int delay = (int) Math.round(Math.pow(2.0, retryCount));
      // The counter is compared before it is incremented: with a limit of 5 the delays are 2, 4,
      // 8, 16 and 32 seconds, and the sixth unsuccessful response goes to onFinalResponse, after 6
      // calls in all.
      Log.d(logTag, "Retry w delay " + delay + " seconds");
      handler.postDelayed(new Runnable() {
        public void run() {
          Log.d(logTag, "Starting Retry Call -  (" + retryCount + " / " + maxRetries + ")");
          retry(call);
        }
      }, delay * 1000);
    } else {
      onFinalResponse(call, response);
    }
  }

  @Override
  public void onFailure(final Call<T> call, Throwable t) {
    Log.d(logTag, "Stealth Mode Authentication: Failed - Retry number: " + retryCount + " " + t.getMessage());
    // Failures that are not network errors end at once, with no retry.
    if (!SessionHeaders.isNetworkError(t)) {
      Log.d(logTag, "Stealth Mode Authentication: Issue is not a network issue.");
      Log.d("calll request :" + call.request().toString() + "is executed" + call.isExecuted() + call.request().toString());
      onFinalFailure(call, t);
      return;
    } else {
      NotificationUtil.showVpnErrorNotification(JunosApplication.getApplication(), NotificationUtil.getMessage(t));
    }
    // The counter is shared with onResponse, so failed responses and network failures draw on one
    // budget.
    if (retryCount++ < maxRetries) {
      int delay = (int) Math.round(Math.pow(2.0, retryCount));
      Log.d(logTag, "Retry w delay " + delay + " seconds");
      handler.postDelayed(new Runnable() {
        public void run() {
          Log.d(logTag, "Starting Retry Call -  (" + retryCount + " / " + maxRetries + ")");
          retry(call);
        }
      }, delay * 1000);
    } else {
      onFinalFailure(call, t);
    }
  }

  private void retry(Call<T> call) {
    // A Retrofit Call runs only once, so each retry enqueues a clone; passing this keeps the same
    // counter.
    call.clone().enqueue(this);
  }

  public boolean isSuccessfulResponse(Response t) {
    int code = t.code();
    Log.d(logTag, "Stealth Mode Authentication: Response code is: " + String.valueOf(code));
    // Redirect codes count as success: 302 ends the retries, while 404 or 500 is retried.
    return code >= 200 && code < 400;
  }

  public abstract void onFinalResponse(Call<T> call, Response<T> response);

  public abstract void onFinalFailure(Call<T> call, Throwable t);
}
