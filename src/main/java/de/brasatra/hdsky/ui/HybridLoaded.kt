/*
 * Tells the view model's library order sync that the libraries have finished loading.
 */
package de.brasatra.hdsky.ui

internal class HybridLoaded(
    private val viewModel: EmbyViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.libraryOrderSync.loaded()
    }
}
