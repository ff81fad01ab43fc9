/*
 * Factory whose every invoke returns a new Boolean Compose state set to false, not a shared one.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object GamesScreenAutoSignupEntryPendingState : Function0<MutableState<Boolean>> {

    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
