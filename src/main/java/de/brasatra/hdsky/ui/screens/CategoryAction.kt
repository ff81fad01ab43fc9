/*
 * Wraps sending a category command as a no-argument callback that reads the shared category state
 * only when it is invoked.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class CategoryAction(
    private val onInfoAction: (QbTorrentInfoCommand) -> Unit,
    private val categoryDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() =
        onInfoAction(QbTorrentInfoCommand.Category(categoryDelegate.value))
}
