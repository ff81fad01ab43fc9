/*
 * Text-field callback that stores each edited inactive seeding time string, unparsed, in shared
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class InactiveSeedingTimeChange(private val inactiveSeedingTime: MutableState<String>) : (String) -> Unit {
    override fun invoke(limit: String) {
        inactiveSeedingTime.value = limit
    }
}
