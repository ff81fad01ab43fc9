/*
 * Float callback that stores skipIntroSeconds as a Long in a new draft copy; the conversion
 * truncates, so 30.9 becomes 30.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate3(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        draft.value = draft.value.copy(skipIntroSeconds = value.toLong())
    }
}
