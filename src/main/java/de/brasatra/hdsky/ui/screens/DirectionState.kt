/*
 * Creates a new observable text state starting at "all" on every call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DirectionState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("all")
}
