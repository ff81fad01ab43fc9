/*
 * Drives GameLobbyScreen from GameLobbyController against the portal stub. The first test starts a
 * zhajinhua table and waits until the lobby lists three games, then checks the table line. It then
 * enters sort mode, drags the zhajinhua card below the showhand card and moves it back with the
 * second card's 上移, reading the persisted order through loadLobbyOrder each time. The second test
 * has user 10002 open a tenhalf table at 1000 and checks that the join amount field keeps 报名
 * disabled at 50 and enables it at 500. That click passes the round id, a true join flag and the
 * amount to the open callback.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.GameLobbyScreen
import de.brasatra.hdsky.ui.screens.LobbyEntry
import de.brasatra.hdsky.ui.screens.loadLobbyOrder
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.portal.PortalStub

/** G1: the lobby lists each table game's tables from the portal stand-in; its games are reordered by dragging and by 上移/下移. The lobby's tenhalf stake range. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class GameLobbyJobTest {
    @get:Rule
    val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = portal.close()

    @Test
    fun theLobbyShowsTheTablesAndKeepsADraggedAndAMovedOrder() {
        val api = PortalApi(app)
        runBlocking {
            api.signInAs("10001", printed)
            api.gameAction(GameKind.ZHAJINHUA, "start", 300)
        }
        val lobby = GameLobbyController(api, MainScope())
        compose.setContent {
            val lobbyState by lobby.state.collectAsState()
            GameLobbyScreen(PortalUiState(), lobbyState, false, true, {}, {}, {}, { _, _, _, _ -> }, { _, _ -> }, {})
        }
        compose.runOnIdle { lobby.refresh() }
        // The lobby is expected to hold three games before any table text is checked; idling the
        // main looper lets the refresh result land in the state.
        compose.waitUntil(10_000) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); lobby.state.value.games.size == 3 }
        compose.onNodeWithText("牌桌 #1").assertExists()
        // Stake 300, one of six seats taken, and a pot equal to that single stake.
        compose.onNodeWithText("底注 300 · 1/6 人 · 奖池 300").assertExists()
        // Only the table the signed-in user started offers 继续.
        compose.onAllNodesWithText("继续").assertCountEquals(1)

        // Sort mode: long-press the zhajinhua card and drag it most of a card's height down, past the showhand card's middle.
        compose.onNodeWithText("调整顺序").performClick()
        compose.onNodeWithText("长按卡片拖动，或使用箭头调整位置").assertExists()
        val card = compose.onAllNodesWithText("炸金花")[0]
        // step is the vertical distance between the two cards' positions, so it spans one card
        // plus the gap after it.
        val step = compose.onAllNodesWithText("梭哈")[0].fetchSemanticsNode().positionInRoot.y - card.fetchSemanticsNode().positionInRoot.y
        card.performTouchInput { down(center) }
        // Holding the pointer down while the test clock advances a second turns the press into a
        // long press, which starts the drag.
        compose.mainClock.advanceTimeBy(1_000)
        // Ten moves of 7% of step add up to 70% of the gap, which passes the next card's middle
        // without reaching the card after it.
        card.performTouchInput { repeat(10) { moveBy(Offset(0f, step * 0.07f)) } }
        card.performTouchInput { up() }
        // loadLobbyOrder reads the saved order from the app context, so this checks what was
        // persisted, not only the list on screen.
        compose.runOnIdle {
            assertEquals(listOf(LobbyEntry.SHOWHAND, LobbyEntry.ZHAJINHUA), loadLobbyOrder(app).take(2))
        }
        // The second card's 上移 puts zhajinhua first again, saved at once; the first card has none to take.
        compose.onAllNodesWithContentDescription("上移")[0].assertIsNotEnabled()
        compose.onAllNodesWithContentDescription("上移")[1].performClick()
        compose.onNodeWithText("完成").performClick()
        compose.runOnIdle {
            assertEquals(listOf(LobbyEntry.ZHAJINHUA, LobbyEntry.SHOWHAND), loadLobbyOrder(app).take(2))
        }
    }

    @Test
    fun aTenhalfStakeOutsideTheLobbysRangeKeepsTheJoinButtonOff() {
        val api = PortalApi(app)
        val roundId = runBlocking {
            api.signInAs("10002", printed)
            // The table is started as 10002, and 10001 signs in again before the lobby loads, so
            // the viewer is not seated there; the round id is kept to compare with the callback's
            // arguments.
            api.gameAction(GameKind.TENHALF, "start", 1000).roundId.also { api.signInAs("10001", printed) }
        }
        val opened = mutableListOf<Triple<Long, Boolean, Long>>()
        val lobby = GameLobbyController(api, MainScope())
        compose.setContent {
            val lobbyState by lobby.state.collectAsState()
            // The fourth callback records each open request as round id, join flag and amount.
            GameLobbyScreen(PortalUiState(), lobbyState, false, true, {}, {}, {}, { _, table, join, amount -> opened += Triple(table.roundId, join, amount) }, { _, _ -> }, {})
        }
        compose.runOnIdle { lobby.refresh() }
        compose.waitUntil(10_000) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20); lobby.state.value.games.size == 3 }
        val amount = compose.onNode(hasSetTextAction() and hasText("加入金额"))
        amount.performTextReplacement("50")
        // 50 lies outside the stake range the lobby accepts for this table, so the button stays
        // disabled.
        compose.onNodeWithText("报名").assertIsNotEnabled()
        amount.performTextReplacement("500")
        compose.onNodeWithText("报名").assertIsEnabled().performClick()
        // One click yields exactly one request: this round, join true, amount 500.
        assertEquals(listOf(Triple(roundId, true, 500L)), opened)
    }

}
