/*
 * Applies the switched session's cached media, then loads its libraries, both inside actionRunner.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbySession

suspend fun EmbyViewModel.selectRouteRun(switched: EmbySession) {
    actionRunner.run {
        applyCachedMedia(switched)
        loadLibraries(switched)
    }
}
