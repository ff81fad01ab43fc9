package de.brasatra.hdsky.ui

import android.app.Application
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.TextUnit
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.media.EmbyMusicPlaybackService
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicRepeatMode
import de.brasatra.hdsky.model.EmbyMusicSection
import de.brasatra.hdsky.ui.screens.HDSkyMediaRoomScreen
import java.io.File
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.emby.EmbyStandIn

/**
 * The music jobs M1–M5 from the Watch tab's media room (HDSkyMediaRoomScreen, its music login card and MUSIC page)
 * through EmbyMusicViewModel and EmbyMusicPlaybackService (bound as the host binds MediaController to it), against
 * the media-server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h3000dp")
class EmbyMusicScreenJobsTest {
    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val service = Robolectric.buildService(EmbyMusicPlaybackService::class.java).create()
    /**
     * Assigned inside the composition, so reading it before showMediaRoom throws.
     */
    private lateinit var vm: EmbyMusicViewModel

    @Before
    fun bindService() {
        // The binder that MediaSessionService hands out for its session interface is registered
        // for this component, so a bindService from the app, such as MediaController's, reaches
        // this test's service.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, EmbyMusicPlaybackService::class.java), binder)
    }

    @After
    fun stopService() { service.destroy() }

    /**
     * Filled by the screen's onMusicMessage callback; message() waits for an exact entry.
     */
    private val messages = mutableListOf<String>()

    /** The media room of the Watch tab (HDSkyMediaRoomScreen) with its view models, as MainShellTabContent shows it. */
    private fun showMediaRoom() = compose.setContent {
        // The default factory keeps the Application of the first test in a static, so each test hands in its own;
        // the media room then finds this music view model in the same store.
        vm = viewModel(factory = ViewModelProvider.AndroidViewModelFactory(app))
        // The video view model takes the same factory, so it is also built on this test's
        // Application.
        val video: EmbyViewModel = viewModel(factory = ViewModelProvider.AndroidViewModelFactory(app))
        val videoState by video.state.collectAsState()
        HDSkyMediaRoomScreen(videoState, video, onRequestNotificationPermission = {}, onMusicMessage = { messages += it })
    }

    /**
     * Before every check the main looper is idled, so posted state changes reach the UI.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }
    /**
     * Uses the unmerged tree, so a Text inside a merged button is matched on its own.
     */
    private fun nodes(text: String) = compose.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
    private fun shown(text: String) = until { nodes(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits for the node to appear, then clicks the first match.
     */
    private fun click(text: String) { shown(text); nodes(text)[0].performClick() }
    // The music login card stands below the video one.
    private fun type(label: String, text: String) = compose.onAllNodes(hasSetTextAction() and hasText(label)).onLast().performTextInput(text)
    /**
     * The login button is chosen the same way: the last one shown is the music card's.
     */
    private fun submitMusicLogin() { shown("登录"); nodes("登录").onLast().performClick() }
    private fun message(text: String) = until { text in messages }

    private fun signIn() {
        showMediaRoom()
        type("服务器地址", standIn.baseUrl()); type("用户名", "alice"); type("密码", "wonderland")
        submitMusicLogin()
        // The state must be logged in and no longer loading before the enter button is pressed.
        until { vm.state.value.loggedIn && !vm.state.value.loading }
        click("进入")
    }

    /** Lets the player's clock run (Robolectric's clock moves only when the main looper is idled for a time). */
    private fun play(seconds: Int) = repeat(seconds * 4) {
        // Each step moves the clock 250 ms, so 4 steps make one second; the short sleep lets other
        // threads keep up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(10)
    }

    @Test
    fun m1SignInRefusesABlankAddress() {
        showMediaRoom()
        type("用户名", "alice"); type("密码", "wonderland")
        // The address field is still blank, so the login must be refused with a message.
        submitMusicLogin()
        message("请输入音乐 Emby 服务器地址")
        type("服务器地址", standIn.baseUrl())
        // Only the address is typed now; the name and password from the first attempt must still
        // be in place.
        submitMusicLogin()
        shown("音乐已连接"); shown("音乐账号：alice")
        click("进入")
        shown("音乐媒体库")
        shown("alice · ${standIn.baseUrl()}/emby")
    }

    @Test
    fun m2BrowseHomeCatalogLibraryAlbumAndArtist() {
        signIn()
        shown("Neon"); shown("最近更新")
        click("艺术家"); shown("Nova Lights"); click("Nova Lights")
        shown("艺术家详情"); shown("曲目 1 首"); shown("Neon")
        // Closing the details and then the section returns to the music home.
        vm.closeDetails(); vm.closeSection()
        click("专辑"); click("第一张专辑")
        shown("专辑详情"); shown("曲目 2 首"); shown("远方"); shown("流派")
        vm.closeMusicNavigation()
        click("音乐"); click("第一张专辑"); shown("晨光")
        // The browse path records each folder entered, from the music root down to the album.
        assertEquals(listOf("音乐", "第一张专辑"), vm.state.value.browsePath.map { it.name })
    }

    @Test
    fun m4LyricsFavouriteAndANewPlaylist() {
        signIn()
        click("音乐"); click("第一张专辑"); click("晨光")
        shown("歌曲详情"); shown("第一缕光落在窗台"); shown("去河的那边")
        // The favourite is toggled on the view model itself, not through the UI.
        vm.toggleFavorite(vm.state.value.selectedItem!!)
        message("已加入音乐收藏")
        click("加入歌单")
        type("新歌单名称", "路上")
        click("创建并加入")
        message("播放列表已创建并加入歌曲")
        vm.closeMusicNavigation()
        click("收藏"); shown("晨光")
        vm.closeSection(); click("播放列表"); click("路上")
        shown("播放列表详情"); shown("曲目 1 首"); shown("晨光")
    }

    @Test
    fun m3BackgroundPlaybackWithItsNotification() {
        signIn()
        vm.openSection(EmbyMusicSection.SONGS)
        until { vm.state.value.sectionItems.size == 3 }
        val songs = vm.state.value.sectionItems
        // Starts at the second of three songs, so both skipNext and skipPrevious have a neighbour.
        vm.play(songs[1], songs)
        until { vm.playbackState.value.isPlaying }
        play(2)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The service's foreground notification must carry the playing song's title in its extras.
        assertEquals(songs[1].name, shadowOf(service.get()).lastForegroundNotification.extras.getCharSequence("android.title"))
        // The latest notification posted must follow the skip to the third song.
        vm.skipNext(); play(1)
        assertEquals(songs[2].id, vm.playbackState.value.currentItem?.id)
        assertEquals(songs[2].name, notifications.allNotifications.last().extras.getCharSequence("android.title"))
        // Two steps back from the third song land on the first.
        vm.skipPrevious(); vm.skipPrevious(); play(1)
        assertEquals(songs[0].id, vm.playbackState.value.currentItem?.id)
        // A single cycleRepeatMode turns repeat to ALL, as the assertion below confirms.
        vm.setPlaybackSpeed(1.5f); vm.cycleRepeatMode(); vm.setShuffleEnabled(true); play(1)
        assertEquals(1.5f, vm.state.value.playbackSpeed)
        assertEquals(EmbyMusicRepeatMode.ALL, vm.state.value.repeatMode)
        assertTrue(vm.state.value.shuffleEnabled)
        // Measured in minutes: after 58 s playback continues, after 61 s it has stopped and the
        // timer end is reset to 0.
        vm.setSleepTimer(1)
        play(58)
        assertTrue(vm.playbackState.value.currentItem != null)
        play(3)
        assertEquals(null, vm.playbackState.value.currentItem)
        assertEquals(0L, vm.state.value.sleepTimerEndAtMs)
    }

    @Test
    fun m5DownloadATrackAndPlayTheCopy() {
        signIn()
        vm.openSection(EmbyMusicSection.SONGS)
        until { vm.state.value.sectionItems.size == 3 }
        val track = vm.state.value.sectionItems.first { it.id == "au-3" }
        vm.download(track)
        // download queues a DownloadManager request; the list gains an entry as soon as the
        // request exists.
        until { vm.state.value.downloads.isNotEmpty() }
        // The host's DownloadManager fetches the file into the request's destination and reports success.
        vm.playDownloaded(vm.state.value.downloads.single())
        // Until DownloadManager reports success, playing the copy is refused with a message.
        message("离线文件尚未下载完成")
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // The shadow request is looked up by the id that the view model stored for the download.
        val request = shadowOf(downloads.getRequest(vm.state.value.downloads.single().downloadId))
        // Does what DownloadManager would do: fetches the request's URI and writes the bytes to
        // its destination.
        val bytes = OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).build()).execute().use { it.body!!.bytes() }
        File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        // Status and sizes are set by hand, so the app sees a finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        request.bytesSoFar = bytes.size.toLong(); request.totalSize = bytes.size.toLong()
        vm.openSection(EmbyMusicSection.DOWNLOADS)
        shown("已下载，可离线播放")
        vm.playDownloaded(vm.state.value.downloads.single())
        until { vm.playbackState.value.isPlaying }
        assertEquals("au-3", vm.playbackState.value.currentItem?.id)
        // The player's item must point at the downloaded file, not at the server.
        assertEquals(request.destination, service.get().sessions.single().player.currentMediaItem!!.localConfiguration!!.uri)
        assertEquals(File("stubs/emby/media/track-3.mp3").readBytes().size, bytes.size)
    }

    private fun songs(): List<EmbyMediaItem> {
        vm.openSection(EmbyMusicSection.SONGS)
        until { vm.state.value.sectionItems.size == 3 }
        return vm.state.value.sectionItems
    }

    private fun current() = vm.playbackState.value.currentItem?.id

    @Test
    fun queueOrderUnderPlayNextRepeatAndShuffle() {
        signIn()
        val songs = songs()
        // The queue holds only the first two songs.
        vm.play(songs[0], songs.take(2))
        until { vm.playbackState.value.isPlaying }
        // Play-next inserts after the current track, giving the order 0, 2, 1.
        vm.enqueue(songs[2], playNext = true); play(1)
        assertEquals(listOf(songs[0], songs[2], songs[1]).map { it.id }, vm.playbackState.value.queue.map { it.id })
        // From song 0, skips reach 2 and then 1; with repeat off, the third skip stays on the last
        // track.
        vm.skipNext(); vm.skipNext(); vm.skipNext(); play(1)
        assertEquals(songs[1].id, current())
        // Repeat ALL makes the next skip from the last track wrap to the first.
        vm.cycleRepeatMode(); play(1)
        vm.skipNext(); play(1)
        assertEquals(songs[0].id, current())
        vm.setShuffleEnabled(true); play(1)
        // With shuffle on, three skips must visit all three songs in some order.
        val visited = (1..3).map { vm.skipNext(); play(1); current() }
        assertEquals(songs.map { it.id }.toSet(), visited.toSet())
        // The state's queue keeps the unshuffled order while shuffle is active.
        assertEquals(listOf(songs[0], songs[2], songs[1]).map { it.id }, vm.state.value.queue.map { it.id })
    }

    @Test
    fun aTrackRemovedFromTheQueueCanBeQueuedAgain() {
        signIn()
        val songs = songs()
        vm.play(songs[0], songs.take(2))
        until { vm.playbackState.value.isPlaying }
        // Index 1 holds the second song; after removal it can be appended again, and the queue is
        // back to 0, 1.
        vm.removeQueueItem(1); play(1)
        vm.enqueue(songs[1]); play(1)
        assertEquals(songs.take(2).map { it.id }, vm.playbackState.value.queue.map { it.id })
    }

    @Test
    fun aNewSleepTimerReplacesTheOldAndZeroTurnsItOff() {
        signIn()
        val songs = songs()
        vm.play(songs[0], songs)
        until { vm.playbackState.value.isPlaying }
        // The second timer replaces the first: after 70 s playback has reached the third song
        // rather than stopping at the one-minute mark.
        vm.setSleepTimer(1); vm.setSleepTimer(2)
        play(70)
        assertEquals(songs[2].id, current())
        // Zero turns the timer off and resets its end time.
        vm.setSleepTimer(0)
        assertEquals(0L, vm.state.value.sleepTimerEndAtMs)
        // Another 60 s passes the end of the replaced two-minute timer, yet playback goes on.
        play(60)
        assertEquals(songs[2].id, current())
    }

    /** The font size that a shown line is drawn with. */
    private fun fontSize(text: String): TextUnit {
        val layouts = mutableListOf<TextLayoutResult>()
        // The node's GetTextLayoutResult action fills the list with the layout that its text was
        // drawn with.
        compose.onNode(hasText(text), useUnmergedTree = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.fontSize
    }

    @Test
    fun theActiveLyricLineIsTheLastWhoseStartIsReached() {
        signIn()
        click("音乐"); click("第一张专辑"); click("晨光")
        shown("去河的那边")
        val track = vm.state.value.selectedItem!!
        vm.play(track, listOf(track))
        until { vm.playbackState.value.isPlaying }
        // The seek to 8,500 ms lands after the third line's 8 s start and before the fourth's at
        // 12 s.
        vm.seekTo(8_500); play(2)
        // Lines start at 0, 4 s, 8 s and 12 s: at 8.5 s the third is drawn in its own style.
        val sizes = listOf("第一缕光落在窗台", "鸟儿在电线上排队", "我们出发吧", "去河的那边").map(::fontSize)
        // The second and fourth lines share the first line's size; only the active third line
        // differs.
        assertEquals(listOf(sizes[0], sizes[0]), listOf(sizes[1], sizes[3]))
        assertNotEquals(sizes[0], sizes[2])
    }

    private companion object {
        /**
         * Started on first use and then kept for every test in this class, so its base URL stays
         * the same across tests.
         */
        val standIn: EmbyStandIn by lazy { EmbyStandIn().start() }
    }
}
