/*
 * Text-field callback that stores each edited seeding time string, unparsed, in shared Compose
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class SeedingTimeChange(private val seedingTime: MutableState<String>) : (String) -> Unit {
    override fun invoke(limit: String) {
        seedingTime.value = limit
    }
}
