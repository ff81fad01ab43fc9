/*
 * Fetches seasons for every candidate version at the same time, each in its own async child of the
 * given scope, with the shared semaphore capping how many run at once.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore

private suspend fun loadAllVersions(
    scope: CoroutineScope,
    candidates: List<EmbyMediaItem>,
    limit: Semaphore,
    controller: EmbyDetailsController,
    activeSession: EmbySession,
): List<Pair<EmbyMediaItem, List<EmbySeason>>> {
    // awaitAll returns the results in the same order as the candidates.
    return candidates.map { version ->
        scope.async { loadSeasonVersion(limit, controller, activeSession, version) }
    }.awaitAll()
}
