package de.brasatra.hdsky.ui

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import de.brasatra.hdsky.ACTION_PIP_TOGGLE_PLAYBACK
import de.brasatra.hdsky.ACTION_PLAYBACK_TOGGLE
import de.brasatra.hdsky.MainActivity
import de.brasatra.hdsky.PictureInPictureActionReceiver
import de.brasatra.hdsky.PlaybackActionReceiver
import de.brasatra.hdsky.data.EmbyApi
import de.brasatra.hdsky.data.EmbyPlayerPreferencesStore
import de.brasatra.hdsky.freshProcess
import de.brasatra.hdsky.lastSignInCode
import de.brasatra.hdsky.model.EmbyRouteTestStatus
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import start.HostGLSurfaceViewShadow
import start.HostSurfaceViewShadow
import start.refusingHardwareDecoder
import stubs.emby.EmbyStandIn
import stubs.portal.PortalStub
import stubs.portal.SILVER_DROP_AMOUNT

/** E7/E10 (also through the FFmpeg renderer), E2 and E10's route switch, E11, E19, P12 and the player settings from MainActivity: a movie played in the app's player, against the media-server and portal stand-ins. */
@RunWith(RobolectricTestRunner::class)
// Landscape, as the player turns the screen.
@Config(qualifiers = "w2400dp-h900dp-land")
class EmbyPlayerJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { synchronized(list) { list += it } } }
    private val emby = EmbyStandIn().start()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: EmbyViewModel

    init {
        freshProcess()
    }

    @After
    fun stop() {
        scenario.close()
        emby.stop()
        portal.close()
        freshProcess()
    }

    private fun until(what: String, condition: () -> Boolean) = compose.waitUntil(what, 30_000) {
        // The main looper's clock moves on with the wall clock, so the player's and the app's delays run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
        condition()
    }

    private fun shows(text: String) = until(text) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    // A text that matches the pattern, among the nodes that hold the prefix.
    private fun shows(prefix: String, pattern: Regex) = until("$pattern") {
        compose.onAllNodes(hasText(prefix, substring = true)).fetchSemanticsNodes().any { node -> node.config[SemanticsProperties.Text].any { pattern.containsMatchIn(it.text) } }
    }
    // Through the click action: Robolectric's injected touches missed some controls (the details' play button in
    // landscape, the player's controls in portrait).
    // A control disabled while the app is busy is waited for.
    private fun click(text: String) {
        val target = hasClickAction() and hasText(text, substring = true) and isEnabled()
        until(text) { compose.onAllNodes(target).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(target).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }

    // An icon button, by its description.
    private fun clickDescribed(description: String) {
        until(description) { compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription(description)).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Signs in to the portal and the media server, opens 星际远航's details and plays it with the details' play button. */
    private fun playMovie() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        shows("发送站内信验证码")
        compose.onNode(hasSetTextAction() and hasText("HDSky UID", substring = true)).performTextInput("10001")
        compose.onNodeWithText("发送站内信验证码").performClick()
        shows("验证码已发送给")
        compose.onNode(hasSetTextAction() and hasText("6 位验证码", substring = true)).performTextInput(lastSignInCode(printed))
        compose.onNodeWithText("登录社区").performClick()
        shows("社区客户端")
        scenario.onActivity { vm = ViewModelProvider(it)[EmbyViewModel::class.java] }
        click("观影")
        vm.setServerUrl(emby.baseUrl("emby.media-one.example"))
        vm.setUsername("alice")
        vm.setPassword("wonderland")
        vm.login()
        until("libraries") { vm.state.value.libraries.isNotEmpty() && !vm.state.value.loading }
        vm.selectLibrary(vm.state.value.libraries.first { it.name == "电影" })
        until("movies") { vm.state.value.items.any { it.id == "mv-1" } && !vm.state.value.loading }
        vm.openItem(vm.state.value.items.first { it.id == "mv-1" })
        until("details") { vm.state.value.detailItem?.id == "mv-1" && !vm.state.value.detailLoading }
        click("播放")
        // ExoPlayer reads the stand-in's stream and plays: START reaches the view model.
        until("playing") { vm.state.value.status == EmbyPlaybackStatus.PLAYING }
    }

    @Test
    fun e7PlaysAMovieInThePlayerAndE10ChangesSpeedScaleAndVersion() {
        playMovie()
        shows("星际远航")
        click("倍速")
        click("1.5x")
        until("speed saved") { vm.state.value.contentPlaybackPreference.playbackRate == 1.5f }
        click("画面")
        click("16:9")
        shows("画面 16:9")
        // The Remux carries two audio tracks (PCM, which the host's audio output takes without a decoder): the second is chosen.
        val tracks = hasClickAction() and isSelectable()
        click("音轨")
        until("two playable tracks") { compose.onAllNodes(tracks and isEnabled()).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(tracks)[1].performSemanticsAction(SemanticsActions.OnClick)
        click("音轨")
        until("the second track plays") { compose.onAllNodes(tracks)[1].fetchSemanticsNode().config.getOrNull(SemanticsProperties.Selected) == true }
        click("关闭")
        // The Remux version plays first; the menu switches to the 1080p source (a 90p clip).
        assertEquals("ms-1b", vm.state.value.playbackSource?.mediaSourceId)
        click("片源")
        click("90P")
        until("version switched") { vm.state.value.playbackSource?.mediaSourceId == "ms-1a" }
        // A new player takes the new source and plays it: its START reaches the view model.
        shows("90p H264 SDR · MP4")
        until("playing the other version") { vm.state.value.status == EmbyPlaybackStatus.PLAYING }
    }

    @Test
    fun e7TheDetailsPlayButtonResumesWhereItsLabelSays() {
        playMovie()
        // Past the first 5 % of the minute, before which the server keeps no resume point.
        until("a resume point") { vm.state.value.recentItems.any { it.item.id == "mv-1" && it.positionMs >= 5_000 } }
        vm.closePlayer()
        // The details' label comes from the resume list, the play button starts there.
        shows("继续观看 · ")
        val resumeAt = vm.state.value.recentItems.first { it.item.id == "mv-1" }.positionMs
        click("继续观看 · ")
        until("resumed") { vm.state.value.status == EmbyPlaybackStatus.PLAYING }
        assertEquals(resumeAt, vm.state.value.resumePositionMs)
    }

    @Test
    fun e8ATitlePlayedToItsEndLeavesTheResumeList() {
        playMovie()
        // The slider seeks to the last seconds of the minute; the player plays on to its end.
        val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        until("slider") { compose.onAllNodes(slider).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(slider).onFirst().performSemanticsAction(SemanticsActions.SetProgress) { it(0.95f) }
        shows("播放完成")
        // The reports that follow the end (a second and more) set no resume point again.
        val settled = System.currentTimeMillis() + 3_000
        until("a moment after the end") { System.currentTimeMillis() > settled }
        val session = vm.multiEmbyBuiltInSession()!!
        assertTrue(runBlocking { EmbyApi().resumeItems(session) }.none { it.item.id == "mv-1" })
    }

    @Test
    // The start's display: a SurfaceView gets a surface, as the hardware decoder needs one to be configured.
    @Config(shadows = [HostSurfaceViewShadow::class, HostGLSurfaceViewShadow::class])
    fun e7AStreamThatTheHardwareDecoderRefusesPlaysThroughTheFfmpegRendererOnTheGlView() {
        // ExoPlayer keeps the decoders that it found for a type across the tests of this process.
        MediaCodecUtil.clearDecoderInfoCache()
        refusingHardwareDecoder()
        playMovie()
        clickDescribed("信息")
        shows("Media3 软件解码回退")
        // The FFmpeg renderer hands its YUV frames to the GL view (VideoDecoderGLSurfaceView): counted as shown.
        shows("显示 ", Regex("显示 [1-9]"))
        MediaCodecUtil.clearDecoderInfoCache()
    }

    @Test
    // Robolectric loops on a text field in a dialog on a display wider than 320dp: portrait here.
    @Config(qualifiers = "w320dp-h900dp")
    fun e11SubtitlesFromALocalFileTheServersSearchAndThePortalsService() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        File("stubs/emby/subtitles/star-voyage.eng.srt").copyTo(File(downloads, "star-voyage.eng.srt"), true)
        playMovie()
        // Paused, the controls stay shown.
        clickDescribed("暂停")
        fun loadedTrack(name: Regex) {
            // The picker closes once its file is handed over (a server download takes a while).
            until("picker closed") { compose.onAllNodesWithText("选择外挂字幕").fetchSemanticsNodes().isEmpty() }
            click("字幕")
            shows("SRT ·", name)
        }
        click("字幕")
        click("加载外部字幕")
        click("文件夹 · Download")
        click("star-voyage.eng.srt")
        loadedTrack(Regex("SRT · star-voyage\\.eng\\.srt"))
        click("加载外部字幕")
        click("服务器字幕 · 中文")
        click("星际远航.简体中文")
        loadedTrack(Regex("SRT · online-\\d+\\.srt"))
        // The portal's subtitle service: its first search (the title) finds no work on the stand-in; a work lists
        // its subtitles, which the portal serves.
        click("加载外部字幕")
        click("在线搜索字幕")
        shows("没有找到字幕")
        compose.onNode(hasSetTextAction() and hasText("星际远航")).performTextReplacement("star-voyage")
        click("字幕库")
        click("2 个字幕文件")
        click("star-voyage.chi.srt")
        loadedTrack(Regex("SRT · [0-9a-f]{64}\\.srt"))
    }

    @Test
    // A TV's height: the server's subtitles come below the picker's storage list.
    @Config(qualifiers = "w960dp-h540dp-land")
    fun e11AServerSubtitleIsInReachOnATvScreen() {
        playMovie()
        clickDescribed("暂停")
        click("字幕")
        click("加载外部字幕")
        click("服务器字幕 · 英文")
        shows("Star Voyage English")
        compose.onNode(hasText("Star Voyage English", substring = true)).performScrollTo().assertIsDisplayed()
    }

    @Test
    fun playerSettingsAreSavedAndKept() {
        playMovie()
        clickDescribed("暂停")
        clickDescribed("设置")
        // The switch and the slider that follow their titles.
        fun after(title: String, control: SemanticsMatcher): SemanticsNodeInteraction {
            val label = compose.onNode(hasText(title, substring = true)).fetchSemanticsNode()
            val siblings = label.parent!!.children
            val target = siblings.drop(siblings.indexOfFirst { it.id == label.id }).first { control.matches(it) }
            return compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id })
        }
        after("精细拖动进度", isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        after("快进快退", hasProgressBarRangeInfo(ProgressBarRangeInfo(10f, 5f..60f, 10))).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        click("保存")
        until("saved") { vm.state.value.playerPreferences.let { it.detailedSeeking && it.seekStepSeconds == 30 } }
        val stored = EmbyPlayerPreferencesStore(app.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE)).load()
        assertTrue(stored.detailedSeeking)
        assertEquals(30, stored.seekStepSeconds)
    }

    @Test
    // As e11: the routes dialog holds text fields.
    @Config(qualifiers = "w320dp-h900dp")
    fun e2RoutesAreAddedTestedAndSwitchedInThePlayer() {
        playMovie()
        clickDescribed("暂停")
        clickDescribed("Chromecast")
        // The same server under a second port.
        val secondPort = emby.start().port
        compose.onNode(hasSetTextAction() and hasText("Emby 服务器地址", substring = true)).performTextInput("http://emby.media-one.example:$secondPort")
        click("保存线路")
        // The dialog tests the routes again once the list changed.
        until("tested") { vm.state.value.let { s -> s.routes.size == 2 && s.routes.all { s.routeHealth[it.id]?.status == EmbyRouteTestStatus.ONLINE } } }
        shows("推荐")
        val second = vm.state.value.routes.first { it.url.contains(":$secondPort") }
        compose.onAllNodes(hasText("使用") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        until("switched") { vm.state.value.activeRouteId == second.id && vm.state.value.playbackSource?.url?.contains(":$secondPort") == true }
    }

    @Test
    fun p12TheNotificationsAndPictureInPictureTogglesReachThePlayerAndTheSessionFollows() {
        playMovie()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun text() = notifications.allNotifications.lastOrNull()?.extras?.getCharSequence("android.text")?.toString()
        until("session playing") { text() == "Emby · 正在播放" }
        // As the notification's button does: the receiver hands the action to PlaybackCommandBus.
        PlaybackActionReceiver().onReceive(app, Intent(ACTION_PLAYBACK_TOGGLE))
        until("paused") { text() == "Emby · 已暂停" }
        PlaybackActionReceiver().onReceive(app, Intent(ACTION_PLAYBACK_TOGGLE))
        until("playing again") { text() == "Emby · 正在播放" }
        assertEquals("星际远航", notifications.allNotifications.last().extras.getCharSequence("android.title").toString())
        // Home while playing: the activity asks for its picture-in-picture window, whose action toggles the player too.
        scenario.onActivity {
            InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it)
            assertTrue(it.isInPictureInPictureMode)
        }
        PictureInPictureActionReceiver().onReceive(app, Intent(ACTION_PIP_TOGGLE_PLAYBACK))
        until("paused from the window") { text() == "Emby · 已暂停" }
    }

    @Test
    fun e19ASilverDropFallsWhileWatchingAndItsClaimIsCreditedToTheWallet() {
        playMovie()
        lateinit var portalViewModel: PortalViewModel
        scenario.onActivity { portalViewModel = ViewModelProvider(it)[PortalViewModel::class.java] }
        val before = portalViewModel.state.value.wallet.balance
        // The first drop falls after 8 to 15 minutes of watching, counted on the composition's clock, which the test moves on.
        compose.mainClock.advanceTimeBy(902_000)
        val coin = hasContentDescription("领取银元", substring = true)
        until("coin") { compose.onAllNodes(coin).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(coin).performSemanticsAction(SemanticsActions.OnClick)
        until("credited") { portalViewModel.state.value.wallet.balance == before + SILVER_DROP_AMOUNT }
    }
}
