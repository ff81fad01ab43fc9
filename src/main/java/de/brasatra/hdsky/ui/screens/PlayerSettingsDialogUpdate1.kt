/*
 * Float callback that replaces the draft with a copy holding a new playerControlsDelaySeconds;
 * toInt truncates toward zero, so 4.9 becomes 4.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate1(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        draft.value = draft.value.copy(playerControlsDelaySeconds = value.toInt())
    }
}
