/*
 * Opens the system document picker for a subtitle file and reports a failed launch in the message
 * state.
 */
package de.brasatra.hdsky.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

private fun requestSystemPicker(systemPicker: ManagedActivityResultLauncher<Array<String>, Uri?>, message: MutableState<String>) {
    try {
        // The MIME list also admits generic binary files, since subtitle files may not be typed as
        // text.
        systemPicker.launch(arrayOf("text/*", "application/octet-stream", "application/x-subrip"))
    } catch (_: Exception) {
        message.value = "未安装系统文件选择器，请使用下方本机目录"
    }
}
