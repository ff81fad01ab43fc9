/*
 * Writes a toggle's checked value straight into the shared paused state it holds.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class PausedChangeHandler(
    private val paused: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        paused.value = checked
    }
}
