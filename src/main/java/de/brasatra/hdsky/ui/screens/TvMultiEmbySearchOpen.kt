/*
 * Each call writes true into the shared search holder, whatever its current value.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

// Opens the search overlay.
internal class TvMultiEmbySearchOpen(
    private val searchDelegate: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        searchDelegate.value = true
    }
}
