/*
 * Text-field change callback that writes each new value straight into the shared save-path state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/** 保存路径输入变更 */
internal class AddTorrentSavePathChanged(private val savePath: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        savePath.value = value
    }
}
