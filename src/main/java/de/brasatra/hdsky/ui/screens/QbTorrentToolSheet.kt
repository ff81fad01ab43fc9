/*
 * Shows a modal bottom sheet with the native qBittorrent details of one torrent: a tab strip, an
 * optional error line, and a body chosen from the loading, loaded or empty state. The sheet keeps
 * no state of its own. Everything it draws comes from DownloaderTaskDetailsState, and every user
 * action goes back up through the callback parameters, most of them passed unchanged to
 * QbTorrentTabContent. QbTorrentDetailTabs reports taps through onSelect, so the highlighted tab
 * changes only after the caller updates state.selectedTab.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.data.QbTorrentOption
import de.brasatra.hdsky.model.DownloaderTaskAction
import de.brasatra.hdsky.model.DownloaderTaskDetailsState
import de.brasatra.hdsky.model.QbTorrentDetailTab
import de.brasatra.hdsky.model.QbTorrentInfoCommand
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * The sheet redraws purely from the state it is given, so after onRefresh or any action callback
 * the caller must publish new state for the sheet to change.
 */
@Composable
fun QbTorrentToolSheet(
    state: DownloaderTaskDetailsState,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onSelectTab: (QbTorrentDetailTab) -> Unit,
    onSetOption: (QbTorrentOption, Boolean) -> Unit,
    onInfoAction: (QbTorrentInfoCommand) -> Unit,
    onSetFilePriority: (List<Int>, Int) -> Unit,
    onAddTracker: (String) -> Unit,
    onEditTracker: (String, String) -> Unit,
    onRemoveTracker: (String) -> Unit,
    onTaskAction: (DownloaderTaskAction) -> Unit
) {
    // skipPartiallyExpanded = false lets the sheet rest half open before full expansion, and the
    // empty dragHandle lambda draws no handle.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false),
        containerColor = HDSkyBackground,
        contentColor = HDSkyText,
        dragHandle = {}
    ) {
        // The sheet content is capped at 93% of the height it is offered, for example 930 px of
        // 1000.
        Column(modifier = Modifier.fillMaxHeight(0.93f).fillMaxWidth()) {
            QbTorrentDetailTabs(state.selectedTab, onSelectTab)
            Divider(color = HDSkyLine)
            // The error line appears only when error is non-null and not blank. It also shows
            // above loaded details, so a failed reload reports its error without hiding the last
            // details.
            state.error?.takeIf { it.isNotBlank() }?.let {
                Text(
                    it,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    color = HDSkyDanger,
                    fontSize = 12.sp
                )
            }
            // weight(1f) gives the body all the height that is left after the tabs, the divider
            // and any error line.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                when {
                    // This branch must be checked first. The spinner appears only while nothing
                    // has loaded yet. Once details exist, a reload falls through to the next
                    // branch, which keeps the details visible and passes the loading flag along.
                    state.loading && state.details == null -> {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CircularProgressIndicator(color = HDSkyCyan)
                            Spacer(Modifier.padding(4.dp))
                            Text("正在读取 qBittorrent 原生详情…", color = HDSkyMuted, fontSize = 13.sp)
                        }
                    }
                    // Every callback except onDismiss and onSelectTab is forwarded here, together
                    // with the selected tab, so each tab's actions are handled by
                    // QbTorrentTabContent.
                    state.details != null -> {
                        QbTorrentTabContent(
                            details = state.details,
                            tab = state.selectedTab,
                            loading = state.loading,
                            onRefresh = onRefresh,
                            onSetOption = onSetOption,
                            onInfoAction = onInfoAction,
                            onSetFilePriority = onSetFilePriority,
                            onAddTracker = onAddTracker,
                            onEditTracker = onEditTracker,
                            onRemoveTracker = onRemoveTracker,
                            onTaskAction = onTaskAction
                        )
                    }
                    else -> {
                        // Reached when loading is false and no details exist. It shows the error
                        // text, or a fallback message when error is null, and a refresh button
                        // that calls onRefresh to retry.
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(state.error ?: "种子详情为空", color = HDSkyMuted)
                            TvIconButton(onClick = onRefresh) { Icon(Icons.Default.Refresh, null) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun QbTorrentDetailTabs(
    selected: QbTorrentDetailTab,
    onSelect: (QbTorrentDetailTab) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(HDSkyPanelSoft),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // One column is drawn per enum entry in declaration order. Each column has weight(1f), so
        // every tab gets an equal share of the row width.
        QbTorrentDetailTab.entries.forEach { tabItem ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .tvClickable { onSelect(tabItem) }
                    .padding(top = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    tabItem.label,
                    color = if (selected == tabItem) HDSkyCyan else HDSkyText,
                    fontSize = 15.sp
                )
                // A padding of 4 dp on every side of an empty Spacer gives an 8 dp gap.
                Spacer(Modifier.padding(4.dp))
                // fillMaxWidth(0.42f) fixes the width before size is applied, and size keeps
                // within the incoming constraints, so only the 3 dp height takes effect. In a 200
                // dp column the bar is 84 dp wide. Unselected tabs still draw a transparent bar,
                // so all tabs keep the same height.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.42f)
                        .size(width = 1.dp, height = 3.dp)
                        .clip(RoundedCornerShape(50))
                        .background(if (selected == tabItem) HDSkyCyan else Color.Transparent)
                )
            }
        }
    }
}
