/*
 * Loads and refreshes the detail view for an Emby series or movie, keeping everything in one
 * shared MutableStateFlow of EmbyUiState. Opening a title cancels all four tracked jobs, resets
 * the detail fields and passes the fetch to the EmbyActionRunner. Selecting a season loads pages
 * through the hybrid repository and merges their episodes. Metadata and favorite/played flags are
 * fetched in the background afterwards. Each coroutine rethrows cancellation and writes state only
 * if sessionProvider still returns the same session and the title and season have not changed, so
 * results from an earlier title or session are dropped.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.TvHybridRepository
import de.brasatra.hdsky.data.rawMediaVersions
import de.brasatra.hdsky.data.withDirectoryPresentation
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySeason
import de.brasatra.hdsky.model.EmbySession
import de.brasatra.hdsky.model.EmbyUiState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Series, movie, season, and metadata detail loading.
 */
class EmbyDetailsController(
    internal val api: EmbyApi,
    private val scope: CoroutineScope,
    private val actionRunner: EmbyActionRunner,
    internal val state: MutableStateFlow<EmbyUiState>,
    internal val sessionProvider: () -> EmbySession?,
    internal val hybrid: () -> TvHybridRepository
) {
    /**
     * There is one job per kind of load. Starting a new load of the same kind cancels the previous
     * one, so only the latest result can reach the state.
     */
    private var pageJob: Job? = null
    private var personalJob: Job? = null
    private var detailJob: Job? = null
    private var metadataJob: Job? = null

    /**
     * Cancels every in-flight load and clears detailLoading, so the UI does not stay in a loading
     * state once its jobs have stopped.
     */
    fun onBackgrounded() {
        cancelPrevious()
        state.update { it.copy(detailLoading = false) }
    }

    private fun cancelPrevious() {
        detailJob?.cancel()
        metadataJob?.cancel()
        pageJob?.cancel()
        personalJob?.cancel()
    }

    fun openSeries(activeSession: EmbySession, item: EmbyMediaItem) {
        // Cancel outstanding work for the previous title and reset the detail state.
        cancelPrevious()
        state.update {
            it.copy(
                detailItem = item,
                detailVersions = rawMediaVersions(item),
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                detailVersionId = "",
                detailLoading = true,
                playbackSeasons = emptyList(),
                error = null
            )
        }
        // The launched job's own scope is passed to openSeriesAction as well, which openMovie does
        // not do.
        detailJob = scope.launch {
            actionRunner.run(openSeriesAction(
                this@EmbyDetailsController,
                activeSession,
                item,
                this
            ))
        }
    }

    fun openMovie(activeSession: EmbySession, item: EmbyMediaItem) {
        // Cancel outstanding work for the previous title and reset the detail state.
        cancelPrevious()
        state.update {
            it.copy(
                detailItem = item,
                detailVersions = rawMediaVersions(item),
                detailSeasons = emptyList(),
                selectedSeasonId = "",
                detailVersionId = "",
                detailLoading = true,
                playbackSeasons = emptyList(),
                error = null
            )
        }
        detailJob = scope.launch {
            actionRunner.run(openMovieAction(
                this@EmbyDetailsController,
                activeSession,
                item
            ))
        }
    }

    /**
     * Seasons not in detailSeasons are ignored. With more set, the page after season.pageIndex is
     * loaded; with page given, that exact page is loaded; otherwise page 0 is loaded, unless the
     * season already has episodes.
     */
    fun selectSeason(
        owner: EmbySession,
        seasonId: String,
        more: Boolean = false,
        page: Int? = null
    ) {
        val current = state.value
        val season = current.detailSeasons.firstOrNull {
            it.id == seasonId
        } ?: return
        // Only a plain season switch resets the selected version.
        val hasPreservedVersion =
            more || page != null
        state.update {
            it.copy(
                selectedSeasonId = seasonId,
                detailVersionId = if (hasPreservedVersion) {
                    it.detailVersionId
                } else {
                    ""
                }
            )
        }
        // A plain switch to a season that was already fetched (pageIndex >= 0 and episodes
        // present) makes no page request and only refreshes the personal flags.
        if (
            page == null &&
            !more &&
            season.pageIndex >= 0 &&
            season.episodes.isNotEmpty()
        ) {
            refreshPersonal(owner)
            return
        }
        val series = current.detailItem ?: return
        // Page choice, for example: pageIndex 2 with more set requests page 3, while page null
        // with more false requests page 0.
        pageJob?.cancel()
        // Load the requested page of the season and merge its episodes into the current list.
        pageJob = scope.launch {
            try {
                val repository = hybrid()
                val details = repository.details(
                    session = owner,
                    itemId = series.id,
                    season = season.indexNumber,
                    page = page ?: if (more) season.pageIndex + 1 else 0
                ) ?: return@launch
                // The result is discarded if the session changed, or if the user moved to another
                // title or season while the request ran.
                if (sessionProvider() != owner) return@launch
                val latest = state.value
                if (
                    latest.detailItem?.id != series.id ||
                    latest.selectedSeasonId != seasonId
                ) {
                    return@launch
                }
                state.update {
                    val pageSeason = details.seasons.firstOrNull {
                        it.indexNumber == season.indexNumber
                    }
                    // The fetched season replaces the old entry but keeps the earlier episodes
                    // first and drops duplicate ids. For example, old [e1, e2] plus page [e2, e3]
                    // gives [e1, e2, e3]. If the response lacks this season's index, the list
                    // stays as it was.
                    val seasons = it.detailSeasons.map { old ->
                        if (old.id == seasonId && pageSeason != null) pageSeason.copy(
                            episodes = (old.episodes + pageSeason.episodes)
                                .distinctBy { episode -> episode.id }
                        ) else old
                    }
                    it.copy(detailSeasons = seasons,
                        playbackSeasons = seasons, error = null)
                }
                refreshPersonal(owner)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The error is shown only while the same session, title and season are still
                // current. A fixed fallback text is used when the exception has no message.
                if (
                    sessionProvider() == owner &&
                    state.value.detailItem?.id == series.id &&
                    state.value.selectedSeasonId == seasonId
                ) {
                    state.update { it.copy(
                        error = e.message ?: "选集读取失败，请重试"
                    ) }
                }
            }
        }
    }

    /**
     * Fetches full item details, applies directory presentation from the listed item and replaces
     * detailItem. Failures are swallowed, which leaves the existing item in place.
     */
    internal fun loadMetadata(owner: EmbySession, item: EmbyMediaItem) {
        metadataJob?.cancel()
        metadataJob = scope.launch {
            try {
                val metadata = api.itemDetails(owner, item.id).let {
                    it.withDirectoryPresentation(item)
                }
                if (sessionProvider() != owner) return@launch
                if (state.value.detailItem?.id != item.id) return@launch
                // Keep the live item's favorite/played state over the fetched metadata.
                state.update { current ->
                    val liveItem = current.detailItem ?: return@update current
                    // The favorite, played and known flags come from the live item, so flags
                    // applied by refreshPersonal in the meantime are not overwritten by the
                    // fetched copy.
                    current.copy(detailItem = metadata.copy(
                        isFavorite = liveItem.isFavorite,
                        isPlayed = liveItem.isPlayed,
                        personalStateKnown = liveItem.personalStateKnown
                    ))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }
    /**
     * Requests flags for the title, its versions and the selected season's episodes. The items
     * list is a snapshot that applyPersonalState compares against later.
     */
    fun refreshPersonal(owner: EmbySession) {
        personalJob?.cancel()
        val current = state.value
        val head = current.detailItem ?: return
        // Nothing is refreshed when the title has no id, because the staleness check below relies
        // on it.
        val headId = head.id ?: return
        val season = current.selectedSeasonId
        val items = listOf(head) +
            current.detailVersions +
            current.detailSeasons.firstOrNull {
                it.id == season
            }?.episodes.orEmpty()
        personalJob = scope.launch {
            try {
                val flags = hybrid().flags(owner, items.map { it.id })
                // Flags are dropped if the session, the title or the selected season changed while
                // they were being fetched.
                if (
                    sessionProvider() != owner ||
                    state.value.detailItem?.id != headId ||
                    state.value.selectedSeasonId != season
                ) return@launch
                fun EmbyMediaItem.applyingFlags(): EmbyMediaItem =
                    this.applyPersonalState(flags, items)
                // Every item in both season lists is passed through the flags, but only items that
                // are in the snapshot and have a returned flag actually change.
                state.update {
                    it.copy(
                        detailItem = it.detailItem?.applyingFlags(),
                        detailVersions = it.detailVersions.map { version ->
                            version.applyingFlags()
                        },
                        detailSeasons = it.detailSeasons.map { old ->
                            old.copy(episodes = old.episodes.map { episode ->
                                episode.applyingFlags()
                            })
                        },
                        playbackSeasons = it.playbackSeasons.map { old ->
                            old.copy(episodes = old.episodes.map { episode ->
                                episode.applyingFlags()
                            })
                        }
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {}
        }
    }
    /**
     * Returns the item unchanged when it has no flag or is not in the snapshot. It is also
     * unchanged when its favorite or played value differs from the snapshot. For example, if the
     * snapshot had favorite false but the item is now true, it stays true. Otherwise the
     * IsFavorite and Played values are applied, with a missing key read as false by optBoolean.
     */
    private fun EmbyMediaItem.applyPersonalState(
        flags: Map<String, JSONObject>,
        targetItems: List<EmbyMediaItem>
    ): EmbyMediaItem {
        val flag = id?.let(flags::get) ?: return this
        val target = targetItems.firstOrNull {
            it.id == id
        } ?: return this
        // Items whose state changed since the request was built are left untouched.
        if (
            target.isFavorite != isFavorite ||
            target.isPlayed != isPlayed
        ) return this
        return copy(
            isFavorite = flag.optBoolean("IsFavorite"),
            isPlayed = flag.optBoolean("Played"),
            personalStateKnown = true
        )
    }

    /**
     * Uses the repository's versions only when the list is non-empty. A null response, an empty
     * list or any non-cancellation exception falls through to discoverMediaVersions with the
     * current state.
     */
    internal suspend fun detailsVersions(
        session: EmbySession,
        item: EmbyMediaItem
    ): List<EmbyMediaItem> = try {
        hybrid().details(session, item.id)?.versions?.takeIf { it.isNotEmpty() }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    } ?: discoverMediaVersions(
        api,
        session,
        item,
        state.value
    )

}
