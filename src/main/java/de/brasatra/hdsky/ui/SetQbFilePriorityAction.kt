/*
 * A callback that passes a list of file ids and one priority value to setQbFilePriority unchanged.
 */
package de.brasatra.hdsky.ui

internal class SetQbFilePriorityAction(private val viewModel: DownloaderViewModel) : (List<Int>, Int) -> Unit {
    override fun invoke(fileIds: List<Int>, priority: Int) {
        viewModel.setQbFilePriority(fileIds, priority)
    }
}
