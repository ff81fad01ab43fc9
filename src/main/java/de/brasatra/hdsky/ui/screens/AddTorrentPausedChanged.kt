/*
 * Switch change callback that writes each new Boolean straight into the shared paused state.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/** 暂停状态变更 */
internal class AddTorrentPausedChanged(private val paused: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        paused.value = value
    }
}
