/*
 * Passes the draft preferences to the save handler and then dismisses the dialog. The draft is
 * read when the callback runs, so the save gets the latest edits.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogSave(
    private val onSave: (EmbyPlayerPreferences) -> Unit,
    private val onDismiss: () -> Unit,
    private val draft: MutableState<EmbyPlayerPreferences>
) : () -> Unit {
    override fun invoke() {
        onSave(draft.value)
        onDismiss()
    }
}
