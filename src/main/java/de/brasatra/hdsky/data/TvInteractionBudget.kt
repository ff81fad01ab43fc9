/*
 * Records focus and scroll activity from any owner object; each change stamps the uptime clock and
 * bumps revision so observers know to re-check idleness.
 */
package de.brasatra.hdsky.data

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow

object TvInteractionBudget {
    val revision = MutableStateFlow(0L)
    private val activeScrollers = mutableSetOf<Any>()
    private var lastMotionAt = 0L

    @Synchronized
    fun noteFocus() {
        lastMotionAt = SystemClock.uptimeMillis()
        revision.value += 1
    }

    @Synchronized
    fun setScrolling(owner: Any, scrolling: Boolean) {
        if (scrolling) activeScrollers += owner else activeScrollers -= owner
        lastMotionAt = SystemClock.uptimeMillis()
        revision.value += 1
    }

    /**
     * Idle needs no owner still scrolling and quietMs of uptime since the last note; with the
     * default, motion at 1000 is idle from 1400.
     */
    @Synchronized
    fun isIdle(quietMs: Long = 400): Boolean =
        activeScrollers.isEmpty() && SystemClock.uptimeMillis() - lastMotionAt >= quietMs
}
