/*
 * Reads the magnet, save path and paused states on each call rather than at construction, and
 * passes them to onAdd in that order, so later edits are included.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

/** 以当前输入提交添加种子 */
internal class AddTorrentSubmit(
    private val onAdd: (String, String, Boolean) -> Unit,
    private val magnet: MutableState<String>,
    private val savePath: MutableState<String>,
    private val paused: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        onAdd(magnet.value, savePath.value, paused.value)
    }
}
