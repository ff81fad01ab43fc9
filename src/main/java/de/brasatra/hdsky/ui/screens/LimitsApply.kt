/*
 * When invoked, reads the current download and upload limit strings from state and sends both
 * together as one Limits command.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.QbTorrentInfoCommand

private class LimitsApply(
    private val onInfoAction: (QbTorrentInfoCommand) -> Unit,
    private val downloadLimit: MutableState<String>,
    private val uploadLimit: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onInfoAction(
            QbTorrentInfoCommand.Limits(
                downloadKbps = downloadLimit.value.toNonNegativeLong(),
                uploadKbps = uploadLimit.value.toNonNegativeLong(),
            ),
        )
    }
}
