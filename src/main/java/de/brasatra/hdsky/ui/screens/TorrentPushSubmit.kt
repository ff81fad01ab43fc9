/*
 * Checks the push form's speed limits and, when both parse, builds push options from the form
 * states and sends them with the chosen server. Errors go to validationError, and a successful
 * push clears it.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.TorrentPushOptions

@Suppress("FunctionName0")
internal class TorrentPushSubmit(
    private val selectedServer: DownloaderServer?,
    private val onPush: (DownloaderServer, TorrentPushOptions) -> Unit,
    private val downloadLimit: MutableState<String>,
    private val uploadLimit: MutableState<String>,
    private val validationError: MutableState<String>,
    private val savePath: MutableState<String>,
    private val category: MutableState<String>,
    private val tags: MutableState<String>,
    private val paused: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // toLongOrNull gives null for blank, decimal or non-numeric text, so "" or "1.5" both give
        // null.
        val downloadLimitKbps = downloadLimit.value.toLongOrNull()
        val uploadLimitKbps = uploadLimit.value.toLongOrNull()
        if (downloadLimitKbps == null || uploadLimitKbps == null) {
            // Both limits must parse, so the error is set here and nothing is pushed.
            validationError.value = "限速请输入数字，0 表示不限速"
            return
        }
        // With no server selected nothing happens, and any earlier error text stays.
        selectedServer?.let { server ->
            validationError.value = ""
            onPush(
                server,
                TorrentPushOptions(
                    savePath = savePath.value,
                    category = category.value,
                    tags = tags.value,
                    downloadLimitKbps = downloadLimitKbps,
                    uploadLimitKbps = uploadLimitKbps,
                    paused = paused.value,
                ),
            )
        }
    }
}
