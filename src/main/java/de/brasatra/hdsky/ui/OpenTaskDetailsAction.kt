/*
 * A callback that passes the given hash straight to openTaskDetails on the view model.
 */
package de.brasatra.hdsky.ui

internal class OpenTaskDetailsAction(private val viewModel: DownloaderViewModel) : (String) -> Unit {
    override fun invoke(hash: String) {
        viewModel.openTaskDetails(hash)
    }
}
