/*
 * Supplier that creates a new Compose MutableState holding false each time it is invoked.
 */
package de.brasatra.hdsky.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object GameFocusedInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
