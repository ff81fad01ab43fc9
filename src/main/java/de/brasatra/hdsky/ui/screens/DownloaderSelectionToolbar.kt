package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloaderTaskEditKind
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyDanger
import de.brasatra.hdsky.ui.HDSkyIcon
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.HDSkyWarning
import de.brasatra.hdsky.ui.tv.TvDropdownMenuItem
import de.brasatra.hdsky.ui.tv.TvIconButton

/**
 * Stateless batch toolbar: the caller owns the selection count, the speeds and whether the menu is
 * open, and every tap is reported back through a callback, so opening or closing the menu only
 * takes effect once the caller feeds a new menuExpanded value back in.
 */
@Composable
internal fun SelectionToolbar(
    selectedCount: Int,
    uploadSpeed: Long,
    downloadSpeed: Long,
    menuExpanded: Boolean,
    onClose: () -> Unit,
    onMenuChange: (Boolean) -> Unit,
    onStart: () -> Unit,
    onPause: () -> Unit,
    onReannounce: () -> Unit,
    onRecheck: () -> Unit,
    onEdit: (DownloaderTaskEditKind) -> Unit,
    onDelete: () -> Unit,
) {
    // The Row fills the width, so the weighted Spacer further down can take all leftover room.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TvIconButton(onClick = onClose) { Icon(Icons.Filled.Close, "关闭", tint = HDSkyIcon) }
        // The count is printed exactly as passed in; a zero count still shows here while the menu
        // button below is disabled.
        Text(
            text = "已选 $selectedCount",
            color = HDSkyText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(12.dp))
        // The upload speed is drawn in cyan and the download speed in the danger colour, each
        // preceded by its arrow icon.
        DetailSpeedLine(Icons.Filled.ArrowUpward, uploadSpeed, HDSkyCyan)
        Spacer(Modifier.width(9.dp))
        DetailSpeedLine(Icons.Filled.ArrowDownward, downloadSpeed, HDSkyDanger)
        // Weight 1f absorbs the remaining width, pinning the menu button to the right edge.
        Spacer(Modifier.weight(1f))
        // Wrapping the button and the DropdownMenu in one Box anchors the popup to the button.
        Box(contentAlignment = Alignment.TopStart) {
            // With no selection the button is disabled, so it cannot request the menu; a true
            // menuExpanded from the caller would still show it.
            TvIconButton(onClick = { onMenuChange(true) }, enabled = selectedCount > 0) {
                Icon(Icons.Filled.MoreVert, "更多操作", tint = HDSkyIcon)
            }
            DropdownMenu(expanded = menuExpanded, onDismissRequest = { onMenuChange(false) }) {
                // Each run-style entry first asks the caller to close the menu and then fires its
                // action.
                BatchActionMenuItem("开始/继续", { onMenuChange(false); onStart() }, {
                    Icon(Icons.Filled.PlayArrow, null, tint = HDSkyCyan, modifier = Modifier.size(18.dp))
                })
                BatchActionMenuItem("暂停", { onMenuChange(false); onPause() }, {
                    Icon(Icons.Filled.Pause, null, tint = HDSkyWarning, modifier = Modifier.size(18.dp))
                })
                BatchActionMenuItem("重新汇报", { onMenuChange(false); onReannounce() })
                BatchActionMenuItem("重新校验", { onMenuChange(false); onRecheck() })
                // The four edit entries only call onEdit with their kind and do not call
                // onMenuChange(false), so menuExpanded stays true unless the caller changes it.
                BatchActionMenuItem("更改路径", { onEdit(DownloaderTaskEditKind.PATH) })
                BatchActionMenuItem("更改分类", { onEdit(DownloaderTaskEditKind.CATEGORY) })
                BatchActionMenuItem("编辑标签", { onEdit(DownloaderTaskEditKind.TAGS) })
                BatchActionMenuItem("种子限速", { onEdit(DownloaderTaskEditKind.LIMIT) })
                Divider()
                // Passed positionally as leadingIcon and destructive = true; onDelete is handed
                // over directly, so this entry does not request closing either.
                BatchActionMenuItem("删除选中", onDelete, {
                    Icon(Icons.Filled.Delete, null, tint = HDSkyDanger, modifier = Modifier.size(18.dp))
                }, true)
            }
        }
    }
}

/**
 * One entry of the batch menu, with an optional leading icon; a destructive entry is drawn in the
 * danger colour.
 */
@Composable
private fun BatchActionMenuItem(
    text: String,
    onClick: () -> Unit,
    leadingIcon: (@Composable () -> Unit)? = null,
    destructive: Boolean = false,
) {
    // Color.Unspecified lets non-destructive text take the menu item's default colour instead of
    // forcing one.
    TvDropdownMenuItem(
        text = { Text(text, color = if (destructive) HDSkyDanger else Color.Unspecified) },
        onClick = onClick,
        leadingIcon = leadingIcon,
    )
}
