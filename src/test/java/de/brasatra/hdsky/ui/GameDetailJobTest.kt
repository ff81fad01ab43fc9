/*
 * Renders GameDetailScreen on its own with game state fetched from the portal stub, passing
 * callbacks that either record what the page asks for or forward it to PortalApi. The first test
 * has user 10002 open a table and user 10001 view the game, then checks the listed table, the
 * sign-up click and the create row's ante limits. The second saves auto-signup through the page's
 * form, then has 10002 open a table and reads 10001's seat state for it from the portal.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.PortalUiState
import de.brasatra.hdsky.ui.screens.GameDetailScreen
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.portal.PortalStub

/**
 * G2: a game's page shows the portal stand-in's tables of that game; its create row keeps an ante outside the game's range off.
 * G8: auto-signup set on the page seats its user at the next table in its range.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h2400dp")
class GameDetailJobTest {
    @get:Rule
    val compose = createComposeRule()
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = portal.close()

    @Test
    fun theZhajinhuaPageListsItsTablesAndCreatesOneWithinTheAnteRange() {
        val api = PortalApi(app)
        // Another user opens the table, so the viewer sees a table they can join, not their own.
        val (roundId, game) = runBlocking {
            api.signInAs("10002", printed)
            val roundId = api.gameAction(GameKind.ZHAJINHUA, "start", 200).roundId
            api.signInAs("10001", printed)
            roundId to api.game(GameKind.ZHAJINHUA)
        }
        val opened = mutableListOf<Pair<Long, Boolean>>()
        val actions = mutableListOf<Triple<String, Long, Long>>()
        compose.setContent {
            GameDetailScreen(
                PortalUiState(selectedGame = GameKind.ZHAJINHUA, game = game), GameLeaderboardUiState(), { _, _, _, _, _, _ -> }, { _, _, _, _, _ -> }, {},
                { _, table, join, _ -> opened += table.roundId to join }, { action, amount, round -> actions += Triple(action, amount, round) }, { _, _ -> }, { _, _ -> },
            )
        }
        compose.onNodeWithText("牌桌 #$roundId").assertExists()
        // The table shows its ante and one of six seats taken.
        compose.onNodeWithText("底注 200 · 1/6 人").assertExists()
        compose.onNodeWithText("报名").performClick()
        // The sign-up button opens that table with join set to true.
        assertEquals(listOf(roundId to true), opened)

        val ante = compose.onNode(hasSetTextAction() and hasText("底注"))
        ante.performTextReplacement("50")
        // An ante of 50 is outside the game's range, so creating stays disabled.
        compose.onNodeWithText("创建牌桌").assertIsNotEnabled()
        ante.performTextReplacement("300")
        compose.onNodeWithText("创建牌桌").assertIsEnabled().performClick()
        // Creating with ante 300 calls the action with round 0, as no table exists yet.
        assertEquals(listOf(Triple("start", 300L, 0L)), actions)
    }

    @Test
    fun autoSignupSavedOnThePageSeatsItsUserAtTheNextTableInRange() {
        val api = PortalApi(app)
        val game = runBlocking { api.signInAs("10001", printed); api.game(GameKind.ZHAJINHUA) }
        compose.setContent {
            GameDetailScreen(
                PortalUiState(selectedGame = GameKind.ZHAJINHUA, game = game), GameLeaderboardUiState(),
                { kind, enabled, min, max, rounds, _ -> runBlocking { api.setGameAutoSignup(kind, enabled, min, max, rounds) } }, { _, _, _, _, _ -> }, {},
                { _, _, _, _ -> }, { _, _, _ -> }, { _, _ -> }, { _, _ -> },
            )
        }
        // The first toggle on the page switches auto-signup on.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onNode(hasSetTextAction() and hasText("最低底注")).performTextReplacement("200")
        // A maximum below the minimum keeps saving disabled.
        compose.onNode(hasSetTextAction() and hasText("最高底注")).performTextReplacement("100")
        compose.onNodeWithText("保存并开启自动报名").assertIsNotEnabled()
        compose.onNode(hasSetTextAction() and hasText("最高底注")).performTextReplacement("1000")
        // One round of auto-signup is enough for the single table opened below.
        compose.onNode(hasSetTextAction() and hasText("自动报名局数")).performTextReplacement("1")
        compose.onNodeWithText("保存并开启自动报名").performClick()

        val seat = runBlocking {
            api.signInAs("10002", printed)
            // An ante of 300 lies between the saved 200 and 1000, so the portal seats 10001
            // automatically.
            val roundId = api.gameAction(GameKind.ZHAJINHUA, "start", 300).roundId
            api.signInAs("10001", printed)
            api.game(GameKind.ZHAJINHUA).tables.single { it.roundId == roundId }.action
        }
        // Viewed as 10001, the new table's action reads joined.
        assertEquals("joined", seat)
    }

}
