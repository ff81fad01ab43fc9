/*
 * Exercises the pure client rules behind the table-game screens: the lobby order kept in shared
 * preferences, seat placement, the own-turn check, matching a round to its settlement and how
 * showhand hands are parsed. Each test builds its input by hand (snapshots, history entries, raw
 * JSON) and asserts what the screen-level function returns, so none needs a running game or
 * server. The only state that carries between calls is the shared preferences file that the
 * lobby-order test writes and reads back.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.brasatra.hdsky.model.GameHistoryEntry
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.parseGame
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The client-side rules that the table-game jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun theLobbyOrderIsKeptWithUnknownAndRepeatedKeysDroppedAndMissingGamesAppended() {
        // With nothing stored yet, the order is simply every entry in declaration order.
        assertEquals(LobbyEntry.entries, loadLobbyOrder(context))
        // Writes the stored key directly rather than through saveLobbyOrder, to feed the loader an
        // unknown key ("poker") and a repeated one ("dice").
        context.getSharedPreferences("game_lobby_settings", Context.MODE_PRIVATE).edit()
            .putString("game_order_v1", "dice,poker,horse,dice").commit()
        // The unknown key and the second "dice" are dropped; the four games the string never named
        // follow, in the order listed here.
        val expected = listOf(LobbyEntry.DICE, LobbyEntry.HORSE, LobbyEntry.ZHAJINHUA, LobbyEntry.SHOWHAND, LobbyEntry.TENHALF, LobbyEntry.LUCKY)
        assertEquals(expected, loadLobbyOrder(context))
        // A list naming only LUCKY, twice, still loads as all six entries with LUCKY first, so
        // repeats collapse and missing games are filled in.
        saveLobbyOrder(context, listOf(LobbyEntry.LUCKY, LobbyEntry.LUCKY))
        assertEquals(LobbyEntry.LUCKY, loadLobbyOrder(context).first())
        assertEquals(6, loadLobbyOrder(context).size)
    }

    @Test
    fun seatsStartBottomCentreAndStayOnTheTable() {
        for (kind in listOf(GameKind.ZHAJINHUA, GameKind.SHOWHAND, GameKind.TENHALF)) {
            // One to ten players for each table game: every count gets exactly that many seats,
            // none shared, each a fraction of the table inside 0..1.
            for (count in 1..10) {
                val seats = tableSeatPositions(kind, count)
                assertEquals(count, seats.size)
                assertEquals("$kind $count", count, seats.toSet().size)
                assertTrue("$kind $count", seats.all { (x, y) -> x in 0f..1f && y in 0f..1f })
            }
        }
        // The own seat (rotated first) sits at the bottom centre.
        val (x, y) = tableSeatPositions(GameKind.SHOWHAND, 4).first()
        assertEquals(0.5f, x, 0.001f)
        assertTrue(y > 0.8f)
        // Zero players yields no seats rather than an error.
        assertTrue(tableSeatPositions(GameKind.ZHAJINHUA, 0).isEmpty())
    }

    @Test
    fun theOwnTurnComesFromTheTurnFlagOrFromTenhalfsOfferedMoves() {
        val zhajinhua = GameSnapshot("ZHAJINHUA", active = true, selfJoined = true, selfIsTurn = true)
        assertTrue(isOwnGameTurn(GameKind.ZHAJINHUA, zhajinhua))
        // The turn flag counts only for a player who has joined.
        assertFalse(isOwnGameTurn(GameKind.ZHAJINHUA, zhajinhua.copy(selfJoined = false)))
        assertFalse(isOwnGameTurn(GameKind.SHOWHAND, zhajinhua.copy(selfIsTurn = false)))
        // LUCKY is never an own turn, even with every flag set.
        assertFalse(isOwnGameTurn(GameKind.LUCKY, zhajinhua))
        // TENHALF ignores selfIsTurn; its turn is read from the moves offered, and "join" alone or
        // an inactive game is not a turn.
        val tenhalf = GameSnapshot("TENHALF", active = true, actions = listOf("hit", "stand"))
        assertTrue(isOwnGameTurn(GameKind.TENHALF, tenhalf))
        assertFalse(isOwnGameTurn(GameKind.TENHALF, tenhalf.copy(actions = listOf("join"))))
        assertFalse(isOwnGameTurn(GameKind.TENHALF, tenhalf.copy(active = false)))
    }

    @Test
    fun aSettlementMatchesItsRoundByIdOrTitleAndIsNotShownTwice() {
        val history = listOf(
            GameHistoryEntry("zhajinhua-8", "炸金花 #8 · 星河", "奖池 400"),
            GameHistoryEntry("history-1", "梭哈 #7 · 系统玩家", "奖池 200"),
        )
        // Round 8 matches the entry whose id is "zhajinhua-8"; round 7 has no such id and is found
        // through "#7" in the title.
        assertEquals("zhajinhua-8", settlementForRound(history, 8, "")?.id)
        assertEquals("history-1", settlementForRound(history, 7, "")?.id)
        // The last argument is the id already shown, so the same settlement is not returned a
        // second time.
        assertNull(settlementForRound(history, 8, "zhajinhua-8"))
        // No entry for round 9, and round 0 never matches anything.
        assertNull(settlementForRound(history, 9, ""))
        assertNull(settlementForRound(history, 0, ""))
        // Round 4 is not the settlement of round 42.
        assertNull(settlementForRound(listOf(GameHistoryEntry("history-2", "炸金花 #42 · 星河", "奖池 1")), 4, ""))
    }

    @Test
    fun showhandRowsCarryAFaceDownHoleCardUntilTheOwnIsViewed() {
        fun card(rank: String) = JSONObject().put("id", rank).put("rank", rank).put("suit", "spade")
        val game = JSONObject().put("game", JSONObject()
            .put("self", JSONObject().put("joined", true).put("seen", false))
            .put("players", org.json.JSONArray()
                .put(JSONObject().put("displayName", "星河").put("isSelf", true).put("cardCount", 2)
                    .put("cardViews", org.json.JSONArray().put(card("K"))))
                .put(JSONObject().put("displayName", "系统玩家").put("cardCount", 3)
                    .put("cardViews", org.json.JSONArray().put(card("9")).put(card("Q"))))))
        // The own row carries cardCount 2 but only one card view, the house row cardCount 3 with
        // two views.
        val (self, house) = parseGame(game, GameKind.SHOWHAND).players
        // The missing card is put in front as a face-down hole card, so the own row reads hidden
        // then the K face up.
        assertEquals(listOf(false, true), self.cards.map { it.faceUp })
        // The house's hole card has an empty rank, placed ahead of the two cards sent, and
        // cardCount stays at the server's 3.
        assertEquals(listOf("", "9", "Q"), house.cards.map { it.rank })
        assertFalse(house.cards.first().faceUp)
        assertEquals(3, house.cardCount)
        // Other games show what the server sends.
        assertEquals(listOf("K"), parseGame(game, GameKind.ZHAJINHUA).players.first().cards.map { it.rank })
    }
}
