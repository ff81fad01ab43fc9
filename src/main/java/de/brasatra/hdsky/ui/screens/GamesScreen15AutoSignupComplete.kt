/*
 * Sign-up completion callback that marks an auto sign-up entry as pending before it forwards the
 * result to onComplete.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.MutableState

private class GamesScreen15AutoSignupComplete(
    private val enabled: Boolean,
    private val onComplete: (Boolean) -> Unit,
    private val autoSignupEntryPending: MutableState<Boolean>
) : Function1<Boolean, Unit> {

    override fun invoke(success: Boolean) {
        // The flag is set only on success with enabled true. A failure clears it.
        autoSignupEntryPending.value = success && enabled
        onComplete(success)
    }
}
