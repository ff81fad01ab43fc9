/*
 * Defines private file-level Compose labels whose RowScope receiver matches the content slot of
 * Material 3 buttons; each one is a fixed Text that is created once and then reused.
 */
package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.update.UpdatePhase
import de.brasatra.hdsky.update.UpdateUiState
import java.util.Locale

private val downloadUpdateLabel: @Composable RowScope.() -> Unit = { Text("下载更新") }

/**
 * This label reads "install now".
 */
private val installNowLabel: @Composable RowScope.() -> Unit = { Text("立即安装") }

private val openSettingsLabel: @Composable RowScope.() -> Unit = { Text("打开设置") }

private val checkAgainLabel: @Composable RowScope.() -> Unit = { Text("重新检查") }

private val gotItLabel: @Composable RowScope.() -> Unit = { Text("知道了") }

/**
 * This label reads "cancel download".
 */
private val cancelDownloadLabel: @Composable RowScope.() -> Unit = { Text("取消下载") }

private val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

/**
 * Buttons depend on the phase. When state.required is set, the "稍后" button is never shown.
 */
@Composable
fun UpdateDialog(
    state: UpdateUiState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onInstall: () -> Unit
) {
    TvAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(dialogTitle(state)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DialogContent(state)
            }
        },
        confirmButton = {
            when (state.phase) {
                UpdatePhase.AVAILABLE -> TvTextButton(onDownload) { Text("下载") }
                UpdatePhase.READY_TO_INSTALL -> TvTextButton(onInstall) { Text("安装") }
                UpdatePhase.AWAITING_INSTALL_PERMISSION -> TvTextButton(onInstall) { Text("继续并处理授权") }
                UpdatePhase.ERROR -> TvTextButton(onRetry) { Text("重试") }
                UpdatePhase.UP_TO_DATE -> TvTextButton(onDismiss) { Text("完成") }
                else -> Unit
            }
        },
        dismissButton = {
            when (state.phase) {
                // While downloading, this button cancels the download instead of closing the
                // dialog.
                UpdatePhase.DOWNLOADING -> TvTextButton(onCancelDownload) { Text("取消下载") }
                // The confirm slot is also empty in this phase, so the dialog shows no buttons
                // during verification.
                UpdatePhase.VERIFYING -> Unit
                else -> if (!state.required) TvTextButton(onDismiss) { Text("稍后") }
            }
        }
    )
}

@Composable
private fun DialogContent(state: UpdateUiState) {
    val manifest = state.manifest
    // Unlisted phases, including AVAILABLE, fall to the last branch, which shows nothing when
    // manifest is null.
    when (state.phase) {
        UpdatePhase.CHECKING -> Text("正在安全检查更新清单…")
        UpdatePhase.UP_TO_DATE -> Text(state.message ?: "当前已是最新版本 0.1.26")
        UpdatePhase.ERROR -> Text(state.message ?: "更新失败，请稍后重试。")
        UpdatePhase.DOWNLOADING -> {
            Text(
                "已下载 ${formatBytes(state.downloadedBytes)} / ${formatBytes(state.totalBytes)}"
            )
            LinearProgressIndicator(progress = state.progress, modifier = Modifier.fillMaxWidth())
            Text("下载可在后台继续，完成后还会验证哈希和签名证书。")
        }
        UpdatePhase.VERIFYING -> {
            // No progress value is passed, so the bar is indeterminate.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Text("正在验证文件大小、SHA-256、包名、版本、设备架构和 APK 签名证书。")
        }
        UpdatePhase.READY_TO_INSTALL -> Text("APK 已通过全部安全校验。点击安装后，请在 Android 系统安装器中确认。")
        UpdatePhase.AWAITING_INSTALL_PERMISSION -> Text("Android 需要你先允许“HDSky 社区”安装未知应用。授权后返回即可继续。")
        UpdatePhase.INSTALLING -> Text("安装请求已提交，请在 Android 系统页面确认更新。")
        else -> if (manifest != null) {
            // A missing artifact passes 0, which formatBytes shows as the unknown-size text.
            Text("0.1.26 → ${manifest.versionName} · ${formatBytes(state.artifact?.size ?: 0L)}")
            if (state.required) Text("当前版本已低于最低支持版本，本次更新必须安装。")
            if (manifest.releaseNotes.isEmpty()) {
                Text("本次为稳定性和安全更新。")
            } else {
                manifest.releaseNotes.forEach { note -> Text("• $note") }
            }
        }
    }
}

/**
 * The fallback title ends with an empty version when manifest is null.
 */
private fun dialogTitle(state: UpdateUiState): String = when (state.phase) {
    UpdatePhase.CHECKING -> "检查更新"
    UpdatePhase.UP_TO_DATE -> "已是最新版"
    UpdatePhase.ERROR -> "更新未完成"
    UpdatePhase.DOWNLOADING -> "正在下载更新"
    UpdatePhase.VERIFYING -> "正在安全校验"
    UpdatePhase.READY_TO_INSTALL -> "可以安装"
    UpdatePhase.AWAITING_INSTALL_PERMISSION -> "需要安装权限"
    UpdatePhase.INSTALLING -> "等待系统确认"
    else -> "发现新版本 ${state.manifest?.versionName.orEmpty()}"
}

/**
 * Formats a byte count as MiB with one decimal, e.g. 5_242_880 → "5.0 MB". Zero or negative yields
 * "未知大小".
 */
fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "未知大小"
    val mib = bytes.toDouble() / (1024.0 * 1024.0)
    // Locale.US keeps the decimal separator a dot whatever the device locale.
    return String.format(Locale.US, "%.1f MB", mib)
}
