/*
 * Forwards a no-argument callback to the view model's libraryOrderSync.loaded().
 */
package de.brasatra.hdsky.ui

class LibraryOrderLoadedCallback(
    private val viewModel: EmbyViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.libraryOrderSync.loaded()
    }
}
