/*
 * Shows a dialog in which each Emby library can be shown or hidden and moved up or down, with
 * reset and done buttons. The dialog keeps no state of its own. It draws the settings list as
 * given and reports each action through callbacks keyed by library id, so the caller must apply
 * the change and pass in a new list before the rows, count and arrow states update.
 * EmbyLibrarySettingsDialog lays out the panel and list, and LibrarySettingRow draws one library
 * with its switch and arrows.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.EmbyLibrarySetting
import de.brasatra.hdsky.ui.HDSkyBackground
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * The order of settings is the display order, and the caller must reorder the list on onMoveUp and
 * onMoveDown. Dismissing the dialog and pressing the done button both call onDismiss.
 */
@Composable
fun EmbyLibrarySettingsDialog(
    settings: List<EmbyLibrarySetting>,
    onVisibilityChange: (String, Boolean) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    TvDialog(
        onDismiss = onDismiss,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
        // The whole panel scrolls and is capped at 680dp, so the metadata settings, the list and
        // the buttons stay reachable when they don't fit on screen.
        Column(
            modifier = Modifier
                .padding(18.dp)
                .heightIn(max = 680.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("媒体库显示设置", color = HDSkyText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text(
                "打开或隐藏媒体库，并用上下箭头调整横向媒体库的显示顺序。",
                color = HDSkyMuted,
                fontSize = 12.sp,
            )
            // EmbyMetadataSettings is composed before the empty check, so it appears even when
            // there are no libraries.
            EmbyMetadataSettings()
            if (settings.isNotEmpty()) {
                // Counts visible entries against the total, so five libraries with two hidden show
                // 3 of 5.
                Text(
                    "已显示 ${settings.count { it.visible }} / ${settings.size} 个",
                    color = HDSkyCyan,
                    fontSize = 12.sp,
                )
                // A LazyColumn inside a verticalScroll parent needs a bounded height or Compose
                // throws, and the 420dp maximum provides that bound.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying items by library id lets rows keep their identity when the caller
                    // reorders the list. Ids must be unique, because duplicate keys make
                    // LazyColumn fail. The index sets both the shown position and the first/last
                    // flags, so a single item is both first and last and both of its arrows are
                    // disabled.
                    itemsIndexed(settings, key = { _, setting -> setting.library.id }) { index, setting ->
                        LibrarySettingRow(
                            setting = setting,
                            position = index,
                            isFirst = index == 0,
                            isLast = index == settings.lastIndex,
                            onVisibilityChange = onVisibilityChange,
                            onMoveUp = onMoveUp,
                            onMoveDown = onMoveDown,
                        )
                    }
                }
            } else {
                // Shown instead of the list when settings is empty, asking the user to refresh
                // Emby first.
                Text("媒体库列表为空，请先刷新 Emby。", color = HDSkyMuted, fontSize = 12.sp)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Reset is disabled when the list is empty, since there is nothing to restore.
                TvTextButton(onClick = onReset, enabled = settings.isNotEmpty()) { Text("恢复默认") }
                TvButton(
                    onClick = onDismiss,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan),
                ) { Text("完成", color = HDSkyBackground) }
            }
        }
        }
    }
}

/**
 * Draws one library and passes setting.library.id, not the position, to every callback, so the
 * caller finds the entry by id.
 */
@Composable
private fun LibrarySettingRow(
    setting: EmbyLibrarySetting,
    position: Int,
    isFirst: Boolean,
    isLast: Boolean,
    onVisibilityChange: (String, Boolean) -> Unit,
    onMoveUp: (String) -> Unit,
    onMoveDown: (String) -> Unit,
) {
    // Hidden libraries get a darker, fainter background than visible ones.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (setting.visible) HDSkyBackground.copy(alpha = 0.50f) else Color.Black.copy(alpha = 0.16f),
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The position is zero-based, so index 0 shows as 1.
        Text("${position + 1}", modifier = Modifier.width(22.dp), color = HDSkyMuted, fontSize = 12.sp)
        Text(setting.library.name, modifier = Modifier.weight(1f), color = HDSkyText, maxLines = 1)
        // The switch passes its new checked value, but the row only changes once the caller
        // updates setting.visible.
        TvSwitch(
            checked = setting.visible,
            onCheckedChange = { onVisibilityChange(setting.library.id, it) },
            modifier = Modifier.size(width = 42.dp, height = 28.dp),
        )
        // Disabled on the first row, with the arrow dimmed to the line color so the disabled state
        // is visible. The down arrow below does the same for the last row.
        TvIconButton(
            onClick = { onMoveUp(setting.library.id) },
            modifier = Modifier.size(36.dp),
            enabled = !isFirst,
        ) {
            Icon(
                Icons.Filled.KeyboardArrowUp,
                contentDescription = "上移",
                tint = if (isFirst) HDSkyLine else HDSkyText,
            )
        }
        TvIconButton(
            onClick = { onMoveDown(setting.library.id) },
            modifier = Modifier.size(36.dp),
            enabled = !isLast,
        ) {
            Icon(
                Icons.Filled.KeyboardArrowDown,
                contentDescription = "下移",
                tint = if (isLast) HDSkyLine else HDSkyText,
            )
        }
    }
}
