/*
 * Boolean callback that assigns a copy of the draft with detailedSeeking set; the draft stays
 * unsaved until the save callback runs.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate9(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        draft.value = draft.value.copy(detailedSeeking = value)
    }
}
