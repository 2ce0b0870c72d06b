/*
 * Yields retry delays for RetryManager: 2000, 4000 and so on, doubling up to 64000 ms and then
 * holding, never below minDelay. reset starts the sequence over.
 */
package net.jalnero.junos.pulse.android.util.retry

import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.pow

class ExponentialBackoffStrategy(val minDelay: Long = 0) :
    RetryManager.BackoffStrategy {
    private var mCurrentPower = 1

    private val MILLISECONDS = 1000L
    private val MAX_POWER = 6

    override fun getNextTimeout(): Long {
        var nextTimeout = (2.0.pow(mCurrentPower.toDouble()) * MILLISECONDS).toLong()
        if (minDelay > nextTimeout) {
            nextTimeout = minDelay
            // When minDelay wins, the power moves past it so the next delay exceeds it. For 5000
            // ms: log2(5) ≈ 2.32, so the power is 3 and the next delay is 8000 ms.
            val power = log2(minDelay.toDouble() / MILLISECONDS)
            val powerCeil = ceil(power)
            // a whole power is bumped by one more step
            mCurrentPower = (if (powerCeil == power) powerCeil + 1.0 else powerCeil).toInt()
        } else if (mCurrentPower < MAX_POWER) {
            mCurrentPower++
        }

        return nextTimeout
    }

    override fun reset() {
        mCurrentPower = 1
    }
}
