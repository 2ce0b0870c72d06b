package net.jalnero.junos.pulse.android.util.retry

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExponentialBackoffStrategyTest {
    private fun delays(strategy: ExponentialBackoffStrategy, n: Int) = List(n) { strategy.getNextTimeout() }

    @Test
    fun delaysDoubleFromTwoSecondsUpToTheCap() {
        val s = ExponentialBackoffStrategy()
        assertEquals(listOf(2000L, 4000L, 8000L, 16000L, 32000L, 64000L, 64000L), delays(s, 7))
        s.reset()
        assertEquals(2000L, s.getNextTimeout())
    }

    @Test
    fun minimumDelayIsUsedFirstAndTheNextStepFollowsIt() {
        // between two powers: the next delay is the power above the minimum
        assertEquals(listOf(5000L, 8000L, 16000L), delays(ExponentialBackoffStrategy(5000), 3))
        // a whole power: the next delay is one step higher, not the same again
        assertEquals(listOf(4000L, 8000L), delays(ExponentialBackoffStrategy(4000), 2))
    }

    @Test
    fun retryAskedFromAWorkerThreadRunsTheTask() {
        val retries = RetryManager()
        retries.setBackoffStrategy(object : RetryManager.BackoffStrategy {
            override fun getNextTimeout() = 0L
            override fun reset() {}
        })
        val ran = CountDownLatch(1)
        Thread { retries.retry(Runnable { ran.countDown() }) }.apply { start() }.join()
        assertTrue(ran.await(5, TimeUnit.SECONDS))
    }
}
