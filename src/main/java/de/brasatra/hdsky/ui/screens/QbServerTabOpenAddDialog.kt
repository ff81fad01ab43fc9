/*
 * Callback that sets the shared addDialog flag to true and nothing more.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class QbServerTabOpenAddDialog(private val addDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        addDialog.value = true
    }
}
