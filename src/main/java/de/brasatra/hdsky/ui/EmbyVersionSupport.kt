/*
 * Remembers which media source a viewer last picked, keyed by server, user and media version key,
 * and gathers an item's versions into one playback source's variant list. The candidates method
 * finds the sibling items that are versions of the same work, trying several checks in order. The
 * remembered and prepareRemembered methods pick the saved sibling, and prepareRemembered falls
 * back to the given item if preparing the saved one fails. The rememberedSource method maps the
 * saved media source id onto a variant. The collect method merges and sorts the variants, and load
 * runs collect and writes the result back only while the state still matches. Values are stored as
 * "seriesOrItemId|mediaSourceId" by save.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.classifiedDetails
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.data.sourceForVariant
import de.brasatra.hdsky.model.EmbyCatalogSource
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.sourceResolutionRank
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class EmbyVersionSupport(context: Context, private val api: EmbyApi) {
    /**
     * Holds one string per hashed key, in the form written by save; the readers split it on the
     * first '|'.
     */
    private val preferences = context.getSharedPreferences("emby_tv_local_versions", Context.MODE_PRIVATE)

    // Hex SHA-256 of server, user and version key, used as the preference key.
    private fun key(session: EmbySession, item: EmbyMediaItem): String {
        val raw = "${session.serverUrl.trimEnd('/')}|${session.userId}|${mediaVersionKey(item)}"
        return MessageDigest.getInstance("SHA-256").digest(raw.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun save(session: EmbySession, item: EmbyMediaItem, source: EmbyPlaybackSource) {
        // For episodes the series id is stored, so a later lookup matches any episode of that
        // series; a blank seriesId falls back to the item id, giving values like "s42|ms7".
        preferences.edit().putString(key(session, item), "${item.seriesId.ifBlank { item.id }}|${source.mediaSourceId}").apply()
    }

    /**
     * The first check that yields a result wins: playback seasons for episodes, then detail
     * versions for non-episodes, then the catalog work key, then discovery through the api. Every
     * path that reaches the end includes the item itself unless it returns an earlier list
     * unchanged.
     */
    suspend fun candidates(session: EmbySession, item: EmbyMediaItem, state: EmbyUiState): List<EmbyMediaItem> {
        if (item.type.equals("Episode", true)) {
            val season = state.playbackSeasons.firstOrNull { season -> season.episodes.any { it.id == item.id } }
            if (season != null) {
                // Keeps episodes from seasons with the same season number and the same episode
                // number; an index of 0 or less matches only the item itself by id.
                val visible = state.playbackSeasons.filter { it.indexNumber == item.parentIndexNumber }.flatMap { it.episodes }.filter { if (item.indexNumber > 0) it.indexNumber == item.indexNumber else it.id == item.id }.distinctBy { it.id }
                if (visible.isNotEmpty()) return visible
            }
        }
        if (!item.type.equals("Episode", true) && state.detailVersions.any { it.id == item.id }) {
            return state.detailVersions.distinctBy { it.id }
        }
        if (item.catalogWorkKey.isNotBlank()) {
            // Episodes must also share season and episode number; appending item before distinctBy
            // guarantees it is in the list.
            return (versionCandidates(item, state).filter { it.catalogWorkKey == item.catalogWorkKey && (!item.type.equals("Episode", true) || it.parentIndexNumber == item.parentIndexNumber && it.indexNumber == item.indexNumber) } + item).distinctBy { it.id }
        }
        val matches = discoverMediaVersions(api, session, item, state)
        // When the discovered matches classify into details, their seasons are searched for the
        // same season and episode numbers.
        classifiedDetails(item, matches)?.let { details ->
            return (details.seasons.filter { it.indexNumber == item.parentIndexNumber }.flatMap { it.episodes }.filter { it.indexNumber == item.indexNumber } + item).distinctBy { it.id }
        }
        if (!item.type.equals("Episode", true)) return matches
        // Without an episode number or series name, no series lookup can match, so only the item
        // is returned.
        if (item.indexNumber <= 0 || item.seriesName.isBlank()) return listOf(item)
        // At most three series lookups run at the same time.
        val semaphore = Semaphore(3)
        return coroutineScope {
            // One lookup runs for each discovered Series match, and the per-series results are
            // flattened.
            matches.filter { it.type.equals("Series", true) }.map { series ->
                async {
                    semaphore.withPermit {
                        try {
                            api.seriesDetails(session, series.id)
                                .flatMap { it.episodes }
                                .filter { it.parentIndexNumber == item.parentIndexNumber && it.indexNumber == item.indexNumber }
                        } catch (error: CancellationException) {
                            // Cancellation is rethrown so coroutineScope cancels as a whole; any
                            // other error drops only that series.
                            throw error
                        } catch (error: Exception) {
                            emptyList()
                        }
                    }
                }
            }.awaitAll().flatten()
        }.plus(item).distinctBy { it.id }
    }

    suspend fun remembered(session: EmbySession, item: EmbyMediaItem, state: EmbyUiState): EmbyMediaItem {
        // When rawMediaVersions has no entry with the item's id, the item itself is the fallback.
        val fallback = rawMediaVersions(item).firstOrNull { it.id == item.id } ?: item
        val saved = preferences.getString(key(session, item), null) ?: return fallback
        val series = saved.substringBefore('|')
        // Episodes are compared by seriesId against the stored first part, and other items by
        // their own id.
        return candidates(session, item, state).firstOrNull { current -> if (current.type.equals("Episode", true)) current.seriesId == series else current.id == series } ?: fallback
    }

    suspend fun prepareRemembered(session: EmbySession, item: EmbyMediaItem, state: EmbyUiState, useMemory: Boolean, prepare: suspend (EmbyMediaItem) -> EmbyPlaybackSource): Pair<EmbyMediaItem, EmbyPlaybackSource> {
        val target = if (useMemory) remembered(session, item, state) else item
        return try {
            target to prepare(target)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A retry is pointless when the target already was the item, so the first error
            // propagates.
            if (target.id == item.id) throw error
            item to prepare(item)
        }
    }

    fun rememberedSource(session: EmbySession, item: EmbyMediaItem, source: EmbyPlaybackSource): EmbyPlaybackSource {
        val saved = preferences.getString(key(session, item), null) ?: return source
        // If no variant carries the saved media source id, the source is returned unchanged.
        val version = source.variants.firstOrNull { it.mediaSourceId == saved.substringAfter('|') } ?: return source
        // The disc index survives only when the saved variant is the source's own media source;
        // otherwise it becomes null.
        return sourceForVariant(source, version).copy(discIndex = source.discIndex.takeIf { version.mediaSourceId == source.mediaSourceId })
    }

    /**
     * Loads the versions of the item that plays into the state's variants. It starts on the main
     * thread after the caller's own state update, and its result lands only while shouldLoad and
     * isCurrentItem still hold for the state.
     */
    fun load(
        session: EmbySession,
        item: EmbyMediaItem,
        playbackItem: EmbyMediaItem,
        itemGeneration: Long,
        shouldLoad: (EmbyUiState) -> Boolean,
        isCurrentItem: (EmbyUiState) -> Boolean,
        preserveCurrentVersion: Boolean,
        update: ((EmbyUiState) -> EmbyUiState) -> Unit,
    ): Job = CoroutineScope(Dispatchers.Main).launch {
        var snapshot: EmbyUiState? = null
        // The update call returns the state unchanged, which reads a snapshot in the same order as
        // other updates.
        update { current -> current.also { snapshot = it } }
        val state = snapshot?.takeIf { shouldLoad(it) && isCurrentItem(it) } ?: return@launch
        val source = state.playbackSource ?: return@launch
        // The prepare lambda just returns the given source; any failure in collect ends the job
        // without an update.
        val collected = runCatching { collect(session, playbackItem, state, source) { source } }.getOrNull() ?: return@launch
        // The checks are repeated because the state may have moved to another item while collect
        // ran.
        update { current ->
            if (!shouldLoad(current) || !isCurrentItem(current)) current
            else current.copy(
                playbackVariants = collected.variants,
                selectedPlaybackVariant = current.selectedPlaybackVariant.takeIf { preserveCurrentVersion }
                    ?: collected.variants.firstOrNull { it.mediaSourceId == source.mediaSourceId && it.item?.id == playbackItem.id },
            )
        }
    }

    suspend fun collect(session: EmbySession, item: EmbyMediaItem, state: EmbyUiState, source: EmbyPlaybackSource, prepare: suspend (EmbyMediaItem) -> EmbyPlaybackSource): EmbyPlaybackSource {
        val counterparts = candidates(session, item, state)
        // The item's own variants keep their data but take a non-blank catalog label. After
        // merging, duplicates by item id, media source id (or path when blank) and play method are
        // dropped. The rest sort names ending " Pure" first, then by higher sourceResolutionRank,
        // then by name.
        val variants = counterparts.flatMap { candidate ->
            if (candidate.id == item.id) source.variants.map { variant -> variant.copy(name = candidate.catalogSources.firstOrNull { it.id == variant.mediaSourceId }?.label?.ifBlank { variant.name } ?: variant.name, item = candidate) }
            else {
                val remoteSources = candidate.catalogSources.ifEmpty {
                    // A candidate with no catalog sources gets one placeholder with an empty id,
                    // labelled by mediaVersionLabel.
                    listOf(EmbyCatalogSource("", mediaVersionLabel(candidate), candidate.path, candidate.container))
                }
                remoteSources.map { remote ->
                    EmbyPlaybackVariant("", remote.id, "", EmbyPlayMethod.DIRECT_PLAY, remote.label, remote.container, sourcePath = remote.path.substringAfterLast('/').ifBlank { candidate.name }, streams = remote.streams, description = remote.path, metadataOnly = true, item = candidate)
                }
            }
        }.distinctBy { "${it.item?.id}|${it.mediaSourceId.ifBlank { it.sourcePath }}|${it.method}" }
            .sortedWith(compareByDescending<EmbyPlaybackVariant> { it.name.endsWith(" Pure") }.thenByDescending { sourceResolutionRank(it.name) }.thenBy { it.name })
        val current = variants.firstOrNull { it.mediaSourceId == source.mediaSourceId && it.item?.id == item.id }
        // If no variant matches the source and item, the selected name falls back to
        // mediaVersionLabel(item).
        return source.copy(selectedVariantName = current?.name ?: mediaVersionLabel(item), variants = variants)
    }
}
