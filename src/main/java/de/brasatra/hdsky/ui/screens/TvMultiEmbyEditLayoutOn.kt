/*
 * Zero-argument callback: each call sets the shared edit-layout flag to true, so repeated calls
 * change nothing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

// Turns on layout edit mode.
internal class TvMultiEmbyEditLayoutOn(
    private val editLayoutDelegate: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        editLayoutDelegate.value = true
    }
}
