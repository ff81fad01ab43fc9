/*
 * Builds the downloader screen's dialogs for adding a server, adding a torrent and filtering the
 * task list, plus the small controls they share. Each dialog keeps its form state in remembered
 * values, wraps a content composable in a TvDialog with a rounded panel Surface, and hands the
 * state down. Those content composables report results back through the caller's callbacks. The
 * filter dialog rebuilds its category, tag, save-path, tracker and status-count choices from the
 * task list on every recomposition, so the choices follow the list the caller passes in.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.brasatra.hdsky.model.DownloadFilterStatus
import de.brasatra.hdsky.model.DownloadSort
import de.brasatra.hdsky.model.DownloadTask
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.trackerDomain
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvOutlinedTextField
import de.brasatra.hdsky.ui.tv.TvSwitch
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

@Composable
fun AddServerDialog(
    onDismiss: () -> Unit,
    onSubmit: (DownloaderKind, String, String, String, String, String, Boolean) -> Unit,
) {
    // Form fields are passed down as MutableState holders, so the content composable both reads
    // and writes them. The values survive recomposition but are reset when the dialog leaves
    // composition. The defaults start on qBittorrent with a matching display name and the group
    // "default".
    val kind = remember { mutableStateOf(DownloaderKind.QBITTORRENT) }
    val name = remember { mutableStateOf("qBittorrent") }
    val url = remember { mutableStateOf("") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val group = remember { mutableStateOf("default") }
    val hideUrl = remember { mutableStateOf(false) }

    TvDialog(onDismiss = onDismiss) {
        // Height is capped at 680 dp so a long form stays inside the screen instead of growing
        // past it.
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            AddServerDialogContent(
                kind = kind,
                name = name,
                url = url,
                username = username,
                password = password,
                group = group,
                hideUrl = hideUrl,
                onDismiss = onDismiss,
                onAdd = onSubmit,
            )
        }
    }
}

@Composable
internal fun DownloaderKindButton(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The selected state is shown by tint, border and text colour together. Any width or weight
    // comes from the caller's modifier, and the text only adds vertical padding.
    Surface(
        modifier = modifier.tvClickable(onClick = onClick),
        shape = RoundedCornerShape(13.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.20f) else HDSkyPanelSoft,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine),
    ) {
        Text(label, modifier = Modifier.padding(vertical = 11.dp), color = if (selected) HDSkyCyan else HDSkyMuted, textAlign = TextAlign.Center)
    }
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // A weight of 1f lets the label take all the spare width, which pins the switch to the
        // right edge.
        Text(label, modifier = Modifier.weight(1f), color = HDSkyText)
        TvSwitch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
fun AddTorrentDialog(
    server: DownloaderServer,
    fileUri: Uri?,
    onChooseFile: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: (String, String, Boolean) -> Unit,
) {
    // The chosen file is not held here. It is passed in by the caller, who owns the picker reached
    // through onChooseFile.
    var magnet by remember { mutableStateOf("") }
    // Magnet and save path start empty and paused starts false on each new dialog, because
    // remember state is dropped when the dialog closes.
    var savePath by remember { mutableStateOf("") }
    var paused by remember { mutableStateOf(false) }

    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            AddTorrentDialogContent(
                server = server,
                magnet = magnet,
                uri = fileUri,
                savePath = savePath,
                paused = paused,
                onMagnetChange = { magnet = it },
                onSavePathChange = { savePath = it },
                onPausedChange = { paused = it },
                onPickFile = onChooseFile,
                onDismiss = onDismiss,
                onAdd = { onSubmit(magnet, savePath, paused) },
            )
        }
    }
}

@Composable
fun DownloadFilterDialog(
    state: DownloaderUiState,
    tasks: List<DownloadTask>,
    onDismiss: () -> Unit,
    onQueryChange: (String) -> Unit,
    onSetSort: (DownloadSort) -> Unit,
    onSetReverse: (Boolean) -> Unit,
    onSetStatusFilter: (DownloadFilterStatus) -> Unit,
    onSetCategoryFilter: (String) -> Unit,
    onSetTagFilter: (String) -> Unit,
    onSetSavePathFilter: (String) -> Unit,
    onSetTrackerFilter: (String) -> Unit,
    onReset: () -> Unit,
) {
    // The expanded flag for the sort menu is passed down as a holder, so the content can open and
    // close the menu itself.
    val sortExpanded = remember { mutableStateOf(false) }
    // distinct keeps the order in which values first appear, so the quick-pick chips follow the
    // task order.
    val categories = tasks.map { it.category }.filter { it.isNotBlank() }.distinct()
    // Tags are split on both the ASCII comma and the full-width comma, then trimmed. Blank entries
    // and the literal 无标签 entry are dropped. For example, "a, b，无标签" gives [a, b].
    val tags = tasks.flatMap { it.tags.split(',', '，') }.map { it.trim() }.filter { it.isNotBlank() && it != "无标签" }.distinct()
    val savePaths = tasks.map { it.savePath.trim() }.filter { it.isNotBlank() }.distinct()
    // Tracker addresses can be separated by either kind of comma or by newlines. Each piece is
    // passed through trackerDomain, and any piece that comes back blank is discarded.
    val trackers = tasks.flatMap { it.trackerAddress.split(',', '，', '\n') }.map { trackerDomain(it) }.filter { it.isNotBlank() }.distinct()
    // eachCount only creates keys for statuses that occur, so a status with no tasks is missing
    // from the map rather than mapped to zero.
    val statusCounts = tasks.groupingBy { filterStatusForTask(it) }.eachCount()
    // This fixed list sets which status chips appear and in what order, whatever the counts are.
    val statusOptions = listOf(
        DownloadFilterStatus.ALL,
        DownloadFilterStatus.SEEDING,
        DownloadFilterStatus.UPLOADING,
        DownloadFilterStatus.DOWNLOADING,
        DownloadFilterStatus.PAUSED_UPLOADING,
        DownloadFilterStatus.PAUSED_DOWNLOADING,
        DownloadFilterStatus.CHECKING,
        DownloadFilterStatus.QUEUED,
        DownloadFilterStatus.ERROR,
        DownloadFilterStatus.OTHER,
    )

    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 680.dp),
            shape = RoundedCornerShape(24.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine),
        ) {
            DownloadFilterDialogContent(
                state = state,
                tasks = tasks,
                sortExpanded = sortExpanded,
                categories = categories,
                tags = tags,
                savePaths = savePaths,
                trackers = trackers,
                statusCounts = statusCounts,
                statusOptions = statusOptions,
                onQueryChange = onQueryChange,
                onSetSort = onSetSort,
                onSetReverse = onSetReverse,
                onSetStatusFilter = onSetStatusFilter,
                onSetCategoryFilter = onSetCategoryFilter,
                onSetTagFilter = onSetTagFilter,
                onSetSavePathFilter = onSetSavePathFilter,
                onSetTrackerFilter = onSetTrackerFilter,
                onReset = onReset,
                onDismiss = onDismiss,
            )
        }
    }
}

@Composable
internal fun StatusFilterChip(option: DownloadFilterStatus, count: Int, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The clip comes before tvClickable, so anything drawn by later modifiers is held inside the
    // same 9 dp corners as the surface.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(9.dp)).tvClickable(onClick = onClick),
        shape = RoundedCornerShape(9.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.20f) else HDSkyPanelSoft,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine),
    ) {
        // The label shows the count in brackets, for example "<label> (3)". maxLines = 1 keeps the
        // chips at one row height.
        Text("${option.label} ($count)", Modifier.padding(horizontal = 8.dp, vertical = 9.dp), color = if (selected) HDSkyCyan else HDSkyText, fontSize = 11.sp, maxLines = 1)
    }
}

@Composable
internal fun DropdownField(
    label: String,
    value: String,
    expanded: Boolean,
    onExpand: () -> Unit,
    onDismiss: () -> Unit,
    menu: @Composable ColumnScope.() -> Unit,
) {
    // The button and the DropdownMenu share one Box, so the menu is anchored to the field's
    // position. Whether the menu is open is owned by the caller, whose onExpand and onDismiss must
    // update that state.
    BoxWithDropdown {
        TvOutlinedButton(onClick = onExpand, modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, color = HDSkyMuted, modifier = Modifier.weight(1f))
                Text(value, color = HDSkyText)
                Icon(Icons.Outlined.ChevronRight, contentDescription = null)
            }
        }
        DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, content = menu)
    }
}

@Composable
private fun BoxWithDropdown(content: @Composable () -> Unit) {
    // fillMaxWidth lets the button inside span the whole row, giving the dropdown a full-width
    // anchor.
    Box(modifier = Modifier.fillMaxWidth()) {
        content()
    }
}

@Composable
internal fun FilterTextField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    options: List<String>,
    clearable: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TvOutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(label) },
            trailingIcon = {
                if (clearable && value.isNotBlank()) TvIconButton(onClick = { onValueChange("") }) { Icon(Icons.Outlined.Close, contentDescription = "清除$label") }
            },
            singleLine = true,
        )
        // No suggestion row is added when there are no options, which avoids an empty gap under
        // the field.
        if (options.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // At most four options are offered, in list order. For example, with six distinct
                // categories only the first four appear. Tapping one replaces the whole field
                // value instead of appending to it.
                options.take(4).forEach { option ->
                    TvTextButton(onClick = { onValueChange(option) }) { Text(option, color = HDSkyCyan, fontSize = 11.sp) }
                }
            }
        }
    }
}
