/*
 * Creates a new observable text state, initially empty, each time it runs.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EndState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
