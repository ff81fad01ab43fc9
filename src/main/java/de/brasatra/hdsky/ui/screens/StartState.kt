/*
 * Each call returns a new observable text state holding an empty string.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object StartState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
