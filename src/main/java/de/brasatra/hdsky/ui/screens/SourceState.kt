/*
 * Creates a fresh observable text state that starts empty on each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SourceState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
