/*
 * Runs the lucky wheel and horse flows on GameDetailScreen wired to a live PortalViewModel against
 * the portal stub. openGame builds the view model from the session signIn saved, waits for
 * authentication, selects the game and composes the screen with the model's callbacks. see polls
 * the main looper until a text appears. The lucky test spins once and then three times, following
 * the free spins from 10 to 9 to 6. The horse tests adopt, feed, walk, rename, exhaust and revive
 * a horse, then join, create and leave races, moving the stub's clock between steps.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.screens.GameDetailScreen
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.portal.PortalStub

/** G10–G12 against the portal stand-in: the game page for LUCKY and HORSE, fed and driven by PortalViewModel as the shell joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class MiniGameJobsTest {
    @get:Rule
    val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A single PortalApi serves signIn and the direct horse calls, so those calls run as the user
     * signed in last.
     */
    private val api = PortalApi(app)
    /**
     * Kept so stop() can shut the view model down; it stays null if a test never opens a game.
     */
    private var vm: PortalViewModel? = null

    @After
    fun stop() {
        // The view model is shut down before the stub it talks to is closed.
        vm?.shutdown()
        portal.close()
    }

    private fun signIn(uid: String) = runBlocking {
        api.signInAs(uid, printed)
    }

    /** Waits for the app: the view model resumes on the main looper, which the test thread runs. */
    private fun see(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    /** The signed-in app on the game's page, composed as GamesScreen composes it with the view model's members. */
    private fun openGame(kind: GameKind) {
        val vm = PortalViewModel(app).also { vm = it }
        // The game is selected only once the view model is authenticated.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); vm.state.value.authenticated }
        vm.selectGame(kind)
        compose.setContent {
            val state by vm.state.collectAsState()
            val leaderboard by vm.gameLeaderboards.state.collectAsState()
            GameDetailScreen(
                state, leaderboard, vm::setGameAutoSignup, vm::setGameAutoStart, {}, { _, _, _, _ -> },
                vm::gameAction, vm::horseAction, vm::horseRaceAction, onRefresh = { vm.selectGame(state.selectedGame) },
            )
        }
    }

    /**
     * Finds a text field by the label text it shows.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun spinTheWheelOnceAndThenThreeTimes() {
        signIn("10001")
        openGame(GameKind.LUCKY)
        see("免费次数 10 · 每抽 2,000 银元")

        compose.onNodeWithText("开始抽奖").performClick()
        see("本次结果：1 抽", substring = true)
        see("免费次数 9 · 每抽 2,000 银元")

        // The count field's label carries the remaining free spins, so after one spin it reads 9.
        field("抽奖次数 · 免费 9").performTextReplacement("3")
        compose.onNodeWithText("开始抽奖").performClick()
        see("本次结果：3 抽", substring = true)
        // Three spins take the free count from 9 to 6.
        see("免费次数 6 · 每抽 2,000 银元")
        compose.onNodeWithText("幸运转盘 · 3 抽").assertExists()
        compose.onNodeWithText("幸运转盘 · 1 抽").assertExists()
    }

    @Test
    fun adoptFeedWalkRenameAndReviveAHorse() {
        signIn("10001")
        openGame(GameKind.HORSE)
        see("认养")
        // Adoption stays disabled while the name field is empty.
        compose.onNodeWithText("认养").assertIsNotEnabled()
        field("马匹名字").performTextInput("赤兔")
        compose.onNodeWithText("认养").performClick()
        see("赤兔 · Lv.1")

        compose.onNodeWithText("干草").performClick()
        see("喂马 1/3 次 · 遛马 0/4 次")
        compose.onNodeWithText("遛马").performClick()
        see("喂马 1/3 次 · 遛马 1/4 次")

        // Renaming is disabled until a new name is typed.
        compose.onNodeWithText("修改").assertIsNotEnabled()
        field("新名字").performTextInput("白龙")
        compose.onNodeWithText("修改").performClick()
        see("白龙 · Lv.1")

        // Five races at 1 silver each empty the horse's satiety; it falls and can only be revived.
        repeat(5) {
            // Each race is started directly through the API, and the stub's clock moves 61 s on
            // after each.
            runBlocking { api.horseRaceAction("start", 1) }
            portal.clockOffsetMs += 61_000
        }
        // The screen picks up the fall only when the stable is refreshed.
        compose.onNodeWithText("刷新马厩").performClick()
        see("已倒下")
        compose.onNodeWithText("遛马").assertIsNotEnabled()
        compose.onNodeWithText("复活 白龙").performClick()
        see("健康")
        compose.onNodeWithText("遛马").assertIsEnabled()
    }

    @Test
    fun joinAPlayerRaceStartOneAndJoinAndLeaveTheOfficialRace() {
        signIn("10002")
        // 10002 adopts a horse and opens a race at 200 before 10001 signs in, so 10001 finds a
        // race with one entrant.
        runBlocking { api.horseAction("adopt", "青骢"); api.horseRaceAction("start", 200) }
        signIn("10001")
        runBlocking { api.horseAction("adopt", "赤兔") }
        openGame(GameKind.HORSE)

        see("1/6 人 · 报名额 200", substring = true)
        compose.onNodeWithText("加入本局").performClick()
        see("2/6 人 · 报名额 200", substring = true)
        // Once joined, the button shows 已报名 and is disabled.
        compose.onNodeWithText("已报名").assertIsNotEnabled()

        // Past the first race in stub time, the refreshed page offers 创建比赛 again.
        portal.clockOffsetMs += 61_000
        compose.onNodeWithText("刷新马厩").performClick()
        see("创建比赛")
        field("报名额").performTextReplacement("300")
        compose.onNodeWithText("创建比赛").performClick()
        see("1/6 人 · 报名额 300", substring = true)

        compose.onNodeWithText("免费报名").performClick()
        see("已报名今日官方赛")
        compose.onNodeWithText("退出").performClick()
        // Leaving the official race brings back the free signup button.
        see("免费报名")
    }
}
