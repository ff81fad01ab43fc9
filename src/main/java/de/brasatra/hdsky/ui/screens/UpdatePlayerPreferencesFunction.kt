/*
 * Forwards changed player preferences unchanged to the view model, so callers can use a plain
 * function type.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyPlayerPreferences
import de.brasatra.hdsky.ui.EmbyViewModel

internal class UpdatePlayerPreferencesFunction(
    private val viewModel: EmbyViewModel,
) : (EmbyPlayerPreferences) -> Unit {
    override fun invoke(preferences: EmbyPlayerPreferences) {
        viewModel.updatePlayerPreferences(preferences)
    }
}
