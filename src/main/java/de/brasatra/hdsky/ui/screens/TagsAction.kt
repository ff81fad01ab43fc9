/*
 * Sends a tags command carrying the full tags string from state, read at the moment of invocation.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class TagsAction(
    private val onInfoAction: (QbTorrentInfoCommand) -> Unit,
    private val tagsDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() =
        onInfoAction(QbTorrentInfoCommand.Tags(tagsDelegate.value))
}
