/*
 * Loads one series version's seasons while holding a semaphore permit and normalizes them, then
 * labels the version and each season from the first episode found.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.normalizedSeason
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun loadSeasonVersion(
    limit: Semaphore,
    controller: EmbyDetailsController,
    activeSession: EmbySession,
    version: EmbyMediaItem,
): Pair<EmbyMediaItem, List<EmbySeason>> {
    limit.withPermit {
        // A failed request yields no seasons, but cancellation is rethrown so the coroutine still
        // stops.
        val seasons = try {
            controller.api.seriesDetails(activeSession, version.id).map { season ->
                normalizedSeason(season)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        val representativeEpisode = seasons.flatMap { it.episodes }.firstOrNull()
        // If no season has an episode, the version is returned unchanged.
        val labeledVersion = representativeEpisode?.let { episode ->
            version.copy(
                videoType = episode.videoType,
                path = episode.path,
                overview = mediaVersionLabel(episode),
            )
        } ?: version
        // For example, a season named "Season 1" becomes "Season 1 · " followed by the label of
        // the labeled version.
        val labeledSeasons = seasons.map { season ->
            season.copy(name = "${season.name} · ${mediaVersionLabel(labeledVersion)}")
        }
        return labeledVersion to labeledSeasons
    }
}
