/*
 * Filters timeout messages out before they reach the snackbar host.
 */
package de.brasatra.hdsky.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

// Timeout messages are not shown as snackbars.
internal fun String.isSuppressedTransientMessage(): Boolean {
    // Substring match, so any message containing these words, such as Socket timeout, is
    // suppressed.
    return contains("timeout", ignoreCase = true) ||
        contains("time out", ignoreCase = true) ||
        contains("超时")
}

internal suspend fun SnackbarHostState.showAppSnackbar(
    message: String,
    duration: SnackbarDuration = SnackbarDuration.Short
) {
    // Suppressed messages return at once without suspending or showing anything.
    if (!message.isSuppressedTransientMessage()) {
        showSnackbar(message = message, duration = duration)
    }
}
