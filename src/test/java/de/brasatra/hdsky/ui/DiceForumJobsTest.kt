/*
 * Signs in against PortalStub with a site cookie, then drives DiceForumViewModel through
 * DiceForumScreen or calls DiceForumApi directly. The tests cover round records, a manual bet, an
 * auto-bet run through start, pause, resume and stop, a bet whose reply is lost, and validation
 * before sending. The view models resume on the main looper, so every wait goes through until,
 * which idles that looper before each check. The endpoint property is set while PortalStub starts,
 * before any API object is built.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.DiceForumApi
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.backupHDSkyCookie
import de.brasatra.hdsky.model.DiceBetKind
import de.brasatra.hdsky.model.DiceBetLine
import de.brasatra.hdsky.model.DiceBetLineStatus
import de.brasatra.hdsky.model.DiceMyBet
import de.brasatra.hdsky.ui.screens.DiceForumScreen
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.portal.PortalStub

/** G13: the dice forum against the portal stand-in, through DiceForumViewModel and DiceForumScreen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class DiceForumJobsTest {
    @get:Rule
    val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = portal.close()

    /** Waits for the app's answers: the view models resume on the main looper, which the test thread runs. */
    private fun until(condition: () -> Boolean) =
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    private fun signInWithSiteCookie() = runBlocking {
        val api = PortalApi(app)
        api.signInAs("10001", printed)
        // The stored site cookie is what the dice calls need, on top of the portal sign-in.
        api.backupHDSkyCookie("uid=10001; pass=secret")
    }

    @Test
    fun recordsBetsAndAutoBetOnTheDiceScreen() {
        signInWithSiteCookie()
        // The stub's clock moves 2 × 180000 ms ahead, and the screen then shows rounds 2 and 3.
        portal.clockOffsetMs += 2 * 180_000L
        val dice = DiceForumViewModel(app)
        compose.setContent {
            val state by dice.state.collectAsState()
            DiceForumScreen(
                state, {}, {}, dice::refresh, dice::toggleBet, dice::setAmount, dice::submitBets, dice::setAutoRounds,
                dice::toggleAutoPause, dice::startAutoBet, dice::pauseAutoBet, dice::stopAutoBet, dice::consumeMessage,
                dice::consumeError,
            )
        }
        compose.runOnIdle { dice.setScreenActive(true) }
        until { dice.state.value.records.size == 2 }
        compose.onNodeWithText("掷骰子 第 2 期").assertExists()
        compose.onNodeWithText("掷骰子 第 3 期").assertExists()

        // Tick 大 300 and 豹子 50, submit and confirm: each line shows its status, the round its bets.
        val ticks = compose.onAllNodes(isToggleable())
        val fields = compose.onAllNodes(hasSetTextAction())
        ticks[1].performClick()
        fields[1].performTextInput("300")
        ticks[2].performClick()
        fields[2].performTextInput("50")
        // The total shown is the sum of the entered amounts, 300 + 50.
        compose.onNodeWithText("合计 350").assertExists()
        compose.onNodeWithText("本页投注").performClick()
        compose.onNodeWithText("提交").performClick()
        // The overview that the submit reloads lands before the auto-bet starts, so it can't hide the run's state.
        until { dice.state.value.currentRound?.myBets?.size == 2 && !dice.state.value.refreshing }
        compose.onNodeWithText("大 成功 · 豹子 成功").assertExists()
        compose.onNodeWithText("已下注：大 300 · 豹子 50").assertExists()

        // Auto-bet over 5 rounds: start, pause, resume, stop.
        fields[4].performTextInput("5")
        compose.onNodeWithText("开始自动下注").performClick()
        until { dice.state.value.autoBet.running }
        compose.onNodeWithText("VPS 运行中").assertExists()
        compose.onNodeWithText("0/5 轮").assertExists()
        compose.onNodeWithText("暂停").performClick()
        until { dice.state.value.autoBet.paused }
        compose.onNodeWithText("VPS 已暂停").assertExists()
        compose.onNodeWithText("继续自动下注").performClick()
        until { dice.state.value.autoBet.running }
        // Resumed in the round that the run has bet on already: no second bet there.
        compose.runOnIdle { dice.refresh() }
        // The check needs four bets: the two placed by hand plus the two the run placed in this
        // round.
        until { (dice.state.value.currentRound?.myBets?.size ?: 0) >= 4 && !dice.state.value.refreshing }
        compose.onNodeWithText("已下注：大 300 · 豹子 50 · 大 300 · 豹子 50").assertExists()
        compose.onNodeWithText("停止").performClick()
        until { dice.state.value.autoBet.status == "STOPPED" }
        // The text appears twice, so the test counts both nodes.
        compose.onAllNodesWithText("已停止").assertCountEquals(2)
        compose.onNodeWithText("开始自动下注").assertExists()
    }

    @Test
    fun aLostBetAnswerIsFoundThroughTheStatusPoll() = runBlocking {
        signInWithSiteCookie()
        val api = DiceForumApi(app)
        // The stub drops its reply only to bet submissions that carry a CSRF token. The batch must
        // still come back as success, found through the status poll.
        portal.loseReply = { it.path == "/api/portal/dice/bets" && it.header("X-CSRF-Token") != null }

        val batch = api.submitBets(listOf(DiceBetLine(DiceBetKind.BIG, 200)))

        assertEquals(listOf(DiceBetLineStatus.SUCCESS), batch.lines.map { it.status })
        val overview = api.loadOverview()
        assertEquals(listOf(DiceMyBet(DiceBetKind.BIG, 200)), overview.currentRound?.myBets)
        assertEquals(85_800.0, overview.siteMagic)
    }

    @Test
    fun betLinesAreCheckedBeforeAnythingIsSent() {
        signInWithSiteCookie()
        val dice = DiceForumViewModel(app)
        // Runs a step, submits, then returns the error and consumes it, so each check starts with
        // no error.
        fun errorAfter(step: () -> Unit): String? {
            step()
            dice.submitBets()
            return dice.state.value.error.also { dice.consumeError() }
        }
        // No round has been loaded yet, so submitting fails before any line is checked.
        assertEquals("当前没有开放下注的掷骰子主题，请刷新后重试", errorAfter {})
        dice.refresh()
        until { dice.state.value.currentRound != null }
        assertEquals("请至少选择一个下注选项", errorAfter {})
        assertEquals("请输入大的有效金额", errorAfter { dice.toggleBet(DiceBetKind.BIG) })
        assertEquals("请输入大的有效金额", errorAfter { dice.setAmount(DiceBetKind.BIG, "0") })
        assertEquals("请输入豹子的有效金额", errorAfter { dice.setAmount(DiceBetKind.BIG, "30"); dice.toggleBet(DiceBetKind.TRIPLE) })
        // Every submit failed validation, so no bet results were recorded.
        assertEquals(emptyList<Any>(), dice.state.value.betResults)
    }
}
