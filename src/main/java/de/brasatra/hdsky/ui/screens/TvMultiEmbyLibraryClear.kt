/*
 * Each call writes null into the shared shelf holder, and calling it with no shelf open changes
 * nothing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.data.TvExternalShelf

// Closes the open library shelf.
internal class TvMultiEmbyLibraryClear(
    private val libraryDelegate: MutableState<TvExternalShelf?>,
) : () -> Unit {
    override operator fun invoke() {
        libraryDelegate.value = null
    }
}
