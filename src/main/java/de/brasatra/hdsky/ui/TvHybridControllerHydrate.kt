/*
 * Fills in per-user data for one session in two passes, each waiting until the controller is
 * eligible. The first binds resume data to the recent items. The second fetches favourite and
 * played flags for library items in batches. After each suspension the session is checked again,
 * so a switch drops the remaining work. Updates compare against the starting snapshot, so newer
 * changes are kept.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.aggregateResumeEntries
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun hydrateSession(
    controller: TvHybridController,
    owner: EmbySession
) {
    // Polls every 400 ms and stops waiting as soon as the session changes.
    while (controller.session() == owner && !controller.eligible()) {
        delay(400L)
    }
    if (controller.session() != owner) return
    val value = controller.state.value
    // A failed bind falls back to the snapshot's recent items, which are then written back
    // aggregated.
    val resume = try {
        controller.repository.bindResume(owner, value.recentItems)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        value.recentItems
    }
    if (controller.session() == owner) {
        controller.state.update {
            // Recent items changed since the snapshot are newer, so they are left untouched.
            if (it.recentItems != value.recentItems) {
                it
            } else {
                it.copy(
                    recentItems = aggregateResumeEntries(resume, true)
                )
            }
        }
    }
    // A failure in one batch skips the remaining batches, but updates from earlier batches stay.
    try {
        val catalog = buildList {
            value.librarySections.forEach { addAll(it.items) }
        }.associateBy { it.id }
        // Duplicate ids collapse into one entry. For example, 250 ids give batches of 100, 100 and
        // 50, and each batch waits for eligibility again.
        catalog.keys.chunked(100).forEach { ids ->
            while (controller.session() == owner && !controller.eligible()) {
                delay(400L)
            }
            if (controller.session() != owner || !controller.repository.active(owner)) return
            val flags = controller.repository.flags(owner, ids)
            if (controller.session() != owner) return
            // An item changes only if its snapshot entry still has the same favourite and played
            // values and the response has its id.
            controller.state.update { current ->
                fun EmbyMediaItem.withFetchedFlags() = catalog[id]
                    ?.takeIf { it.isFavorite == isFavorite && it.isPlayed == isPlayed }
                    ?.let { flags[id] }
                    ?.let { summary ->
                        copy(
                            isFavorite = summary.optBoolean("IsFavorite"),
                            isPlayed = summary.optBoolean("Played"),
                            personalStateKnown = true
                        )
                    } ?: this
                current.copy(
                    librarySections = current.librarySections.map { section ->
                        section.copy(items = section.items.map { it.withFetchedFlags() })
                    },
                    items = current.items.map { it.withFetchedFlags() },
                    homeSections = current.homeSections.map { section ->
                        section.copy(items = section.items.map { it.withFetchedFlags() })
                    }
                )
            }
        }
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (e: Exception) {
        // Failures leave the current state as it is.
    }
}
