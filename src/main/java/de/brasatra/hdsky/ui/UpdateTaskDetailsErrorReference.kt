/*
 * Adapts the view model's error updater to a function taking one string.
 */
package de.brasatra.hdsky.ui

private class UpdateTaskDetailsErrorReference(private val viewModel: DownloaderViewModel) : (String) -> Unit {
    override fun invoke(error: String) {
        viewModel.updateTaskDetailsError(error)
    }
}
