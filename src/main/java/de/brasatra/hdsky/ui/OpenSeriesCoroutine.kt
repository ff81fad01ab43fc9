/*
 * Loads the detail view for a series. Hybrid details are tried first: they can redirect to the
 * movie view or supply the seasons directly. Otherwise versions are gathered and classified, and
 * seasons are fetched for each series version. State is updated only while the session and open
 * detail item are still the ones this call started with, so stale loads are discarded.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.TvHybridDetails
import de.brasatra.hdsky.data.classifiedEpisode
import de.brasatra.hdsky.data.withDirectoryPresentation
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

internal suspend fun openSeriesCoroutine(
    controller: EmbyDetailsController,
    activeSession: EmbySession,
    item: EmbyMediaItem,
    scope: CoroutineScope
) {
    // Hybrid details are optional; any failure except cancellation falls back to the direct lookup.
    val hybridCandidate: TvHybridDetails? = try {
        controller.hybrid().details(activeSession, item.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // Hybrid data can reclassify the item as a movie, in which case openMovie takes over.
    if (hybridCandidate?.presentation?.directoryKind == "movie") {
        controller.openMovie(activeSession, item.withDirectoryPresentation(hybridCandidate.presentation))
        return
    }
    // Hybrid results are used only when they contain at least one season, so first() below cannot
    // fail.
    hybridCandidate?.takeIf { it.seasons.isNotEmpty() }?.let { rich ->
        val presentedSeries = item.withDirectoryPresentation(rich.presentation)
        if (controller.sessionProvider() == activeSession && controller.state.value.detailItem?.id == item.id) {
            controller.state.update {
            it.copy(
                detailItem = presentedSeries,
                detailVersions = rich.versions,
                detailSeasons = rich.seasons,
                selectedSeasonId = rich.seasons.first().id,
                detailLoading = false,
                playbackSeasons = rich.seasons,
            )
        }
        }
        // Personal data and metadata are loaded even when the state update above was skipped.
        controller.refreshPersonal(activeSession)
        controller.loadMetadata(activeSession, presentedSeries)
        return
    }
    val loaded = controller.detailsVersions(activeSession, item)
    val classifiedSeries = withContext(Dispatchers.Default) { classifyEntry(item, loaded) }
    // The item comes from the classified entry first, then from fetched details using item's
    // presentation, then from item itself; versions are always taken from item.
    val detailSeries = classifiedSeries?.item ?: runCatching {
        controller.api.itemDetails(activeSession, item.id).withDirectoryPresentation(item)
    }.getOrDefault(item).copy(versions = item.versions)

    // Series versions not classified as episodes each get their seasons fetched separately.
    val directSeasons = loaded.filter { version ->
        version.type.equals("Series", ignoreCase = true) && classifiedEpisode(version) == null
    }
    // At most three season requests run at once; a failed request yields an empty season list
    // instead of aborting the rest.
    val semaphore = Semaphore(3)
    val seasonGroups = coroutineScope {
        directSeasons.map { series ->
            async {
                semaphore.withPermit {
                    series to runCatching { controller.api.seriesDetails(activeSession, series.id) }.getOrElse { emptyList() }
                }
            }
        }.awaitAll()
    }
    // Seasons from all versions are merged and ordered by indexNumber; the selected season is the
    // first one, or empty when there are none.
    val allVersions = seasonGroups.map { it.first } + classifiedSeries?.versions.orEmpty()
    val allSeasons = (seasonGroups.flatMap { it.second } + classifiedSeries?.seasons.orEmpty())
        .sortedBy { it.indexNumber }
    if (controller.sessionProvider() == activeSession && controller.state.value.detailItem?.id == item.id) {
        controller.state.update {
        it.copy(
            detailItem = detailSeries,
            detailVersions = allVersions,
            detailSeasons = allSeasons,
            selectedSeasonId = allSeasons.firstOrNull()?.id ?: "",
            detailLoading = false,
            playbackSeasons = allSeasons,
        )
    }
    }
}

/**
 * Wraps the loader as a suspend lambda so a caller can run it later.
 */
internal fun openSeriesAction(
    controller: EmbyDetailsController,
    activeSession: EmbySession,
    item: EmbyMediaItem,
    scope: CoroutineScope
): suspend () -> Unit = { openSeriesCoroutine(controller, activeSession, item, scope) }
