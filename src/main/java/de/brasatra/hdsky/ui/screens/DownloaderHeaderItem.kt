/*
 * Builds the header row of the downloader list as a lazy-list item, with a title block followed by
 * four icon buttons that pass clicks straight to the caller's callbacks. The class holds only
 * those callbacks and a DownloaderUiState snapshot, and it never changes either of them. invoke
 * reads two flags from the state: refreshing decides whether the refresh button is enabled and
 * whether it shows a spinner, and showAnalytics picks the statistics icon's label and tint. New
 * state reaches the screen only through a new instance.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton

class DownloaderHeaderItem(
    private val onRefresh: () -> Unit,
    private val state: DownloaderUiState,
    private val onToggleAnalytics: () -> Unit,
    private val onOpenCloudDownloaderManager: () -> Unit,
    private val onOpenAddServer: () -> Unit
) {
    /**
     * Defined as an operator extension on LazyItemScope, so a caller can write this(...) inside a
     * lazy list's item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight of 1f gives the text column all the width the buttons do not use, which
            // pushes the buttons to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "远程下载器",
                    color = HDSkyText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                // The subtitle is fixed text; nothing in this code reads a refresh interval.
                Text(
                    text = "连接 qBittorrent 或 Transmission · 每 3 秒自动刷新",
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
            }
            // The button is disabled while state.refreshing is true, so it cannot be pressed again
            // until the state reports the refresh has finished.
            TvIconButton(
                onClick = onRefresh,
                enabled = !state.refreshing
            ) {
                // While refreshing, a 20dp cyan spinner takes the place of the refresh icon inside
                // the same button.
                if (state.refreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = HDSkyCyan,
                        strokeWidth = 2.dp
                    )
                } else {
                    Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = HDSkyText)
                }
            }
            TvIconButton(
                onClick = onToggleAnalytics
            ) {
                // Both the label and the tint follow showAnalytics. When it is true, the
                // description offers to hide the statistics and the icon turns cyan to show the
                // toggle is on; when false, it offers to show them in the normal text colour.
                val label = if (state.showAnalytics) "隐藏统计" else "显示统计"
                val tint = if (state.showAnalytics) {
                    HDSkyCyan
                } else {
                    HDSkyText
                }
                Icon(Icons.Filled.PieChart, contentDescription = label, tint = tint)
            }
            TvIconButton(
                onClick = onOpenCloudDownloaderManager
            ) {
                Icon(Icons.Filled.Download, contentDescription = "云下载器管理", tint = HDSkyText)
            }
            TvIconButton(
                onClick = onOpenAddServer
            ) {
                Icon(Icons.Filled.Add, contentDescription = "添加下载器", tint = HDSkyText)
            }
        }
    }
}
