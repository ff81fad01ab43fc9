/*
 * Pairs one message with a snackbar host; invoking suspends while showAppSnackbar displays that
 * message on the host.
 */
package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarHostState

internal class PortalAppSnackbarEffect4(
    private val snackbarHostState: SnackbarHostState,
    private val message: String
) {
    suspend operator fun invoke() {
        snackbarHostState.showAppSnackbar(message)
    }
}
