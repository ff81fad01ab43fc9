/*
 * Float callback that stores skipOutroPrimarySeconds in a new draft copy. It keeps the fraction,
 * unlike the seconds updates that convert to whole numbers.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate6(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        draft.value = draft.value.copy(skipOutroPrimarySeconds = value)
    }
}
