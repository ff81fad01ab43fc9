/*
 * Shows the install state of the viewing directory: a bottom-centred button whose text reflects
 * completed, running or idle, and a dialog while ui.visible is true. The buttons and progress bar
 * follow the same flags. All actions are callbacks carried on TvDirectoryInstallUi.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.model.TvDirectoryInstallUi
import de.brasatra.hdsky.ui.tv.TvOutlinedButton
import de.brasatra.hdsky.ui.tv.TvTextButton

private val downloadRetryLabel: @Composable RowScope.() -> Unit = {
    Text("下载 / 重试")
}

private val collapseLabel: @Composable RowScope.() -> Unit = {
    Text("收起")
}

private val laterLabel: @Composable RowScope.() -> Unit = {
    Text("稍后")
}

@Composable
fun TvDirectoryInstallPanel(ui: TvDirectoryInstallUi?) {
    // Nothing is drawn without state, or once the install is complete and the dialog is hidden.
    if (ui == null || (ui.completed && !ui.visible)) return

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter
    ) {
        TvOutlinedButton(onClick = ui.open, modifier = Modifier.padding(16.dp)) {
            Text(
                when {
                    ui.completed -> "目录已就绪"
                    ui.running -> "目录同步 ${ui.done}/${ui.total}"
                    else -> "观影目录"
                }
            )
        }
    }

    if (ui.visible) {
        AlertDialog(
            onDismissRequest = ui.hide,
            confirmButton = {
                if (ui.completed || ui.running) {
                    TvTextButton(onClick = ui.hide, content = collapseLabel)
                } else {
                    TvTextButton(onClick = ui.confirm, content = downloadRetryLabel)
                }
            },
            dismissButton = {
                if (!ui.completed && !ui.running) TvTextButton(onClick = ui.hide, content = laterLabel)
            },
            title = { Text(if (ui.completed) "观影目录已就绪" else "安装观影目录") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(ui.message)
                    // The bar appears only with a positive total, which keeps the division
                    // defined. The fraction is clamped, so done 7 of total 5 shows a full bar.
                    if (ui.running && ui.total > 0) {
                        LinearProgressIndicator(
                            progress = (ui.done.toFloat() / ui.total).coerceIn(0f, 1f)
                        )
                    }
                }
            }
        )
    }
}
