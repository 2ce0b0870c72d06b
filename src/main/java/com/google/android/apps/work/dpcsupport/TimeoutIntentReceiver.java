/*
 * Waits for a broadcast matching a filter or for a timeout, whichever comes first, and runs one of
 * the subclass hooks at most once. start registers the receiver and posts a delayed timeout on the
 * handler. A matching broadcast is reposted to that same handler, so both hooks run on the
 * handler's thread. complete checks and sets the finished flag and unregisters the receiver, so
 * whichever event comes later is ignored.
 */
package com.google.android.apps.work.dpcsupport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

/**
 * Class which listens for an Intent with a timeout, and allows callers to perform an
 * action when either the intent is received or the timeout is reached.
 */
abstract class TimeoutIntentReceiver {
    private final Context context;
    private final Handler handler;
    private final IntentFilter filter;
    private final long timeoutMillis;
    private BroadcastReceiver receiver;
    private boolean finished;

    TimeoutIntentReceiver(Context context, final Handler handler, IntentFilter filter,
            long timeoutMillis) {
        this.context = context;
        this.handler = handler;
        this.filter = filter;
        this.timeoutMillis = timeoutMillis;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                // Only broadcasts whose action the filter lists are forwarded, and the completion
                // itself is handed off to the handler.
                if (TimeoutIntentReceiver.this.filter.hasAction(intent.getAction())) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            complete(/*timedOut=*/false, intent);
                        }
                    });
                }
            }
        };
        this.finished = false;
    }

    private void unregister() {
        if (this.receiver != null) {
            // Clearing the field turns a second call into a no-op instead of unregistering twice.
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

    void start() {
        this.context.registerReceiver(this.receiver, this.filter);

        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                complete(/*timedOut=*/true, /*intent=*/null);
            }
        }, this.timeoutMillis);
    }

    private synchronized void complete(boolean timedOut, Intent intent) {
        // The timeout runnable is not removed after a broadcast, so this flag is what turns its
        // later run into a no-op.
        if (this.finished) {
            return;
        }
        this.finished = true;
        unregister();
        if (timedOut) {
            onTimeout();
        } else {
            onReceive(intent);
        }
    }

    abstract void onTimeout();
    abstract void onReceive(Intent intent);
}
