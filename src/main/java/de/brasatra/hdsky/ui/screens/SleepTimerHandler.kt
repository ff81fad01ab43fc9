/*
 * Records the chosen sleep minutes, sets a wall-clock deadline from them, and closes the menu; for
 * example, 30 minutes gives the current time plus 1,800,000 ms.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class SleepTimerHandler(
    private val sleepTimerMinutes: MutableState<Int>,
    private val sleepDeadlineMs: MutableState<Long?>,
    private val menu: MutableState<PlayerMenu?>,
) : (Int) -> Unit {
    override fun invoke(minutes: Int) {
        sleepTimerMinutes.value = minutes
        // A non-positive value switches the timer off.
        sleepDeadlineMs.value =
            minutes.takeIf { it > 0 }?.let { System.currentTimeMillis() + it * 60_000L }
        menu.value = null
    }
}
