/*
 * Factory object that creates a fresh string state, starting empty, on each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
