/*
 * Runs table-game flows on the full MainShellTabContent, fed by a PortalViewModel and the other
 * tab view models, against the portal stub. Each test first calls signIn so the session cookie is
 * saved. openGames then builds fresh view models, composes the shell, waits for authentication and
 * selects the Games tab. The helpers poll the main looper in 50 ms steps: until waits for a
 * condition, shows for visible text, tap for the index-th enabled clickable node, and back goes
 * through the activity's back dispatcher. The stub's clockOffsetMs shifts its time so that signups
 * stay open or run out when a test needs it.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.AppTab
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.signInAs
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.portal.PortalStub

/** G3–G6 on the Games tab as MainShellTabContent joins it to PortalViewModel, against the portal stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class GameTableJobsTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    /**
     * Appends happen under a lock because the stub logs from its own threads.
     */
    private val printed = mutableListOf<String>().also { list -> portal.log = { synchronized(list) { list += it } } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Focus flag that the shell writes through the lambda passed to MainShellTabContent; tab()
     * clears it before each tab switch.
     */
    private val focused = mutableStateOf(false)
    /**
     * Assigned by openGames; anything that reads vm must run after it.
     */
    private lateinit var vm: PortalViewModel

    @After
    fun stop() = portal.close()

    /** Signs [uid] in through the stand-in; the session cookie is the app's saved one. */
    private fun signIn(uid: String): PortalApi = PortalApi(app).also { api ->
        runBlocking {
            api.signInAs(uid, printed)
        }
    }

    /** The shell's tab content for the saved session, with the Games tab chosen. */
    private fun openGames() {
        // PortalViewModel starts from the session signIn saved, so signIn must come before
        // openGames.
        vm = PortalViewModel(app)
        val emby = EmbyViewModel(app)
        val downloader = DownloaderViewModel(app)
        val site = SiteResourcesViewModel(app)
        val dice = DiceForumViewModel(app)
        compose.setContent {
            val state by vm.state.collectAsState()
            val chatOpen by vm.chatOpen.collectAsState()
            val chatCollapsed by vm.chatCollapsed.collectAsState()
            val chat by vm.gameChat.state.collectAsState()
            val lobby by vm.gameLobby.state.collectAsState()
            val boards by vm.gameLeaderboards.state.collectAsState()
            val diceState by dice.state.collectAsState()
            val embyState by emby.state.collectAsState()
            val downloaderState by downloader.state.collectAsState()
            // Voice starts from the saved GameAudioSettings value; g6 checks that the profile
            // switch changes that saved value.
            val voice = remember { mutableStateOf(GameAudioSettings.isVoiceEnabled(app)) }
            MainShellTabContent(
                state, vm, null, focused.value, { focused.value = it }, chatOpen, chatCollapsed, chat, lobby, boards,
                createDiceForumBindings(diceState, dice, site, vm) { focused.value = it }, false, embyState, emby, {}, {},
                downloaderState, site, downloader, {}, {}, voice, LocalContext.current,
            )
        }
        // The tab is chosen only once the view model reports it is authenticated.
        until { vm.state.value.authenticated }
        tab(AppTab.GAMES)
    }

    /** What the navigation rail does on a tab's choice. */
    private fun tab(tab: AppTab) = compose.runOnIdle { focused.value = false; vm.selectTab(tab) }

    private fun back() = compose.runOnIdle { compose.activity.onBackPressedDispatcher.onBackPressed() }

    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        // idleFor runs looper tasks due within the next 50 ms, delayed ones included, and the
        // sleep then gives network threads time to answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20); condition()
    }

    private fun shows(text: String) = until { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String, index: Int = 0, substring: Boolean = false) {
        // Requiring an enabled clickable node skips disabled buttons with the same text, so index
        // counts only pressable ones.
        val button = hasText(text, substring) and hasClickAction() and isEnabled()
        // Waits for more than index matches, so the indexed lookup below cannot fall out of range.
        until { compose.onAllNodes(button).fetchSemanticsNodes().size > index }
        compose.onAllNodes(button)[index].performClick()
    }

    @Test
    fun g3CreatesATableOfEachGameFromTheLobby() {
        signIn("10001")
        openGames()
        listOf("炸金花", "梭哈", "十点半").forEachIndexed { index, name ->
            until { compose.onAllNodes(hasText("直接创建") and isEnabled()).fetchSemanticsNodes().size == 3 }
            tap("直接创建", index)
            // Tables are numbered from 1 in creation order, so the index-th one created is
            // #index+1.
            shows("当前牌局 #${index + 1}")
            compose.onNodeWithText("当前牌局 #${index + 1}", substring = true).assertExists()
            compose.onAllNodesWithText(name).onFirst().assertExists()
            compose.onNodeWithText("已报名", substring = true).assertExists()
            back()
        }
        // Afterwards the user sits at one table of each game, giving three 继续 buttons.
        until { compose.onAllNodesWithText("继续").fetchSemanticsNodes().size == 3 }
    }

    @Test
    fun g4SpectatesJoinsAndSwitchesTables() {
        val other = signIn("10002")
        // Two zhajinhua tables by 10002 at stakes 200 and 300; first and second hold their round
        // ids.
        val (first, second) = runBlocking {
            other.gameAction(GameKind.ZHAJINHUA, "start", 200).roundId to other.gameAction(GameKind.ZHAJINHUA, "start", 300).roundId
        }
        portal.clockOffsetMs = -3_600_000 // the tables' signup stays open while the test runs
        signIn("10001")
        openGames()
        shows("牌桌 #$second")
        // The first enabled 观战 opens table #first as a spectator, as the next assertion shows.
        tap("观战")
        shows("观战中")
        compose.onNodeWithText("#$first").assertExists()
        back()
        // The first 报名 seats the user at #first; after going back, the next one seats them at
        // #second.
        tap("报名")
        shows("等待牌桌操作")
        compose.onNodeWithText("#$first").assertExists()
        back()
        tap("报名")
        shows("等待牌桌操作")
        compose.onNodeWithText("#$second").assertExists()
        back()
        tap("切换")
        // 切换 leads back to #first, so the test waits for its number before the waiting text.
        until { compose.onAllNodesWithText("#$first").fetchSemanticsNodes().isNotEmpty() }
        shows("等待牌桌操作")
    }

    @Test
    fun g5PlaysAHandOfEachGameToTheSettlement() {
        val api = signIn("10001")
        val kinds = listOf(GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF)
        // One table per kind at stake 300, started before the screen opens so the lobby lists all
        // three.
        val rounds = runBlocking { kinds.map { api.gameAction(it, "start", 300).roundId } }
        openGames()
        portal.clockOffsetMs = 21_000 // the signups run out: the stand-in's house player sits down at each table and the cards are dealt
        listOf("炸金花" to listOf("看牌", "发起比牌"), "梭哈" to listOf("查看暗牌", "梭哈 "), "十点半" to listOf("停牌")).forEachIndexed { index, (name, actions) ->
            until { compose.onAllNodes(hasText("继续") and hasClickAction()).fetchSemanticsNodes().size == 3 - index }
            tap("继续")
            shows("现在轮到你操作")
            if (name == "十点半") shows(" 点 · 停牌") // the house player's seat tells that it stood
            // After 看牌 the test waits for 点数 before pressing the next action.
            actions.forEach { action -> tap(action, substring = true); if (action == "看牌") shows("点数") }
            shows("参与牌局结算")
            // The settlement line names the game and the round id kept in rounds.
            shows("$name #${rounds[index]} · ")
            tap("确认", substring = true)
            shows("上局赢家")
            back()
        }
    }

    @Test
    fun g6SpeaksTheHandAndCloudLinesUntilTheVoiceIsSwitchedOff() {
        val played = mutableListOf<DataSource>()
        // Records every media source the app prepares; each one gets a 100 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { source -> synchronized(played) { played += source }; ShadowMediaPlayer.MediaInfo(100, 0) }
        // Builds the android.resource URI of a raw resource by name, in the form the recorded
        // sources are compared against.
        fun clip(name: String) = DataSource.toDataSource("android.resource://${app.packageName}/${app.resources.getIdentifier(name, "raw", app.packageName)}")
        fun heard(name: String) = synchronized(played) { clip(name) in played }
        runBlocking { signIn("10001").gameAction(GameKind.ZHAJINHUA, "start", 300) }
        openGames()
        tap("继续")
        // The clock moves past signup only after the table is open, so the deal happens while it
        // is shown.
        portal.clockOffsetMs = 21_000
        tap("看牌")
        // Any hand-type clip counts, since the test does not fix which hand is dealt.
        until { listOf("leopard", "straight_flush", "flush", "straight", "pair", "high_card").any { heard("zhajinhua_type_$it") } }
        tap("台词")
        tap("😏 嘲讽")
        shows("“就这？”")
        until { heard("zhajinhua_cloud_taunt_0") }

        back()
        tab(AppTab.PROFILE)
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("游戏语音提示"))
        val row = compose.onNodeWithText("游戏语音提示").fetchSemanticsNode().boundsInRoot
        val switches = compose.onAllNodes(isToggleable())
        // Picks the toggle whose vertical centre lies within 40 px of the label row's bounds, so
        // the switch beside 游戏语音提示 is clicked.
        switches[switches.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.center.y in row.top - 40f..row.bottom + 40f }].performClick()
        shows("已静音")
        assertFalse(GameAudioSettings.isVoiceEnabled(app))

        // The count so far; any clip prepared after this would raise it.
        val heardBefore = synchronized(played) { played.size }
        tab(AppTab.GAMES)
        tap("继续")
        tap("台词")
        tap("😎 得意")
        shows("“今天手气不错”")
        until { !vm.state.value.busy }
        // After the action finishes, two more seconds of looper time let any delayed clip get
        // prepared before the count is compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(heardBefore, synchronized(played) { played.size })
    }
}
