/*
 * Builds the app's root screen from the state holders, view models and callbacks captured at
 * construction. invoke() layers three things inside one full-size gradient Box: the routed TV
 * content, a snackbar host, and an optional random drop notice, later children drawing over
 * earlier ones. Nearly every constructor value passes unchanged into PortalAppTvContent, so this
 * class itself decides only the route, the layering, and where the two overlays sit. Its own logic
 * reads three inputs: playerVisible, inPictureInPictureMode, and the current values of
 * portalUiState and gameFocusedState.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import de.brasatra.hdsky.PlaybackCommandEvent
import de.brasatra.hdsky.PlaybackSessionState
import de.brasatra.hdsky.model.DownloaderUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.tv.TvSavedPage
import kotlinx.coroutines.CoroutineScope

/**
 * Root content: gradient background behind the saved TV page, with the snackbar host and the
 * random drop notice on top.
 */
internal class PortalAppComposable11(
    private val playerVisible: Boolean,
    private val inPictureInPictureMode: Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val viewModel: PortalViewModel,
    private val embyViewModel: EmbyViewModel,
    private val playbackCommandNonce: Int,
    private val pendingPlaybackCommand: PlaybackCommandEvent?,
    private val onConsumePlaybackCommand: () -> Unit,
    private val onEnterPictureInPicture: () -> Unit,
    private val onPictureInPicturePlayingChanged: (Boolean) -> Unit,
    private val onPlaybackSessionChanged: (PlaybackSessionState?) -> Unit,
    private val downloaderViewModel: DownloaderViewModel,
    private val menuRequestNonce: Int,
    private val gameFocusedState: MutableState<Boolean>,
    private val onRequestNotificationPermission: () -> Unit,
    private val rootMenuVisibleState: MutableState<Boolean>,
    private val portalUiState: State<PortalUiState>,
    private val embyUiState: State<EmbyUiState>,
    private val downloaderUiState: State<DownloaderUiState>,
    private val gameChatUiState: State<GameChatUiState>,
    private val chatOpenState: State<Boolean>,
    private val chatCollapsedState: State<Boolean>,
    private val gameLobbyUiState: State<GameLobbyUiState>,
    private val gameLeaderboardUiState: State<GameLeaderboardUiState>,
    private val embyMusicLibraryEnabledState: MutableState<Boolean>,
    private val avatarPathState: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>
) {
    // Must be called from composition. Reading portalUiState.value and gameFocusedState.value in
    // this body makes it recompose when either changes, which is what shows, hides or repositions
    // the drop notice.
    @Composable
    operator fun invoke() {
        // Box draws children in declaration order, so the snackbar host and drop notice, declared
        // after TvSavedPage, sit on top of it. TopStart applies only to children without their own
        // align modifier.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(HDSkyBackground, HDSkySurfaceDeep))),
            contentAlignment = Alignment.TopStart
        ) {
            // The route is "player" while the player is visible and "main" otherwise, so opening
            // or closing the player changes the route handed to TvSavedPage. The content lambda is
            // the same for both routes and builds PortalAppTvContent from the held parameters,
            // including the snackbar host state.
            TvSavedPage(
                route = if (playerVisible) "player" else "main",
                content = {
                    PortalAppTvContent(
                        viewModel = viewModel,
                        playerVisible = playerVisible,
                        embyViewModel = embyViewModel,
                        inPictureInPictureMode = inPictureInPictureMode,
                        playbackCommandNonce = playbackCommandNonce,
                        pendingPlaybackCommand = pendingPlaybackCommand,
                        onConsumePlaybackCommand = onConsumePlaybackCommand,
                        onEnterPictureInPicture = onEnterPictureInPicture,
                        onPictureInPicturePlayingChanged = onPictureInPicturePlayingChanged,
                        onPlaybackSessionChanged = onPlaybackSessionChanged,
                        downloaderViewModel = downloaderViewModel,
                        menuRequestNonce = menuRequestNonce,
                        gameFocusedState = gameFocusedState,
                        onRequestNotificationPermission = onRequestNotificationPermission,
                        rootMenuVisibleState = rootMenuVisibleState,
                        portalUiState = portalUiState,
                        embyUiState = embyUiState,
                        downloaderUiState = downloaderUiState,
                        gameChatUiState = gameChatUiState,
                        chatOpenState = chatOpenState,
                        chatCollapsedState = chatCollapsedState,
                        gameLobbyUiState = gameLobbyUiState,
                        gameLeaderboardUiState = gameLeaderboardUiState,
                        embyMusicLibraryEnabledState = embyMusicLibraryEnabledState,
                        avatarPathState = avatarPathState,
                        context = context,
                        scope = scope,
                        snackbarHostState = snackbarHostState,
                        avatarPicker = avatarPicker
                    ).invoke()
                }
            )
            // The snackbar host is composed only outside picture-in-picture mode. The same
            // snackbarHostState is still passed to the TV content in either mode.
            if (!inPictureInPictureMode) {
                // Anchored bottom-centre with 12 dp padding. The drop notice uses the same anchor
                // and, being declared later, draws above the snackbar where the two overlap.
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(12.dp)
                )
            }
            // Present only while randomDropNotice is non-null, and it leaves composition once that
            // value becomes null. Unlike the snackbar, it is not hidden in picture-in-picture
            // mode. Dismissing runs PortalAppRandomDropDismiss on the view model. Bottom padding
            // is 16 dp when a game has focus or the player is visible, and 84 dp otherwise; for
            // example, the main screen with no game focused gives 84 dp.
            portalUiState.value.randomDropNotice?.let { drop ->
                RandomDropNotice(
                    notice = drop,
                    onDismiss = { PortalAppRandomDropDismiss(viewModel).invoke() },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(
                            bottom = if (gameFocusedState.value || playerVisible) 16.dp else 84.dp
                        )
                )
            }
        }
    }
}
