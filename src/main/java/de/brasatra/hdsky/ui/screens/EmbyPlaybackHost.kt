/*
 * Renders the fullscreen Emby player for the selected item by checking, in order, for a missing
 * source, for disc image (ISO) preparation or failure, and only then for the player content
 * itself. The ISO attempt counter and launch error are keyed on the source URL and play session,
 * so a new source starts clean. The route dialog, the player content and version switching share
 * the routesOpen, liveSession and switchPositionMs holders. selectVersion pauses through the
 * command bus before switching, and claimSilverDrop notifies its caller only for a positive claim.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

import de.brasatra.hdsky.PlaybackCommand
import de.brasatra.hdsky.PlaybackCommandBus
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.EmbyPlaybackVariant
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyTheme
import de.brasatra.hdsky.ui.tv.TvSilverDropRemoteAction
import de.brasatra.hdsky.ui.tv.LocalTvSilverDropRemoteAction

/**
 * Laufzeitcontainer für Emby-Wiedergabe.
 *
 * Entscheidet zwischen Bootstrap-, Fehler-, ISO- und nativer Player-Oberfläche.
 */
@Composable
fun EmbyPlaybackHost(
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    inPictureInPictureMode: Boolean,
    playbackCommandNonce: Int,
    pendingPlaybackCommand: PlaybackCommandEvent?,
    onConsumePlaybackCommand: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
    onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    onSilverDropClaimed: () -> Unit
) {
    HDSkyTheme(forceDark = true) {
        // With no selected item, returning from the theme lambda leaves the themed screen empty.
        val currentItem = state.selectedItem ?: return@HDSkyTheme
        val context = LocalContext.current
        val activity = context.findActivity()
        // Unkeyed remember creates one PortalApi per host composition and reuses it across
        // recompositions.
        val portalApi = remember { PortalApi(context) }
        val tvSilverDropRemoteAction = remember { TvSilverDropRemoteAction() }

        EmbyPlayerFullscreenEffect(activity)
        EmbyPlayerWindowEffects(activity, !inPictureInPictureMode)

        // Both this counter and isoFailure go back to their initial values when the source URL or
        // play session id changes, so an error from an earlier source is not carried over.
        var isoAttempt by remember(state.playbackSource?.url, state.playbackSource?.playSessionId) {
            mutableStateOf(0)
        }
        val isoFailure = remember(state.playbackSource?.url, state.playbackSource?.playSessionId) {
            mutableStateOf<String?>(null)
        }
        var isoLaunchError by isoFailure
        // Passing isoAttempt as the key means each retry increment makes the ISO state start over.
        val isoState = rememberNativeIsoState(
            source = state.playbackSource,
            stateKey = isoAttempt
        )
        // A source prepared by the ISO state takes precedence over the view model's source.
        val playbackSource = isoState.source ?: state.playbackSource
        // Keyed on the item id, so an open dialog and the last session are forgotten when the item
        // changes.
        val routesOpen = remember(currentItem.id) { mutableStateOf(false) }
        val liveSession = remember(currentItem.id) { mutableStateOf<PlaybackSessionState?>(null) }

        if (playbackSource == null) {
            BackHandler { viewModel.closePlayer() }
            // Only a non-blank error while not loading shows the retry screen; for example,
            // loadingPlayback false with an error of "" still shows the launch screen.
            if (state.loadingPlayback || state.error.isNullOrBlank()) {
                EmbyPlayerLaunchScreen(
                    item = currentItem,
                    onBack = { viewModel.closePlayer() }
                )
            } else {
                Media3PlaybackUnavailable(
                    message = state.error,
                    onRetry = { viewModel.resumeItem(currentItem) },
                    onBack = { viewModel.closePlayer() }
                )
            }
            return@HDSkyTheme
        }

        // Any of the three conditions replaces the player, and loading takes precedence over
        // showing an error.
        if (isoState.loading || isoState.error != null || isoLaunchError != null) {
            BackHandler {
                // The ISO build stops when the player leaves the composition.
                viewModel.closePlayer()
            }
            if (isoState.loading) {
                NativeIsoLoading(
                    title = currentItem.name,
                    close = { viewModel.closePlayer() },
                    url = playbackSource.url
                )
            } else {
                // The player's own launch error wins over the preparation error. When it is null,
                // isoState.error must be non-null here, so orEmpty only satisfies the type.
                EmbyIsoPlaybackChoice(
                    title = currentItem.name,
                    source = playbackSource,
                    close = { viewModel.closePlayer() },
                    message = isoLaunchError ?: isoState.error.orEmpty(),
                    retry = {
                        isoLaunchError = null
                        isoAttempt += 1
                    }
                )
            }
            return@HDSkyTheme
        }

        val useMedia3 = shouldTryMedia3Video(
            item = currentItem,
            source = playbackSource
        )
        // Seeded from resumePositionMs and reseeded when the item, session, URL or disc stream URL
        // changes. The same holder is handed to the content and to route selection.
        val switchPositionMs = remember(
            currentItem.id,
            playbackSource.playSessionId,
            playbackSource.url,
            playbackSource.discIndex?.streamUrl
        ) {
            mutableStateOf(state.resumePositionMs)
        }

        // Nested player UI opens the routes dialog through LocalPlayerRoutesOpener, which only
        // sets routesOpen. EmbyPlaybackHostContent returns a composable that the trailing ()
        // invokes at once.
        CompositionLocalProvider(
            LocalPlayerRoutesOpener provides { routesOpen.value = true },
            LocalTvSilverDropRemoteAction provides tvSilverDropRemoteAction
        ) {
            // Setting isoFailure from a failed disc image makes the next composition show the ISO
            // choice screen instead of this player.
            EmbyPlaybackHostContent(
                useMedia3, currentItem, playbackSource, state, inPictureInPictureMode, playbackCommandNonce,
                pendingPlaybackCommand, onConsumePlaybackCommand, onPictureInPicturePlayingChanged, liveSession,
                onPlaybackSessionChanged, viewModel, switchPositionMs, onEnterPictureInPicture, isoFailure, portalApi,
                onSilverDropClaimed
            )()
        }

        // The dialog stays up until CloseRoutesAction clears routesOpen.
        if (routesOpen.value) {
            EmbyRoutesDialog(
                routes = state.routes,
                activeRouteId = state.activeRouteId,
                health = state.routeHealth,
                onAdd = AddRouteFunction(viewModel),
                onRemove = RemoveRouteFunction(viewModel),
                // Switching keeps the current position and play state
                onSelect = RouteSelectionHandler(state, viewModel, routesOpen, liveSession, switchPositionMs),
                onTest = TestRoutesAction(viewModel),
                onDismiss = CloseRoutesAction(routesOpen),
                onEdit = EditRouteFunction(viewModel)
            )
        }
    }
}

/**
 * Switches to another playback variant while carrying over the current position and whether
 * playback was running.
 */
internal fun selectVersion(
    viewModel: EmbyViewModel,
    liveSession: MutableState<PlaybackSessionState?>,
    switchPositionMs: MutableState<Long>,
    variant: EmbyPlaybackVariant
) {
    // Both values are read before anything is dispatched. The position comes from its state holder,
    // so it is the latest reported value rather than the one captured at composition.
    val autoplay = liveSession.value?.isPlaying == true
    val resumePositionMs = switchPositionMs.value
    // TOGGLE_PLAYBACK flips the current state, so it is sent only when the session is known to be
    // playing; sending it otherwise would start playback.
    if (autoplay) {
        PlaybackCommandBus.dispatch(PlaybackCommand.TOGGLE_PLAYBACK)
    }
    viewModel.selectPlaybackVariant(
        variant = variant,
        positionMs = resumePositionMs,
        wasPlaying = autoplay,
        complete = { success ->
            if (!success && autoplay) {
                // A failed switch toggles once more, restarting playback on the source that was
                // paused.
                PlaybackCommandBus.dispatch(PlaybackCommand.TOGGLE_PLAYBACK)
            }
        }
    )
}

/**
 * Returns the API result unchanged, and exceptions from the call propagate. onClaimed runs only
 * when the claim succeeded with an amount above zero, so a claimed result with amount 0 does not
 * notify.
 */
internal suspend fun claimSilverDrop(
    api: PortalApi,
    onClaimed: () -> Unit,
    request: EmbySilverDropClaimRequest
): EmbySilverDropClaimResult {
    val result = api.claimEmbySilverDrop(request)
    if (result.claimed && result.amount > 0L) {
        onClaimed()
    }
    return result
}
