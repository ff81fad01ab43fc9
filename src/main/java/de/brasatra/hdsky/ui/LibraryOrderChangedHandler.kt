/*
 * Hands a changed list of library settings to the view model's library order sync.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyLibrarySetting

private class LibraryOrderChangedHandler(
    private val viewModel: EmbyViewModel,
) : (List<EmbyLibrarySetting>) -> Unit {
    override fun invoke(settings: List<EmbyLibrarySetting>) {
        viewModel.libraryOrderSync.changed(settings)
    }
}
