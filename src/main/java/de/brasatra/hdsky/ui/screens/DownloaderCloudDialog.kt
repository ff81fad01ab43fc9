/*
 * Shows the cloud-stored downloader configurations as a list of selectable cards and turns the
 * caller's selection into download or delete requests. The caller owns configs, selectedIds and
 * isLoading. Each card tap sends the config id back through onToggleSelection, and the dialog
 * redraws from whatever set it is given next. Deletion goes through a second confirmation dialog
 * driven by local state, so onDelete runs only after the user confirms. CloudDownloaderConfigRow
 * draws one card and colours it by its selected flag.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.CloudDownloaderConfig
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyPanelSoft
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvCheckbox
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable

/**
 * Selection is owned by the caller: this dialog only reads selectedIds and reports taps through
 * onToggleSelection with the config id.
 */
@Composable
fun CloudDownloaderManagerDialog(
    configs: List<CloudDownloaderConfig>,
    selectedIds: Set<Long>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onToggleSelection: (Long) -> Unit,
    onDownload: () -> Unit,
    onDelete: () -> Unit
) {
    // The flag is held with remember, so it survives recomposition but resets to false when this
    // composable leaves composition.
    var confirmDelete by remember { mutableStateOf(false) }
    TvAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("云端同步配置") },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 450.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(9.dp)
            ) {
                Text("配置跟随 HDSky UID 自动备份。选择后可下载到本机，或删除云端备份。", color = HDSkyMuted, fontSize = 12.sp, lineHeight = 18.sp)
                // The spinner appears above the list, and any configs passed in still render below
                // it while loading.
                if (isLoading) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp), color = HDSkyCyan, strokeWidth = 2.dp)
                    }
                }
                if (!isLoading && configs.isEmpty()) {
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = HDSkyPanelSoft) { }
                }
                // Selection is matched by id, so two configs with the same id show as selected
                // together, and tapping either one reports that shared id.
                configs.forEach { config ->
                    val selected = config.id in selectedIds
                    CloudDownloaderConfigRow(config = config, selected = selected, onClick = { onToggleSelection(config.id) })
                }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Both actions are disabled when nothing is selected or while loading, so these
                // buttons only fire with at least one id chosen.
                TvTextButton(onClick = onDownload, enabled = selectedIds.isNotEmpty() && !isLoading) { Text("下载到本机") }
                // This button only opens the confirmation dialog; onDelete is called from there.
                TvTextButton(onClick = { confirmDelete = true }, enabled = selectedIds.isNotEmpty() && !isLoading) { Text("删除云端") }
            }
        },
        dismissButton = { TvTextButton(onClick = onDismiss) { Text("关闭") } }
    )
    // The count comes from selectedIds on each recomposition, so three selected ids show as 3.
    // Dismissing or cancelling only clears the flag.
    if (confirmDelete) {
        // On confirm, the flag is cleared before onDelete runs, so the confirmation closes
        // whatever onDelete does.
        TvAlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("确定删除云端备份？") },
            text = { Text("将删除选中的 ${selectedIds.size} 个云端备份，不会删除本机下载器配置。") },
            confirmButton = { TvTextButton(onClick = { confirmDelete = false; onDelete() }) { Text("删除") } },
            dismissButton = { TvTextButton(onClick = { confirmDelete = false }) { Text("取消") } }
        )
    }
}

/**
 * Renders one config as a full-width clickable card whose checkbox and body both report the same
 * tap.
 */
@Composable
private fun CloudDownloaderConfigRow(
    config: CloudDownloaderConfig,
    selected: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth().tvClickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = if (selected) HDSkyCyan.copy(alpha = 0.14f) else HDSkyPanel,
        border = BorderStroke(1.dp, if (selected) HDSkyCyan else HDSkyLine)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The new checked value is ignored and the card's onClick runs instead, so checkbox
            // and card toggle through the same path. The checked state always mirrors selected.
            TvCheckbox(checked = selected, onCheckedChange = { onClick() })
            Spacer(Modifier.size(4.dp))
            // weight(1f) gives the text column the width left after the checkbox and spacer, so
            // long text ellipsizes instead of pushing the row wider.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(config.name, color = HDSkyText, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The kind label and URL share one text, clipped to two lines.
                Text("${config.kind.label} · ${config.url}", color = HDSkyMuted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text("分组：${config.group}", color = HDSkyMuted, fontSize = 11.sp)
            }
        }
    }
}
