/*
 * Chooses between the full player and an unavailable notice for one media item and source,
 * depending on the media3Eligible flag. On the eligible path it reads the saved switch position,
 * works out related seasons and passes everything to EmbyHdrTestPlayer. Most of the player's
 * callbacks are small function classes that wrap the view model. The session and switch-position
 * states are shared with those callbacks, so the player writes through them. On the other path,
 * the retry action replays the same item's version, and both the back action and the system back
 * press close the player.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel

/**
 * Holds only the values needed for one composition; all behaviour lives in invoke, so a new
 * instance is needed whenever any of these inputs change.
 */
internal class EmbyPlaybackHostContent(
    private val media3Eligible: Boolean,
    private val item: EmbyMediaItem,
    private val source: EmbyPlaybackSource,
    private val state: EmbyUiState,
    private val inPictureInPictureMode: Boolean,
    private val playbackCommandNonce: Int,
    private val pendingPlaybackCommand: PlaybackCommandEvent?,
    private val onConsumePlaybackCommand: () -> Unit,
    private val onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    private val liveSession: MutableState<PlaybackSessionState?>,
    private val onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    private val viewModel: EmbyViewModel,
    private val switchPositionMs: MutableState<Long>,
    private val onEnterPictureInPicture: () -> Unit,
    private val isoFailure: MutableState<String?>,
    private val portalApi: PortalApi,
    private val onSilverDropClaimed: () -> Unit,
) {
    @Composable
    operator fun invoke() {
    if (media3Eligible) {
        // A version switch writes the last position into switchPositionMs, so the new player
        // starts where the old one stopped.
        val resumeMs = EmbyPlaybackHostHelper.readSwitchPositionMs(switchPositionMs)
        // For episodes: seasons holding this episode or any episode of the same series.
        val seasons = if (item.type.equals("Episode", ignoreCase = true)) {
            // A season is kept if any of its episodes has this item's id, or shares its non-blank
            // seriesId. With a blank seriesId, only seasons that contain this exact episode
            // remain.
            state.playbackSeasons.filter { season ->
                season.episodes.any { episode ->
                    episode.id == item.id ||
                        (item.seriesId.isNotBlank() && episode.seriesId == item.seriesId)
                }
            }
        } else {
            // Anything whose type is not "Episode" in any letter case gets no season list.
            emptyList()
        }
        EmbyHdrTestPlayer(
            item = item,
            source = source,
            startPositionMs = resumeMs,
            seasons = seasons,
            preferences = state.playerPreferences,
            contentPreference = state.contentPlaybackPreference,
            inPictureInPictureMode = inPictureInPictureMode,
            playbackCommandNonce = playbackCommandNonce,
            pendingPlaybackCommand = pendingPlaybackCommand,
            onConsumePlaybackCommand = onConsumePlaybackCommand,
            onPlayingChanged = onPictureInPicturePlayingChanged,
            onSessionState = remember(liveSession, onPlaybackSessionChanged) {
                // This callback is remembered per session state and listener, so recompositions
                // reuse the same instance; the callbacks below without remember are rebuilt on
                // every composition.
                PlaybackSessionChangedFunction(onPlaybackSessionChanged, liveSession)
            },
            onPreferencesChanged = UpdatePlayerPreferencesFunction(viewModel),
            onPositionChanged = remember(switchPositionMs) {
                // Remembered per state, so the player keeps one position writer across
                // recompositions.
                SwitchPositionFunction(switchPositionMs)
            },
            onFailure = PlaybackFailureFunction(source, viewModel, isoFailure),
            onProgress = HandlePlaybackEventFunction(viewModel),
            onClose = ClosePlayerHandler(viewModel),
            onVariantRequested = SelectVersionFunction(viewModel, liveSession, switchPositionMs),
            onContentPreferenceChanged = ContentPreferenceFunction(viewModel, item),
            onEnterPictureInPicture = onEnterPictureInPicture,
            onRefreshSilverDrop = ClaimSilverDropFunction(portalApi, onSilverDropClaimed),
            onNext = PlayEpisodeFunction(viewModel),
            resumePaused = state.resumePaused,
        )
    } else {
        // Shown when the source cannot go through the Media3 path. Retry replays this item's
        // version, and back closes the player.
        Media3PlaybackUnavailable(
            message = "当前 Media3 内核不支持 ISO 镜像解复用，请选择同片 REMUX/MKV 版本",
            onRetry = PlayVersionAction(viewModel, item),
            onBack = ClosePlayerCallback(viewModel),
        )
        // Also routes the system back press to closePlayer, so back leaves the notice in the same
        // way as the onBack button.
        BackHandler { viewModel.closePlayer() }
    }
    }
}
