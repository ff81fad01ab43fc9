/*
 * Reloads the library list for the given session through the view model.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

internal suspend fun EmbyViewModel.refreshLibraries(session: EmbySession) {
    loadLibraries(session)
}
