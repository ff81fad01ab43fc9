/*
 * Checks that a zhajinhua round started through PortalApi appears on GameLeaderboardSection once
 * GameLeaderboardController refreshes. The test signs in, starts a round at stake 300 and composes
 * the section from the controller's state flow. It expects the empty text before any refresh, then
 * refreshes and polls until today's rows are non-empty. Finally it checks the row's name, round
 * count and stake, and checks the total board after a click.
 */
package de.brasatra.hdsky.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.ui.screens.GameLeaderboardSection
import de.brasatra.hdsky.signInAs
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.portal.PortalStub

/** G9: the game's leaderboard, today's and the total board, from what the portal stand-in booked for the tables. */
@RunWith(RobolectricTestRunner::class)
class GameLeaderboardJobTest {
    @get:Rule
    val compose = createComposeRule()
    /**
     * The stub starts and the endpoint property is set during field initialisation, before the
     * test builds PortalApi(app), so the API picks up the stub's URL.
     */
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    /**
     * Collects every line the stub logs; signInAs is handed this list.
     */
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun stop() = portal.close()

    @Test
    fun aStakedTableShowsOnTheBoards() {
        val api = PortalApi(app)
        runBlocking {
            api.signInAs("10001", printed)
            api.gameAction(GameKind.ZHAJINHUA, "start", 300)
        }
        // MainScope dispatches on the main looper, which Robolectric only advances when it is
        // idled, so the wait loop below idles it by hand.
        val boards = GameLeaderboardController(api, MainScope())
        compose.setContent {
            val state by boards.state.collectAsState()
            GameLeaderboardSection(GameKind.ZHAJINHUA, state.snapshot)
        }
        compose.onNodeWithText("暂无可展示的榜单数据").assertExists()
        compose.runOnIdle { boards.refresh() }
        compose.waitUntil(10_000) {
            // Idling lets the refresh coroutine resume on the main looper, and the 20 ms sleep
            // gives the stub's HTTP thread time to answer between polls.
            shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20)
            boards.state.value.snapshot.zhajinhua.today.rows.isNotEmpty()
        }
        compose.onNodeWithText("星河").assertExists()
        compose.onNodeWithText("1 局").assertExists()
        // One round at stake 300 books -300 for the signed-in player.
        compose.onNodeWithText("-300").assertExists()
        compose.onNodeWithText("总榜").performClick()
        compose.onNodeWithText("星河").assertExists()
        compose.onNodeWithText("已展示 1 名用户 · 结算后自动同步").assertExists()
    }
}
