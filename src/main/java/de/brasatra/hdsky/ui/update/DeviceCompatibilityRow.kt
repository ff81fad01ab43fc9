/*
 * Holds a reusable row-scoped Compose label showing the text 关闭 (close).
 */
package de.brasatra.hdsky.ui.update

import android.os.Build
import android.os.Process
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import de.brasatra.hdsky.ui.screens.ProfileActionRow
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.update.DeviceAbiCompatibility

private val closeLabel: @Composable RowScope.() -> Unit = { Text("关闭") }

/**
 * The profile row that shows which system, ABIs and process width this device runs, the facts the
 * update's artifact choice and the diagnostics reports rest on; a tap opens them in full.
 */
@Composable
fun DeviceCompatibilityRow() {
    val context = LocalContext.current
    var open by remember { mutableStateOf(false) }
    val abis = remember { DeviceAbiCompatibility.updateAbis(context) }
    val bits = if (Process.is64Bit()) 64 else 32
    ProfileActionRow(
        icon = Icons.Outlined.Memory,
        title = "设备兼容性",
        description = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}) · $bits 位进程",
        trailing = abis.firstOrNull() ?: "未知",
        onClick = { open = true }
    )
    if (open) {
        TvAlertDialog(
            onDismissRequest = { open = false },
            title = { Text("设备兼容性") },
            text = {
                Text(
                    "设备：${Build.MANUFACTURER} ${Build.MODEL}\n" +
                        "系统：Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n" +
                        "进程：$bits 位\n" +
                        "支持的架构：${abis.joinToString(", ")}\n" +
                        "更新包按此顺序选择架构"
                )
            },
            confirmButton = { TvTextButton(onClick = { open = false }, content = closeLabel) }
        )
    }
}
