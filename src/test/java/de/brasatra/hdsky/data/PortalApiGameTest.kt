/*
 * Exercises PortalApi's game calls against a PortalStub server whose clock the tests move forward.
 * Field initialisers start the server and set the portal endpoint property before PortalApi is
 * built. They also collect the server's log lines in printed, which signInAs is given. One test
 * ages the CSRF token by three hours and checks that a game action refreshes it and still
 * succeeds. The other follows a showhand round from signup through dealing, viewing the own cards
 * and folding.
 */
package de.brasatra.hdsky.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.signInAs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.portal.PortalStub

@RunWith(RobolectricTestRunner::class)
class PortalApiGameTest {
    private val portal = PortalStub().start().also { System.setProperty("hdsky.endpoint.portal", it.url) }
    private val printed = mutableListOf<String>().also { list -> portal.log = { list += it } }
    private val api = PortalApi(ApplicationProvider.getApplicationContext<Context>())

    @After
    fun stop() = portal.close()

    @Test
    fun aStaleCsrfTokenIsRefreshedOnceAndTheGameActionRepeated() = runBlocking {
        api.signInAs("10001", printed)
        val stale = api.csrfToken
        // Moving the server clock three hours on leaves the held CSRF token stale on the server
        // side.
        portal.clockOffsetMs += TimeUnit.HOURS.toMillis(3)

        val game = api.gameAction(GameKind.ZHAJINHUA, "start", 200)

        // The action succeeded with a different token, so the API fetched a new one and repeated
        // the call.
        assertNotEquals(stale, api.csrfToken)
        assertTrue(game.selfJoined)
        assertEquals(200L, game.amount)
        assertEquals(12_300L, api.wallet().wallet.balance)
    }

    @Test
    fun parseGameMapsAShowhandAnswerToTheModelsNames() = runBlocking {
        api.signInAs("10001", printed)
        val opened = api.gameAction(GameKind.SHOWHAND, "start", 100)
        assertEquals("joined", opened.tables.single().action)
        // The opened round reports bet limits of 100 to 10,000.
        assertEquals(100L to 10_000L, opened.minAmount to opened.maxAmount)
        // Thirty seconds later the signup phase is over, so the next read shows the dealt round.
        portal.clockOffsetMs += TimeUnit.SECONDS.toMillis(30)

        // Signup is over: the stand-in's house player sits down, two cards each, and it is the starter's turn.
        val dealt = api.game(GameKind.SHOWHAND, opened.roundId)
        // Players are destructured in order: the own row first, then the house player.
        val (self, house) = dealt.players
        assertEquals("星河" to "系统玩家", self.name to house.name)
        assertTrue(dealt.selfJoined && dealt.selfIsTurn && !dealt.selfSeen)
        assertFalse(house.cards.first().faceUp)
        assertTrue(house.handHidden)
        // Fold is listed in actionMeta as destructive.
        assertTrue("view_hand" in dealt.actions && dealt.actionMeta.any { it.key == "fold" && it.destructive })

        // The own hole card once viewed: the self row takes the own cards, all face up.
        val viewed = api.gameAction(GameKind.SHOWHAND, "view_hand", roundId = opened.roundId)
        assertTrue(viewed.selfSeen)
        assertEquals(viewed.cards, viewed.players.first { it.isSelf }.cards)
        assertTrue(viewed.cards.size == 2 && viewed.cards.all { it.faceUp })

        // A fold leaves the house alone: the round is settled into the history, under the title the dialog matches.
        val settled = api.gameAction(GameKind.SHOWHAND, "fold", roundId = opened.roundId)
        val entry = settled.history.first()
        // The title is passed as the assertion message, so a failure shows what was received.
        assertTrue(entry.title, entry.title.startsWith("梭哈 #${opened.roundId} · 系统玩家"))
        assertTrue(entry.participated)
        // Worked: two stakes of 100 make the pot 200, and folding loses the own 100, shown as
        // -100.
        assertEquals("奖池 200 · 我的结算 -100", entry.summary)
        assertEquals("系统玩家", settled.lastResult)
        assertEquals("弃牌成功", settled.actionMessage)
    }
}
