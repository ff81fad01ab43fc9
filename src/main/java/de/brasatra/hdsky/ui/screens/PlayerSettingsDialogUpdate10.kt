/*
 * Boolean callback that replaces the draft with a copy holding the given forceTranscodingByDefault
 * flag; all other preference fields are carried over unchanged.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate10(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        draft.value = draft.value.copy(forceTranscodingByDefault = value)
    }
}
