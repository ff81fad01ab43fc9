/*
 * Text-field callback that stores each edited ratio limit string, unparsed, in shared Compose
 * state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class RatioLimitChange(private val ratioLimit: MutableState<String>) : (String) -> Unit {
    override fun invoke(limit: String) {
        ratioLimit.value = limit
    }
}
