/*
 * Loads music data from an Emby server into a shared state flow for four views: the home screen,
 * the selected section, a browse folder and an item's details. Each load calls the two API objects
 * first. It then writes its results only if isCurrentSession still accepts the session it started
 * with and, for sections, browse and details, the state still points at what was requested, so
 * late responses are dropped. CancellationException is always rethrown so coroutine cancellation
 * propagates. loadSection and loadDetails read libraries from state, which loadHome fills.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyMusicApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicHistoryEntry
import de.brasatra.hdsky.model.EmbyMusicLyrics
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbySession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

internal class EmbyMusicDataLoader(
    private val state: MutableStateFlow<EmbyMusicUiState>,
    private val api: EmbyApi,
    private val musicApi: EmbyMusicApi,
    private val isCurrentSession: (EmbySession?) -> Boolean,
    private val localRecentItems: () -> List<EmbyMediaItem>,
) {
    suspend fun loadHome(activeSession: EmbySession) {
        state.update { it.copy(loading = true, error = null) }
        try {
            val libraries = api.libraries(activeSession)
            val home = musicApi.loadHome(activeSession, libraries, localRecentItems())
            // Playlists are optional: any failure other than cancellation yields an empty list
            // instead of failing the home load. runCatching would otherwise swallow cancellation,
            // hence the rethrow in onFailure.
            val playlists = runCatching {
                musicApi.sectionItems(activeSession, home.libraries, EmbyMusicSection.PLAYLISTS)
            }.onFailure { if (it is CancellationException) throw it }.getOrDefault(emptyList())
            // If the session changed during the requests, the results belong to another session
            // and are dropped without touching state.
            if (!isCurrentSession(activeSession)) return
            state.update {
                it.copy(
                    loading = false,
                    libraries = home.libraries,
                    recentItems = home.recentItems,
                    updatedItems = home.updatedItems,
                    playlists = playlists,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (!isCurrentSession(activeSession)) return
            state.update {
                it.copy(loading = false, error = error.message ?: "音乐 Emby 媒体库读取失败")
            }
        }
    }

    suspend fun loadSection(
        activeSession: EmbySession,
        section: EmbyMusicSection,
        query: String,
    ) {
        try {
            // Reads libraries from state, so results depend on loadHome having already run for
            // this session.
            val loadedItems = musicApi.sectionItems(activeSession, state.value.libraries, section, query)
            // History merges locally recorded entries with the server's list, first occurrence of an id wins.
            val resultItems = if (section == EmbyMusicSection.HISTORY) {
                (state.value.history.map(EmbyMusicHistoryEntry::item) + loadedItems)
                    .distinctBy(EmbyMediaItem::id)
            } else {
                loadedItems
            }
            // Writes only if the user is still on the same section. For example, switching from
            // SEARCH to PLAYLISTS mid-request discards the search result. The search and playlist
            // fields are mirrored so those views match the section list.
            if (isCurrentSession(activeSession) && state.value.selectedSection == section) {
                state.update {
                    it.copy(
                        sectionItems = resultItems,
                        sectionLoading = false,
                        sectionError = null,
                        searchResults = if (section == EmbyMusicSection.SEARCH) resultItems else it.searchResults,
                        searchLoading = false,
                        searchError = null,
                        playlists = if (section == EmbyMusicSection.PLAYLISTS) resultItems else it.playlists,
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (isCurrentSession(activeSession) && state.value.selectedSection == section) {
                state.update {
                    it.copy(
                        sectionLoading = false,
                        sectionError = error.message ?: "音乐分类读取失败",
                        searchLoading = false,
                        searchError = if (section == EmbyMusicSection.SEARCH) error.message else it.searchError,
                    )
                }
            }
        }
    }

    suspend fun loadBrowse(activeSession: EmbySession, parentId: String) {
        try {
            val children = musicApi.libraryItems(activeSession, parentId)
            // The browse path is read after the request returns, and the result applies only if
            // its last node is still parentId. An empty path never matches.
            val currentNode = state.value.browsePath.lastOrNull()
            if (isCurrentSession(activeSession) && currentNode?.id == parentId) {
                state.update { it.copy(browseLoading = false, browseItems = children, browseError = null) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            val currentNode = state.value.browsePath.lastOrNull()
            if (isCurrentSession(activeSession) && currentNode?.id == parentId) {
                state.update {
                    it.copy(browseLoading = false, browseError = error.message ?: "音乐媒体库读取失败")
                }
            }
        }
    }

    suspend fun loadDetails(activeSession: EmbySession, item: EmbyMediaItem) {
        // Starts from the passed item so the view still has data if the detail request fails.
        var details = item
        var detailError: String? = null
        var collectionItems = emptyList<EmbyMediaItem>()
        try {
            details = musicApi.itemDetails(activeSession, item.id)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            detailError = error.message ?: "歌曲详情读取失败"
        }
        // Children load only for containers that are not Audio; any other item keeps an empty
        // list.
        if (details.isContainer && !details.type.equals("Audio", ignoreCase = true)) {
            try {
                collectionItems = musicApi.itemChildren(activeSession, state.value.libraries, details)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // Keeps the first error, so a detail failure message wins over a later children
                // failure.
                detailError = detailError ?: error.message ?: "关联音乐读取失败"
            }
        }
        // Lyrics are fetched by the original item.id only when the resolved type is Audio;
        // otherwise a default EmbyMusicLyrics is used.
        val lyrics = if (details.type.equals("Audio", ignoreCase = true)) {
            musicApi.lyrics(activeSession, item.id)
        } else {
            EmbyMusicLyrics()
        }
        // Compares against the requested id, so selecting another item meanwhile discards this
        // result. All detail and lyrics loading flags clear together.
        if (isCurrentSession(activeSession) && state.value.selectedItem?.id == item.id) {
            state.update {
                it.copy(
                    selectedItem = details,
                    detailItems = collectionItems,
                    detailLoading = false,
                    detailItemsLoading = false,
                    detailError = detailError,
                    lyrics = lyrics.lines,
                    lyricsLoading = false,
                    lyricsError = lyrics.error,
                )
            }
        }
    }
}
