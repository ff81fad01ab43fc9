/*
 * Opens a movie's detail view by trying hybrid details first and sending items whose directory
 * kind is "tv" to the series flow. Otherwise versions come from the hybrid details or from
 * discoverMediaVersions. State is written only while the session and the shown item are still
 * current, and then personal data and metadata are refreshed.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.withDirectoryPresentation
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.update

private suspend fun openMovieItem(
    controller: EmbyDetailsController,
    activeSession: EmbySession,
    item: EmbyMediaItem,
) {
    val hybridDetails = try {
        controller.hybrid().details(activeSession, item.id)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // A null result or failed hybrid lookup falls through to the movie path.
    if (hybridDetails?.presentation?.directoryKind == "tv") {
        controller.openSeries(activeSession, item.withDirectoryPresentation(hybridDetails.presentation))
        return
    }
    val versions = hybridDetails?.versions ?: discoverMediaVersions(controller.api, activeSession, item, controller.state.value)
    val presentedItem = hybridDetails?.presentation?.run { item.withDirectoryPresentation(this) } ?: item
    // Results for an old session or a detail item that has since changed are dropped.
    if (controller.sessionProvider() != activeSession) return
    if (controller.state.value.detailItem?.id != item.id) return
    // Re-checked right before the state is written.
    if (controller.state.value.detailItem?.id != item.id) return
    controller.state.update {
        it.copy(
            detailLoading = false,
            detailItem = presentedItem,
            detailVersions = versions,
        )
    }
    controller.refreshPersonal(activeSession)
    controller.loadMetadata(activeSession, presentedItem)
}

/**
 * Wraps the open as a suspend action, so nothing runs until the caller invokes it.
 */
internal fun openMovieAction(
    controller: EmbyDetailsController,
    activeSession: EmbySession,
    item: EmbyMediaItem,
): suspend () -> Unit = { openMovieItem(controller, activeSession, item) }
