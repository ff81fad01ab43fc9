/*
 * Click callback that opens the priority dialog by setting the shared Compose flag to true.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

internal class QbFileTabOpenPriorityDialog(
    private val priorityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        priorityDialog.value = true
    }
}
