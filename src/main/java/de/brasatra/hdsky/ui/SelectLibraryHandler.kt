/*
 * Forwards a library selection to the view model as a plain callback.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrary

private class SelectLibraryHandler(
    private val viewModel: EmbyViewModel,
) : (EmbyLibrary) -> Unit {
    override fun invoke(library: EmbyLibrary) {
        viewModel.selectLibrary(library)
    }
}
