package net.jalnero.junos.pulse.android.util.retry

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

import net.jalnero.junos.pulse.android.util.Log

class RetryManager(minDelay: Long = 0) {
    private var mBackoffStrategy: BackoffStrategy =
        ExponentialBackoffStrategy(minDelay)

    private var mHandler: Handler? = null

    private var mRetryCount = 1

    interface BackoffStrategy {
        fun getNextTimeout(): Long
        fun reset()
    }

    fun reset() {
        mBackoffStrategy.reset()
        mRetryCount = 0
    }

    fun retry(task: Runnable) {
        val timeout = mBackoffStrategy.getNextTimeout()
        // The handler is created lazily on the first retry's thread. A thread without a Looper
        // gets a handler thread of its own to run the tasks.
        if (mHandler == null) {
            mHandler = Handler(Looper.myLooper() ?: HandlerThread("RetryManager").apply { start() }.looper)
        }

        Log.d("Retrying after $timeout ms....")
        // The task runs on the handler's thread after a delay taken from the strategy. Each call
        // advances the backoff.
        mHandler!!.postDelayed(task, timeout)
    }

    /**
     * Replacing the strategy drops the progress of the old one.
     */
    fun setBackoffStrategy(strategy: BackoffStrategy) {
        mBackoffStrategy = strategy
    }

    /**
     * An injected handler takes the place of the lazily created one.
     */
    fun setHandler(handler: Handler) {
        mHandler = handler
    }
}
