/*
 * Supplies a new mutable page-name state that starts at "ROOM" on each call.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PageNameInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("ROOM")
}
