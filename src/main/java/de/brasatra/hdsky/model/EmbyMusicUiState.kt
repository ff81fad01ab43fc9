package de.brasatra.hdsky.model

/**
 * Defaults describe the state before login: every list empty, nothing selected and no error or
 * message set. A queueIndex of -1 marks no current entry, since the default queue is empty. Being
 * a data class, two states are equal only when every field matches, so a change to any flag, list
 * or position yields a different state.
 */
data class EmbyMusicUiState(
    val serverUrlInput: String = "",
    val usernameInput: String = "",
    val passwordInput: String = "",
    val loggedIn: Boolean = false,
    val userName: String = "",
    val libraries: List<EmbyLibrary> = emptyList(),
    val recentItems: List<EmbyMediaItem> = emptyList(),
    val updatedItems: List<EmbyMediaItem> = emptyList(),
    val selectedLibrary: EmbyLibrary? = null,
    val browsePath: List<EmbyMusicBrowseNode> = emptyList(),
    val browseItems: List<EmbyMediaItem> = emptyList(),
    val browseLoading: Boolean = false,
    val browseError: String? = null,
    val selectedSection: EmbyMusicSection? = null,
    val sectionItems: List<EmbyMediaItem> = emptyList(),
    val sectionLoading: Boolean = false,
    val sectionError: String? = null,
    val searchQuery: String = "",
    val searchResults: List<EmbyMediaItem> = emptyList(),
    val searchLoading: Boolean = false,
    val searchError: String? = null,
    val selectedGenre: String = "",
    val playlists: List<EmbyMediaItem> = emptyList(),
    val selectedItem: EmbyMediaItem? = null,
    val showQueue: Boolean = false,
    val showSettings: Boolean = false,
    val detailItems: List<EmbyMediaItem> = emptyList(),
    val detailItemsLoading: Boolean = false,
    val detailLoading: Boolean = false,
    val detailError: String? = null,
    val lyrics: List<EmbyLyricLine> = emptyList(),
    val lyricsLoading: Boolean = false,
    val lyricsError: String? = null,
    val queue: List<EmbyMediaItem> = emptyList(),
    val queueIndex: Int = -1,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val repeatMode: EmbyMusicRepeatMode = EmbyMusicRepeatMode.OFF,
    val shuffleEnabled: Boolean = false,
    val playbackSpeed: Float = 1f,
    val history: List<EmbyMusicHistoryEntry> = emptyList(),
    val downloads: List<EmbyMusicDownload> = emptyList(),
    val sleepTimerEndAtMs: Long = 0L,
    val loading: Boolean = false,
    val message: String? = null,
    val error: String? = null
)
