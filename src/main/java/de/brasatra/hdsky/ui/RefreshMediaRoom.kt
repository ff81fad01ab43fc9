package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

/**
 * The library fallback runs only when hybrid.load returns false.
 */
internal suspend fun EmbyViewModel.refreshMediaRoom(session: EmbySession) {
    // Falls back to the plain library list when the hybrid view could not be loaded.
    if (!hybrid.load(session, true)) {
        libraryController.loadLibraries(session, true)
    }
}
