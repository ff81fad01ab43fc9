/*
 * Fills in missing episode, series, runtime and image data on history entries by fetching item
 * details, running one task per entry with at most four at a time. Each task may fetch the item
 * and then its series, merging results so that the entry's own non-blank or positive values win.
 * Results keep the input order.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

suspend fun EmbyApi.enrichHistory(
    session: EmbySession,
    entries: List<EmbyHistoryEntry>,
): List<EmbyHistoryEntry> = coroutineScope {
    // The permit is held across both detail requests of one entry, so at most four entries are
    // being looked up at once.
    val semaphore = Semaphore(4)
    entries.map { entry ->
        async {
            semaphore.withPermit {
                val item = entry.item
                // Only fetch full details when the history item lacks episode or runtime data
                val details = if (
                    (item.type.equals("Episode", ignoreCase = true) && (
                        item.seriesName.isBlank() ||
                            item.seriesId.isBlank() ||
                            item.indexNumber <= 0 ||
                            item.parentIndexNumber <= 0
                        )
                    ) || item.runtimeTicks <= 0L
                ) historyDetailsOrNull(session, item.id) else null
                val seriesId = item.seriesId.ifBlank { details?.seriesId.orEmpty() }
                val seriesName = item.seriesName.ifBlank { details?.seriesName.orEmpty() }
                val resolvedSeriesName = seriesName.ifBlank {
                    // With no series id from either source there is nothing to look up, so the
                    // name stays empty.
                    if (seriesId.isBlank()) {
                        ""
                    } else {
                        historyDetailsOrNull(session, seriesId)?.name.orEmpty()
                    }
                }
                // Numbers fall back from a positive item value to the details value to 0; for
                // example indexNumber 0 with details 3 becomes 3.
                val enrichedItem = item.copy(
                    runtimeTicks = item.runtimeTicks.takeIf { it > 0L } ?: details?.runtimeTicks?.coerceAtLeast(0L) ?: 0L,
                    indexNumber = item.indexNumber.takeIf { it > 0 } ?: details?.indexNumber ?: 0,
                    parentIndexNumber = item.parentIndexNumber.takeIf { it > 0 } ?: details?.parentIndexNumber ?: 0,
                    seriesId = seriesId,
                    seriesName = resolvedSeriesName,
                    imageTag = item.imageTag.ifBlank { details?.imageTag.orEmpty() },
                    posterUrl = imageUrl(session, item.id, item.imageTag.ifBlank { details?.imageTag.orEmpty() }),
                    backdropUrl = item.backdropUrl.ifBlank { details?.backdropUrl.orEmpty() },
                )
                // For example 36,000,000,000 ticks become 3,600,000 ms, one hour; an existing
                // positive duration is kept.
                entry.copy(
                    item = enrichedItem,
                    // Runtime ticks are 100 ns units, so 10,000 ticks make one millisecond
                    durationMs = entry.durationMs.takeIf { it > 0L } ?: (enrichedItem.runtimeTicks / 10_000L),
                )
            }
        }
    }.awaitAll()
}

private suspend fun EmbyApi.historyDetailsOrNull(
    session: EmbySession,
    itemId: String,
): EmbyMediaItem? =
    try {
        // Details whose id differs from the requested one are discarded, just like a failure.
        itemDetails(session, itemId).takeIf { it.id == itemId }
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }
