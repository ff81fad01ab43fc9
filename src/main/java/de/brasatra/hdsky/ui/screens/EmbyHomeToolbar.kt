/*
 * Draws the TV top bar of the Emby home screen: a title button, a connection dot with the active
 * route's name, and a "更多" dropdown. Besides whether the dropdown is open, it keeps no data of its
 * own and hands every action to the caller's lambdas. Each menu item fires its lambda and then
 * closes the menu. The title, the dot colour and the route label are all worked out from the
 * passed EmbyUiState on each recomposition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import de.brasatra.hdsky.model.EmbySortMode
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.LocalTvPageBodyFocus
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable fun EmbyHomeToolbar(
    state: EmbyUiState, onRefresh: () -> Unit, onOpenSearch: () -> Unit, onOpenRoutes: () -> Unit,
    onOpenFilter: () -> Unit, onOpenCloudBackup: () -> Unit, onSetSortMode: (EmbySortMode) -> Unit, onEditLibraries: () -> Unit,
) {
    val bodyFocus = LocalTvPageBodyFocus.current
    var expanded by remember { mutableStateOf(false) }
    var showMore by remember { mutableStateOf(false) }
    // Connected needs a login, a null or blank error, and an active route whose health is not
    // OFFLINE. A route with no health entry gives null, which is not OFFLINE, so it still counts
    // as connected.
    val connected = state.loggedIn && state.error.isNullOrBlank() && state.routeHealth[state.activeRouteId]?.status != EmbyRouteTestStatus.OFFLINE
    Row(
        // D-pad down moves focus from the toolbar into the page body
        modifier = Modifier.fillMaxWidth().onPreviewKeyEvent {
            // The Down press is consumed only when a body focus target exists and requestFocus
            // does not throw. Otherwise the handler returns false, so Compose's default focus
            // search handles the key. Key-up events always pass through.
            if (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown) {
                bodyFocus?.run { runCatching { requestFocus() }.isSuccess } == true
            } else false
        }.padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        TvTextButton(onEditLibraries) {
            // Search mode takes priority over breadcrumbs. With breadcrumbs but a blank library
            // name, the title falls back to the 选择媒体库 prompt.
            Text(
                when { state.searchMode -> "全局搜索结果"; state.breadcrumbs.isNotEmpty() -> "影视库 · ${state.selectedLibraryName.ifBlank { "选择媒体库" }}"; else -> "影视库" },
                color = HDSkyText, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.widthIn(max = 200.dp),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Green or red status dot. Its semantics text gives screen readers the same connected
            // state that the colour shows.
            Box(Modifier.padding(horizontal = 6.dp).size(7.dp).background(Color(if (connected) 0xFF57D9A3 else 0xFFFF6767), CircleShape).semantics { contentDescription = if (connected) "已连接" else "未连接或连接异常" })
            // Shows the name of the route whose id matches activeRouteId, or the 线路 label when no
            // route matches.
            TvTextButton(onOpenRoutes, Modifier.size(58.dp, 36.dp)) { Text(state.routes.firstOrNull { it.id == state.activeRouteId }?.name ?: "线路", color = HDSkyText, fontSize = 12.sp) }
        }
        Box(contentAlignment = Alignment.TopStart) {
            TvTextButton({ showMore = true }) { Text("更多 ▾") }
            DropdownMenu(expanded = showMore, onDismissRequest = { showMore = false }) {
                TvDropdownMenuItem({ Text("搜索") }, { onOpenSearch(); showMore = false })
                TvDropdownMenuItem({ Text("筛选") }, { onOpenFilter(); showMore = false })
                // One entry per sort mode, in enum declaration order.
                EmbySortMode.entries.forEach { mode ->
                    TvDropdownMenuItem({ Text(mode.label) }, { onSetSortMode(mode); showMore = false })
                }
                TvDropdownMenuItem({ Text("网盘备份") }, { onOpenCloudBackup(); showMore = false })
                // Disabled while state.loading is true, so refresh cannot be picked again during a
                // load.
                TvDropdownMenuItem({ Text("刷新") }, { onRefresh(); showMore = false }, enabled = !state.loading)
                TvDropdownMenuItem({ Text("编辑影视库") }, { onEditLibraries(); showMore = false })
            }
        }
    }
}
