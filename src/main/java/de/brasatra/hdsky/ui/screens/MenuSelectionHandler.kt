/*
 * Exposes the shared player menu state as a plain setter function; null clears it, as the
 * selection handlers do.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class MenuSelectionHandler(
    private val menu: MutableState<PlayerMenu?>,
) : (PlayerMenu?) -> Unit {
    override fun invoke(value: PlayerMenu?) {
        menu.value = value
    }
}
