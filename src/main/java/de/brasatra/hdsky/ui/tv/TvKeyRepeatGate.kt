/*
 * Remembers the last accepted key code and its uptime timestamp.
 */
package de.brasatra.hdsky.ui.tv

import android.os.SystemClock
import android.view.KeyEvent

// Throttles auto-repeated presses of the same key to one per interval.
internal class TvKeyRepeatGate(
    private val intervalMs: Long = 120L,
) {
    private var lastKeyCode = -1
    private var lastHandledAt = 0L

    fun accept(event: KeyEvent): Boolean {
        val now = SystemClock.uptimeMillis()
        // First presses and other keys always pass. With 120 ms, a repeat 80 ms after the last
        // accepted event is dropped and one at 130 ms passes.
        if (
            event.repeatCount != 0 &&
            event.keyCode == lastKeyCode &&
            now - lastHandledAt < intervalMs
        ) {
            // State is left unchanged on rejection, so the interval counts from the last accepted
            // event.
            return false
        }
        lastKeyCode = event.keyCode
        lastHandledAt = now
        return true
    }
}
