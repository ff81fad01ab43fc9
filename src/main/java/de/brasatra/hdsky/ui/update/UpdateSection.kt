/*
 * Shows the update entry of the profile screen, driven by the state flow of the view model. One
 * automatic check starts when the section first appears, and every resume asks the model to
 * continue a pending install. The row text, trailing label and click action all come from the
 * current state, and the dialog forwards its actions back to the same model.
 */
package de.brasatra.hdsky.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import de.brasatra.hdsky.ui.screens.ProfileActionRow
import de.brasatra.hdsky.ui.screens.ProfileGroupCard
import de.brasatra.hdsky.ui.screens.ProfileSectionHeading
import de.brasatra.hdsky.ui.screens.TvPlaybackDiagnostics
import de.brasatra.hdsky.update.UpdatePhase
import de.brasatra.hdsky.update.UpdateUiState
import de.brasatra.hdsky.update.UpdateViewModel

@Composable
fun ApplicationUpdateSection(
    model: UpdateViewModel = viewModel()
) {
    val state by model.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    // With a Unit key this runs once when the section enters composition and not on each
    // recomposition, so state changes do not start new checks.
    LaunchedEffect(Unit) {
        model.checkAutomatically()
    }

    // Re-evaluate the pending install whenever the screen is resumed
    DisposableEffect(lifecycleOwner, model) {
        // The effect is keyed on the lifecycle owner and the model, so if either changes, the old
        // observer is disposed and a new one is added.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                model.resumeAfterInstallPermission()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here keeps the lifecycle from holding it after the section leaves
        // composition.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ProfileSectionHeading(
            title = "应用与更新",
            subtitle = "当前版本 0.1.26 (28)",
            modifier = Modifier.padding(top = 8.dp)
        )
        ProfileGroupCard {
            // One row does two jobs: when an update is available a click opens the dialog,
            // otherwise it starts a manual check.
            ProfileActionRow(
                icon = Icons.Outlined.SystemUpdate,
                title = "检查更新",
                description = updateSubtitle(state),
                trailing = updateTrailingText(state),
                onClick = {
                    if (state.updateAvailable) model.showDialog() else model.checkManually()
                }
            )
            DeviceCompatibilityRow()
            TvPlaybackDiagnostics()
        }
    }

    // The dialog is drawn outside the column and only while dialogVisible is true; all its buttons
    // call model methods directly.
    if (state.dialogVisible) {
        UpdateDialog(
            state = state,
            onDismiss = model::dismissDialog,
            onRetry = model::checkManually,
            onDownload = model::download,
            onCancelDownload = model::cancelDownload,
            onInstall = model::install
        )
    }
}

/**
 * Phases with no case here, such as CHECKING, get the default text, and ERROR uses a generic
 * message when state.message is null.
 */
private fun updateSubtitle(state: UpdateUiState): String = when (state.phase) {
    UpdatePhase.AVAILABLE -> "发现 ${state.manifest?.versionName.orEmpty()}，点击查看更新说明"
    UpdatePhase.UP_TO_DATE -> "已是最新版本"
    UpdatePhase.DOWNLOADING -> "正在下载 ${formatPercent(state.progress)}"
    UpdatePhase.VERIFYING -> "正在校验 APK 完整性与签名"
    UpdatePhase.READY_TO_INSTALL -> "更新已通过安全校验，可以安装"
    UpdatePhase.AWAITING_INSTALL_PERMISSION -> "需要允许 HDSky 安装未知应用"
    UpdatePhase.INSTALLING -> "请在系统安装器中确认更新"
    UpdatePhase.ERROR -> state.message ?: "更新检查失败"
    else -> "从官方客户端页面获取 TV 更新"
}

private fun updateTrailingText(state: UpdateUiState): String = when (state.phase) {
    UpdatePhase.CHECKING -> "检查中"
    UpdatePhase.AVAILABLE -> "有更新"
    UpdatePhase.UP_TO_DATE -> "最新版"
    UpdatePhase.DOWNLOADING -> formatPercent(state.progress)
    UpdatePhase.VERIFYING -> "校验中"
    UpdatePhase.READY_TO_INSTALL -> "安装"
    UpdatePhase.AWAITING_INSTALL_PERMISSION -> "授权"
    UpdatePhase.INSTALLING -> "确认"
    UpdatePhase.ERROR -> "重试"
    else -> "检查更新"
}

/**
 * The value is clamped before truncation, so 0.456 becomes "45%", 1.3 becomes "100%" and -0.2
 * becomes "0%".
 */
fun formatPercent(progress: Float): String =
    "${(progress.coerceIn(0f, 1f) * 100).toInt()}%"
