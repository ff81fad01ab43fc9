/*
 * Float callback that stores skipOutroSeconds as a Long in a new draft copy; the fraction is
 * dropped, so 45.6 becomes 45.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate7(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        draft.value = draft.value.copy(skipOutroSeconds = value.toLong())
    }
}
