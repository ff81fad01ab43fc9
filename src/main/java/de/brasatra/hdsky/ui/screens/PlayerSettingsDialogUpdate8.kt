/*
 * Boolean callback that assigns a copy of the draft with useNextUpCountdown set; the draft stays
 * unsaved until the save callback runs.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate8(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        draft.value = draft.value.copy(useNextUpCountdown = value)
    }
}
