/*
 * On click, sends the "rename" action with whatever text the rename state holds at that moment.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class RenameClick(
    private val onAction: (String, String) -> Unit,
    private val renameState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onAction("rename", renameState.value)
    }
}
