package de.brasatra.hdsky.model

import de.brasatra.hdsky.ui.EmbyPlaybackStatus
import de.brasatra.hdsky.ui.HDSkyScreen

/**
 * Every property has a default, so EmbyUiState() with no arguments is a complete state: logged
 * out, with empty lists and null callbacks, detail item and playback URL. Because this is a data
 * class, equals and hashCode include the function-typed properties, which compare by reference.
 * Two states with the same data but newly created lambdas are therefore not equal. copy() carries
 * the existing lambda instances over unchanged.
 */
data class EmbyUiState(
    val playFromStart: ((EmbyMediaItem) -> Unit)? = null,
    val removeResume: ((EmbyMediaItem) -> Unit)? = null,
    val pendingPersonalActions: List<TvPendingPersonalAction> = emptyList(),
    val selectEpisodePage: ((Int) -> Unit)? = null,
    val loadMoreEpisodes: (() -> Unit)? = null,
    val directoryInstall: TvDirectoryInstallUi? = null,
    val serverUrlInput: String = "",
    val usernameInput: String = "",
    val passwordInput: String = "",
    val loggedIn: Boolean = false,
    val userName: String = "",
    val routes: List<EmbyRoute> = emptyList(),
    val activeRouteId: String = "",
    val routeHealth: Map<String, EmbyRouteHealth> = emptyMap(),
    val libraries: List<EmbyLibrary> = emptyList(),
    val librarySettings: List<EmbyLibrarySetting> = emptyList(),
    val librarySections: List<EmbyLibrarySection> = emptyList(),
    val defaultLibraryOrder: List<String> = emptyList(),
    val selectedLibraryId: String = "",
    val selectedLibraryName: String = "",
    val items: List<EmbyMediaItem> = emptyList(),
    val homeSections: List<EmbyHomeSection> = emptyList(),
    val sortMode: EmbySortMode = EmbySortMode.RECENT,
    val libraryFilter: EmbyLibraryFilter = EmbyLibraryFilter(),
    val searchQuery: String = "",
    val searchHistory: List<String> = emptyList(),
    val searchMode: Boolean = false,
    val breadcrumbs: List<EmbyBreadcrumb> = emptyList(),
    val recentItems: List<EmbyHistoryEntry> = emptyList(),
    val favoriteItems: List<EmbyMediaItem> = emptyList(),
    val detailItem: EmbyMediaItem? = null,
    val detailVersions: List<EmbyMediaItem> = emptyList(),
    val detailSeasons: List<EmbySeason> = emptyList(),
    val selectedSeasonId: String = "",
    val detailVersionId: String = "",
    val detailLoading: Boolean = false,
    val selectedItem: EmbyMediaItem? = null,
    val playbackSeasons: List<EmbySeason> = emptyList(),
    val contentPlaybackPreference: EmbyContentPlaybackPreference = EmbyContentPlaybackPreference(),
    val playbackSource: EmbyPlaybackSource? = null,
    val playerPreferences: EmbyPlayerPreferences = EmbyPlayerPreferences(),
    val resumePositionMs: Long = 0L,
    val resumePaused: Boolean = false,
    val loading: Boolean = false,
    val playbackStatusMessage: String? = null,
    val cloudBackupAvailable: Boolean = false,
    val cloudBackupUpdatedAtMs: Long = 0L,
    val cloudBackupLoading: Boolean = false,
    val message: String? = null,
    val error: String? = null,
    val status: EmbyPlaybackStatus = EmbyPlaybackStatus.IDLE,
    val appScreen: HDSkyScreen? = null,
    val playbackSelectionItem: EmbyMediaItem? = null,
    val episodePlayback: EmbySeason? = null,
    val lastPositionMs: Long = 0L,
    val lastDurationMs: Long = 0L,
    val versionPlaybackActive: Boolean = false,
    val suppressPlaybackHistory: Boolean = false,
    val playbackAudioPassthrough: Boolean = false,
    val playbackAudioPassthroughCodecs: Set<String> = emptySet(),
    val playbackAudioCompatibilityFallback: Boolean = false,
    val pendingMediaRouteId: String = "",
    val pendingMediaRouteLatencyMs: Long = 0L,
    val dvConversionFallback: Boolean = false,
    val playbackVariants: List<EmbyPlaybackVariant> = emptyList(),
    val selectedPlaybackVariant: EmbyPlaybackVariant? = null,
    val playbackVariantSwitching: Boolean = false,
    val directPassThroughPlayback: Boolean = false,
    val discIndex: EmbyDiscIndex? = null,
    val discIndexLoading: Boolean = false,
    val discPlaybackMode: EmbyDiscPlaybackMode = EmbyDiscPlaybackMode.FAST_TITLE,
    val recommendations: List<EmbyMediaItem> = emptyList(),
    val resumeIntroPrefetching: Boolean = false,
    val lastProgressReportedAtMs: Long = 0L,
    val recoveryAnnouncementShown: Boolean = false,
    val lastVersionFailureMessage: String? = null,
    val episodePage: Int? = null,
    val episodesLoading: Boolean = false,
    val nextUpEpisode: EmbyMediaItem? = null,
    val detailBackdrop: String? = null,
    val selectedEpisodeId: String? = null,
    val refreshing: Boolean = false,
    val tvHybridDirectoryLockMessage: String? = null,
    val tvHybridDirectoryActive: Boolean = false,
) {
    /** The player's launch screen stays up while a source is prepared. */
    val loadingPlayback: Boolean get() = status == EmbyPlaybackStatus.LOADING

    /** The URL of the source that plays, or null when nothing plays. */
    val playbackUrl: String? get() = playbackSource?.url
}
