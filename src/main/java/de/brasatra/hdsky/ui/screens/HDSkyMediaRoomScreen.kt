/*
 * Hosts a media room with a home page, a video page and a music page, where video and music each
 * use their own Emby login and view model. HDSkyMediaRoomScreen stores the current page by enum
 * name and leaves pages whose login is lost. It also forwards music messages and errors to
 * onMusicMessage and sends back presses either into the video view model's own stack or to the
 * home page. MediaRoomHome builds a lazy list of a header followed, for video and then music, by
 * either a preview section or a login card, depending on that side's login state. The remaining
 * composables are the header, section card, preview row, video card and icon helpers these pages
 * are assembled from.
 */
package de.brasatra.hdsky.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel as composeViewModel

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicUiState
import de.brasatra.hdsky.model.EmbyUiState
import de.brasatra.hdsky.ui.EmbyMusicViewModel
import de.brasatra.hdsky.ui.EmbyViewModel
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.SectionCard
import de.brasatra.hdsky.ui.StatusPill
import de.brasatra.hdsky.ui.deduplicateRecentHistory
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvTextButton

@Composable
fun HDSkyMediaRoomScreen(
    state: EmbyUiState,
    viewModel: EmbyViewModel,
    onRequestNotificationPermission: () -> Unit,
    onMusicMessage: (String) -> Unit,
    ownerUid: Long = 0L
) {
    // The page is saved as its enum name so rememberSaveable can store a String. It is mapped back
    // below, and any unknown name falls back to ROOM.
    var pageName by rememberSaveable { mutableStateOf(MediaRoomPage.ROOM.name) }
    // Obtained through Compose's viewModel(), so the same instance is returned across
    // recompositions for the current ViewModelStoreOwner.
    val musicViewModel: EmbyMusicViewModel = composeViewModel()
    val musicState by musicViewModel.state.collectAsState()
    val playbackState by musicViewModel.playbackState.collectAsState()
    val page = MediaRoomPage.entries.firstOrNull { it.name == pageName } ?: MediaRoomPage.ROOM
    // The video page has an inner back stack when a detail item is open, search mode is on, or
    // more than one breadcrumb exists. A single breadcrumb alone counts as the root.
    val hasVideoBackStack = state.detailItem != null ||
            state.searchMode ||
            state.breadcrumbs.size > 1

    // Losing the video login while on the video page returns to the home page.
    LaunchedEffect(state.loggedIn) {
        if (!state.loggedIn && pageName == MediaRoomPage.VIDEO.name) {
            pageName = MediaRoomPage.ROOM.name
        }
    }
    // This also runs on first composition whenever music is logged out. It then calls stop() and,
    // if the saved page was MUSIC, moves back to ROOM.
    LaunchedEffect(musicState.loggedIn) {
        if (!musicState.loggedIn) {
            if (pageName == MediaRoomPage.MUSIC.name) pageName = MediaRoomPage.ROOM.name
            musicViewModel.stop()
        }
    }
    // The permission request repeats each time the music page is entered while logged in, and when
    // login succeeds while already on that page.
    LaunchedEffect(pageName, musicState.loggedIn) {
        if (pageName == MediaRoomPage.MUSIC.name && musicState.loggedIn) {
            onRequestNotificationPermission()
        }
    }
    // Each message is forwarded once and then consumed. Because the effect is keyed on the value,
    // an unchanged message is not reported twice.
    LaunchedEffect(musicState.message) {
        musicState.message?.let {
            onMusicMessage(it)
            musicViewModel.consumeMessage()
        }
    }
    LaunchedEffect(musicState.error) {
        musicState.error?.let {
            onMusicMessage(it)
            musicViewModel.consumeError()
        }
    }
    // 影视页有详情/搜索/分类栈时先回退该栈，否则返回影音室首页。
    BackHandler(enabled = page != MediaRoomPage.ROOM || (page == MediaRoomPage.VIDEO && hasVideoBackStack)) {
        // The video back stack is unwound first. Only when it is empty, or on the music page, is
        // music navigation closed and the home page shown.
        if (page == MediaRoomPage.VIDEO && hasVideoBackStack) {
            viewModel.goBack()
        } else {
            musicViewModel.closeMusicNavigation()
            pageName = MediaRoomPage.ROOM.name
        }
    }

    when (page) {
        MediaRoomPage.ROOM -> MediaRoomHome(
            state = state,
            musicState = musicState,
            onOpenVideo = {
                viewModel.resetVideoNavigation()
                pageName = MediaRoomPage.VIDEO.name
            },
            onOpenMusic = {
                if (musicState.loggedIn) {
                    musicViewModel.closeMusicNavigation()
                    pageName = MediaRoomPage.MUSIC.name
                }
            },
            onRefresh = {
                viewModel.refreshMediaRoom()
                musicViewModel.refresh()
            },
            onVideoServerUrlChange = viewModel::setServerUrl,
            onVideoUsernameChange = viewModel::setUsername,
            onVideoPasswordChange = viewModel::setPassword,
            onVideoLogin = viewModel::login,
            onMusicServerUrlChange = musicViewModel::setServerUrl,
            onMusicUsernameChange = musicViewModel::setUsername,
            onMusicPasswordChange = musicViewModel::setPassword,
            onMusicLogin = musicViewModel::login,
            onPlayMusic = { item, queue -> musicViewModel.play(item, queue) }
        )

        MediaRoomPage.VIDEO -> EmbyScreen(
            state = state,
            viewModel = viewModel,
            ownerUid = ownerUid
        )

        // Login is checked again at render time. If the session drops while on this page, the
        // login page is drawn in its place until the effect above moves back to ROOM.
        MediaRoomPage.MUSIC -> if (musicState.loggedIn) {
            EmbyMusicHomeScreen(
                state = musicState,
                onGoBack = {
                    musicViewModel.closeMusicNavigation()
                    pageName = MediaRoomPage.ROOM.name
                },
                onRefresh = musicViewModel::refresh,
                onLogout = musicViewModel::logout,
                onOpenLibrary = musicViewModel::openLibrary,
                onOpenContainer = musicViewModel::openContainer,
                onOpenDetails = musicViewModel::openDetails,
                onToggleFavorite = musicViewModel::toggleFavorite,
                onEnqueue = musicViewModel::enqueue,
                onDownload = musicViewModel::download,
                onAddToPlaylist = musicViewModel::addToPlaylist,
                onCreatePlaylist = musicViewModel::createPlaylistAndAdd,
                onGoBackBrowse = musicViewModel::goBackBrowse,
                onRefreshBrowse = musicViewModel::refreshBrowse,
                onRefreshSection = musicViewModel::refreshSection,
                onCloseDetails = musicViewModel::closeDetails,
                onOpenSection = musicViewModel::openSection,
                onCloseSection = musicViewModel::closeSection,
                onOpenQueue = musicViewModel::openQueue,
                onCloseQueue = musicViewModel::closeQueue,
                onOpenSettings = musicViewModel::openSettings,
                onCloseSettings = musicViewModel::closeSettings,
                onSeekTo = musicViewModel::seekTo,
                onSeekBack = musicViewModel::seekBack,
                onSeekForward = musicViewModel::seekForward,
                onSkipPrevious = musicViewModel::skipPrevious,
                onCycleRepeat = musicViewModel::cycleRepeatMode,
                onShuffleChanged = musicViewModel::setShuffleEnabled,
                onSetSpeed = musicViewModel::setPlaybackSpeed,
                onSetSleepTimer = musicViewModel::setSleepTimer,
                onPlayQueueItem = musicViewModel::playQueueItem,
                onRemoveQueueItem = musicViewModel::removeQueueItem,
                onMoveQueueItem = musicViewModel::moveQueueItem,
                onClearQueue = musicViewModel::clearQueue,
                onQueryChange = musicViewModel::setSearchQuery,
                onSearch = musicViewModel::search,
                onRefreshDownloads = musicViewModel::refreshDownloads,
                onPlayDownloaded = musicViewModel::playDownloaded,
                onRemoveDownload = musicViewModel::removeDownload,
                playbackState = playbackState,
                onPlayTrack = { item, queue -> musicViewModel.play(item, queue) },
                onResumeTrack = musicViewModel::resume,
                onTogglePlayback = musicViewModel::toggle,
                onSkipNext = musicViewModel::skipNext
            )
        } else {
            MusicLoginPage(
                state = musicState,
                model = musicViewModel
            )
        }
    }
}

@Composable
private fun MediaRoomHome(
    state: EmbyUiState,
    musicState: EmbyMusicUiState,
    onOpenVideo: () -> Unit,
    onOpenMusic: () -> Unit,
    onRefresh: () -> Unit,
    onVideoServerUrlChange: (String) -> Unit,
    onVideoUsernameChange: (String) -> Unit,
    onVideoPasswordChange: (String) -> Unit,
    onVideoLogin: () -> Unit,
    onMusicServerUrlChange: (String) -> Unit,
    onMusicUsernameChange: (String) -> Unit,
    onMusicPasswordChange: (String) -> Unit,
    onMusicLogin: () -> Unit,
    onPlayMusic: (EmbyMediaItem, List<EmbyMediaItem>) -> Unit
) {
    // Recent history is deduplicated, mapped to its items and stripped of music types before
    // take(10). The row therefore holds up to 10 non-music items, even when music entries came
    // first.
    val videoRecent = deduplicateRecentHistory(state.recentItems)
        .map(EmbyHistoryEntry::item)
        .filterNot { it.isMusicItem() }
        .take(10)

    // A home section is matched by its exact title text. When none matches, the updated row falls
    // back to state.items.
    val section = state.homeSections.firstOrNull { it.title == "最近更新" }

    val videoUpdated = (section
        ?.items

        ?: state.items)

        .filterNot { it.isMusicItem() }
        .take(10)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {

            MediaRoomHeader(
                videoLoggedIn = state.loggedIn,
                musicLoggedIn = musicState.loggedIn,
                videoUserName = state.usernameInput,
                musicUserName = musicState.usernameInput,
                musicServerUrl = musicState.serverUrlInput,
                onRefresh = onRefresh,
                loading = state.loading || musicState.loading
            )

        }
        if (state.loggedIn) {
            item {

                // VideoLibrarySection is called with the open callback and both lists. The lambda
                // it returns is then invoked with this lazy item scope as receiver.
                VideoLibrarySection(onOpenVideo, videoRecent, videoUpdated)(this)

            }
        } else {
            item {

                EmbyMusicLoginCard(
                    title = "Emby 影视库",
                    subtitle = "登录影视库",
                    serverUrl = state.serverUrlInput,
                    username = state.usernameInput,
                    password = state.passwordInput,
                    error = state.error,
                    loading = state.loading,
                    onServerUrlChange = onVideoServerUrlChange,
                    onUsernameChange = onVideoUsernameChange,
                    onPasswordChange = onVideoPasswordChange,
                    onSubmit = onVideoLogin
                )

            }
        }
        if (musicState.loggedIn) {
            item {

                MediaRoomLibrarySection(
                    title = "音乐库",
                    subtitle = "最近播放",
                    icon = { Icon(Icons.Filled.Star, contentDescription = null, tint = HDSkyText) },
                    actionLabel = "进入",
                    onOpen = onOpenMusic
                ) {
                    // Music mode turns each card into a play button that passes the tapped item
                    // together with the whole recent list as the queue.
                    MediaRoomPreviewRow(
                        title = "最近播放",
                        items = musicState.recentItems,
                        emptyMessage = "暂无播放记录",
                        music = true,
                        onPlayMusic = onPlayMusic
                    )
                }

            }
        } else {
            item {

                EmbyMusicLoginCard(
                    title = "Emby 音乐库",
                    subtitle = "使用独立线路和账号登录音乐库",
                    serverUrl = musicState.serverUrlInput,
                    username = musicState.usernameInput,
                    password = musicState.passwordInput,
                    error = musicState.error,
                    loading = musicState.loading,
                    onServerUrlChange = onMusicServerUrlChange,
                    onUsernameChange = onMusicUsernameChange,
                    onPasswordChange = onMusicPasswordChange,
                    onSubmit = onMusicLogin
                )

            }
        }
    }
}

@Composable
internal fun MediaRoomHeader(
    videoLoggedIn: Boolean,
    musicLoggedIn: Boolean,
    videoUserName: String,
    musicUserName: String,
    musicServerUrl: String,
    onRefresh: () -> Unit,
    loading: Boolean
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "HDSky 影音室",
                    color = HDSkyText,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold
                )
                // The subtitle reflects four cases: both logins, video only, music only, or
                // neither.
                Text(
                    when {
                        videoLoggedIn && musicLoggedIn -> "影视线路与音乐线路已独立连接"
                        videoLoggedIn -> "影视已连接，音乐等待独立登录"
                        musicLoggedIn -> "音乐已连接，影视等待登录"
                        else -> "为影视和音乐分别连接 Emby"
                    },
                    color = HDSkyMuted,
                    fontSize = 12.sp
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (videoLoggedIn) {
                    StatusPill("影视已连接", Color(0xFF8EE0BF))
                }
                if (musicLoggedIn) {
                    StatusPill("音乐已连接", Color(0xFF8EE0BF))
                }
                // This pill appears only when neither side is logged in, so at least one pill is
                // always shown.
                if (!videoLoggedIn && !musicLoggedIn) {
                    StatusPill("未连接", HDSkyMuted)
                }
            }
            // Refresh needs at least one login and no loading on either side, because the caller
            // ORs both loading flags into one.
            TvIconButton(
                onClick = onRefresh,
                enabled = (videoLoggedIn || musicLoggedIn) && !loading
            ) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新影音室")
            }
        }
        // Account and server lines appear only for a logged-in side with a non-blank value.
        if (videoLoggedIn && videoUserName.isNotBlank()) {
            Text("影视账号：$videoUserName", color = HDSkyMuted, fontSize = 11.sp)
        }
        if (musicLoggedIn && musicUserName.isNotBlank()) {
            Text("音乐账号：$musicUserName", color = HDSkyMuted, fontSize = 11.sp)
        }
        if (musicLoggedIn && musicServerUrl.isNotBlank()) {
            Text("音乐线路：$musicServerUrl", color = HDSkyMuted, fontSize = 10.sp)
        }
    }
}

@Composable
private fun MusicLoginPage(
    state: EmbyMusicUiState,
    model: EmbyMusicViewModel
) {
    // Shown on the music page while logged out. Its fields and submit button are bound directly to
    // the music view model.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        EmbyMusicLoginCard(
            title = "Emby 音乐库",
            subtitle = "使用独立线路和账号登录音乐库",
            serverUrl = state.serverUrlInput,
            username = state.usernameInput,
            password = state.passwordInput,
            error = state.error,
            loading = state.loading,
            onServerUrlChange = model::setServerUrl,
            onUsernameChange = model::setUsername,
            onPasswordChange = model::setPassword,
            onSubmit = model::login
        )
    }
}

@Composable
internal fun MediaRoomLibrarySection(
    title: String,
    subtitle: String,
    icon: @Composable () -> Unit,
    actionLabel: String,
    onOpen: () -> Unit,
    content: @Composable () -> Unit
) {
    // The header row shows the icon, then a weighted title column that pushes the action button to
    // the end. The caller's content follows beneath it.
    SectionCard(Modifier.padding(horizontal = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            icon()
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = HDSkyText, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
                Text(subtitle, color = HDSkyMuted, fontSize = 11.sp)
            }
            TvTextButton(onClick = onOpen) {
                Text(actionLabel)
            }
        }
        content()
    }
}

@Composable
internal fun MediaRoomPreviewRow(
    title: String,
    items: List<EmbyMediaItem>,
    emptyMessage: String,
    music: Boolean = false,
    onPlayMusic: ((EmbyMediaItem, List<EmbyMediaItem>) -> Unit)? = null
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Text(title, color = HDSkyText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(7.dp))
            // The count shows items.size even when zero, next to the empty message.
            Text("${items.size} 项", color = HDSkyMuted, fontSize = 10.sp)
        }
        if (items.isEmpty()) {
            Text(emptyMessage, color = HDSkyMuted, fontSize = 11.sp)
        } else {
            LazyRow(
                contentPadding = PaddingValues(vertical = 2.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys are prefixed with the music flag, so a video item and a music item with the
                // same id stay distinct. Within one row, ids must still be unique, because lazy
                // layouts reject duplicate keys.
                items(
                    items = items,
                    key = { item -> "$music-${item.id}" }
                ) { item ->
                    if (music) {
                        // With no onPlayMusic callback the tap does nothing.
                        MusicTrackCard(item) { onPlayMusic?.invoke(item, items) }
                    } else {
                        RoomVideoCard(item)
                    }
                }
            }
        }
    }
}

@Composable
internal fun RoomVideoCard(item: EmbyMediaItem) {
    Column(
        modifier = Modifier.width(184.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The backdrop's width is 1.78 times its height, so the 184dp card gives an image about
        // 103dp tall.
        EmbyBackdropImage(
            item = item,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1.78f)
        )

        // The series name is preferred, so episodes show their show's name. Items with a blank
        // series name use their own name.
        Text(
            text = item.seriesName.ifBlank { item.name },
            color = HDSkyText,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(
                start = 4.dp,
                top = 5.dp
            )
        )

        // Episodes show their index when it is positive, otherwise a generic label. Other types
        // show a positive year, otherwise a generic label. For example, an episode with
        // indexNumber 0 or null gets the generic episode label.
        val subtitle = if (item.type.equals("Episode", true)) {

            item.indexNumber
                ?.takeIf { it > 0 }
                ?.let { "第 $it 集" }
                ?: "剧集"

        } else {

            item.year
                ?.takeIf { it > 0 }
                ?.toString()
                ?: "影视"
        }

        Text(
            text = subtitle,
            color = HDSkyMuted,
            fontSize = 10.sp,
            modifier = Modifier.padding(
                start = 4.dp,
                top = 1.dp
            )
        )
    }
}

/**
 * A case-insensitive match on three music type names. It keeps audio, albums and artists out of
 * the video rows.
 */
private fun EmbyMediaItem.isMusicItem(): Boolean =
    type.equals("Audio", true) || type.equals("MusicAlbum", true) || type.equals("MusicArtist", true)

@Composable
internal fun HDSkyMediaRoomMovieIcon() {
    Icon(Icons.Filled.Movie, contentDescription = null, tint = HDSkyCyan)
}

@Composable
internal fun HDSkyMediaRoomMusicIcon() {
    Icon(Icons.Filled.LibraryMusic, contentDescription = null, tint = HDSkyCyan)
}

/**
 * Unlike the movie and music icons, this one carries a content description and uses HDSkyText
 * instead of HDSkyCyan.
 */
@Composable
internal fun HDSkyMediaRoomRefreshIcon() {
    Icon(Icons.Filled.Refresh, contentDescription = "刷新影音室", tint = HDSkyText)
}
