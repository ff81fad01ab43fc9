/*
 * Text-field change callback that writes each new value straight into the shared magnet state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/** 种子链接输入变更 */
internal class AddTorrentMagnetChanged(private val magnet: MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        magnet.value = value
    }
}
