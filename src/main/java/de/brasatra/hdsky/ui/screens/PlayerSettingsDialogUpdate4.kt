/*
 * Boolean callback that assigns a copy of the draft with mergeVersions set, so readers of the
 * state see the change.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate4(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        draft.value = draft.value.copy(mergeVersions = value)
    }
}
