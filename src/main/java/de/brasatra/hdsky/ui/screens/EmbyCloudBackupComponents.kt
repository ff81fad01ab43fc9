/*
 * Compose pieces for a cloud backup feature: an icon button that reflects the backup state in
 * EmbyUiState, and a dialog that offers to overwrite or download the server-side backup. The
 * caller owns all state and callbacks; these functions only render and forward clicks. While
 * loading, both pieces block further actions. The button does so by disabling itself, and the
 * dialog by disabling its buttons and ignoring dismissal. The dialog shows the confirmed backup
 * time only for a positive timestamp, formatted by formatBackupTime.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvButton
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun EmbyCloudBackupButton(
    state: EmbyUiState,
    onClick: () -> Unit
) {
    val successColor = Color(0xFF8EE0BF)
    // Green when a backup is available, cyan otherwise. The same color tints both the spinner and
    // the icon, so the availability hint stays visible during loading.
    val color = if (state.cloudBackupAvailable) successColor else HDSkyCyan
    TvIconButton(
        onClick = onClick,
        modifier = Modifier.size(36.dp),
        enabled = !state.cloudBackupLoading
    ) {
        // While loading, the button is disabled and the icon is swapped for a small spinner that
        // fits inside the 36dp button.
        if (state.cloudBackupLoading) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), color = color, strokeWidth = 2.dp)
        } else {
            Icon(Icons.Filled.CloudUpload, contentDescription = "云端备份", modifier = Modifier.size(22.dp), tint = color)
        }
    }
}

@Composable
fun EmbyCloudBackupDialog(
    updatedAtMs: Long,
    loading: Boolean,
    onOverwrite: () -> Unit,
    onDownload: () -> Unit,
    onDismiss: () -> Unit
) {
    // Back and outside dismissal are ignored while loading, matching the disabled buttons. The
    // dialog stays open until the caller clears loading.
    TvAlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        containerColor = HDSkyPanel,
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                TvTextButton(onClick = onDownload, enabled = !loading) {
                    Text("下载云端备份", fontSize = 11.sp)
                }
                TvButton(
                    onClick = onOverwrite,
                    enabled = !loading,
                    colors = ButtonDefaults.buttonColors(containerColor = HDSkyCyan)
                ) {
                    Text("覆盖云端备份", fontSize = 12.sp, softWrap = false)
                }
            }
        },
        dismissButton = {
            TvTextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
        },
        title = { Text("云端备份更新成功") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(
                    text = "服务器端已保存主线路、Emby 账号、密码和备用线路。请选择覆盖云端备份或下载云端备份。",
                    color = HDSkyMuted,
                    fontSize = 13.sp
                )
                // A timestamp of zero or less counts as unknown, and the status line is omitted
                // rather than showing the epoch date.
                if (updatedAtMs > 0L) {
                    Text(
                        text = "备份状态：服务器已确认 · ${formatBackupTime(updatedAtMs)}",
                        color = Color(0xFF8EE0BF),
                        fontSize = 12.sp
                    )
                }
            }
        }
    )
}

private fun formatBackupTime(updatedAtMs: Long): String {
    // A new formatter is built on each call in the default locale. Any exception falls back to the
    // fixed "time unknown" text instead of breaking composition.
    return runCatching {
        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(updatedAtMs))
    }.getOrDefault("时间未知")
}
