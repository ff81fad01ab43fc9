/*
 * Boolean callback that assigns a copy of the draft with skipOutroWithoutChapter set, leaving
 * every other preference as it was.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import de.brasatra.hdsky.model.EmbyPlayerPreferences

internal class PlayerSettingsDialogUpdate5(
    private val draft: MutableState<EmbyPlayerPreferences>
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        draft.value = draft.value.copy(skipOutroWithoutChapter = value)
    }
}
