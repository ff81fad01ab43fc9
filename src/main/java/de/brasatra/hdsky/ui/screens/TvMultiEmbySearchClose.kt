/*
 * Each call sets the shared search flag to false, so calling it again changes nothing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class TvMultiEmbySearchClose(
    private val searchDelegate: MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        searchDelegate.value = false
    }
}
