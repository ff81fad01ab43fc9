/*
 * Float callback that stores seekStepSeconds in a fresh copy of the draft; toInt drops the
 * fraction, so 10.7 becomes 10.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate2(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        draft.value = draft.value.copy(seekStepSeconds = value.toInt())
    }
}
