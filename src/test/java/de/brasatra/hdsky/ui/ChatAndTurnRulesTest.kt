package de.brasatra.hdsky.ui

import de.brasatra.hdsky.GameTurnService
import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatReply
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks three rules: the chat timeline merge, when GameTurnService.TurnWatcher reports the user's
 * turn, and which replies repliesToSelf picks.
 */
class ChatAndTurnRulesTest {
    private fun messages(ids: LongRange) = ids.map { ChatMessage(id = it, text = "m$it") }

    @Test
    fun theTimelineKeepsTheNewestEightyMessagesOncePerIdInOrder() {
        // ChatTimelineStore is a shared singleton, so the test clears it before and after itself.
        ChatTimelineStore.clear()
        ChatTimelineStore.merge(ChatSnapshot(messages = messages(1L..50L), selfNickname = "星河", lastMessageId = 50))
        // A later page overlaps the first and arrives out of order; its copies replace the kept ones,
        // and a blank nickname keeps the known one.
        val later = messages(40L..100L).reversed().map { it.copy(text = "new${it.id}") }
        ChatTimelineStore.merge(ChatSnapshot(messages = later, selfNickname = "", lastMessageId = 100))

        val timeline = ChatTimelineStore.snapshot.value
        // Ids 1 to 100 are merged and only the newest 80 are kept: 21 to 100, in ascending order.
        assertEquals((21L..100L).toList(), timeline.messages.map { it.id })
        assertEquals("new40", timeline.messages.first { it.id == 40L }.text)
        assertEquals(100L, timeline.lastMessageId)
        assertEquals("星河", timeline.selfNickname)
        ChatTimelineStore.clear()
    }

    @Test
    fun aTurnIsReportedWhenItBecomesTheUsersAndAgainOnlyForANewRoundOrRevision() {
        val watcher = GameTurnService.TurnWatcher()
        val waiting = GameSnapshot(kind = "zhajinhua", active = true, roundId = 7, selfJoined = true, revision = "7-1")
        val mine = waiting.copy(selfIsTurn = true, revision = "7-2")

        assertFalse(watcher.becameOwnTurn(GameKind.ZHAJINHUA, waiting))
        assertTrue(watcher.becameOwnTurn(GameKind.ZHAJINHUA, mine))
        // The same snapshot again, with no new round or revision, is not reported.
        assertFalse(watcher.becameOwnTurn(GameKind.ZHAJINHUA, mine))
        assertTrue(watcher.becameOwnTurn(GameKind.ZHAJINHUA, mine.copy(revision = "7-4")))
        // Each kind is watched apart; a watcher who sits at no seat has no turn.
        assertFalse(watcher.becameOwnTurn(GameKind.SHOWHAND, mine.copy(kind = "showhand", selfJoined = false)))
        // Ten-and-a-half offers its turn through the actions alone.
        val tenhalf = GameSnapshot(kind = "tenhalf", active = true, roundId = 3, actions = listOf("hit", "stand"))
        assertTrue(watcher.becameOwnTurn(GameKind.TENHALF, tenhalf))
        // With only "emote" among the actions, the snapshot counts as no turn.
        assertFalse(watcher.becameOwnTurn(GameKind.TENHALF, tenhalf.copy(actions = listOf("emote"))))
    }

    @Test
    fun onlyNewRepliesByOthersToTheUsersOwnMessagesAreNotified() {
        val toMe = ChatReply(id = 1, isSelf = true)
        val found = GameTurnService.repliesToSelf(
            listOf(
                ChatMessage(id = 4, replyTo = toMe),
                ChatMessage(id = 5, replyTo = toMe),
                ChatMessage(id = 6, replyTo = toMe, isSelf = true),
                ChatMessage(id = 7, replyTo = ChatReply(id = 2, isSelf = false)),
                ChatMessage(id = 8),
            ),
            afterId = 4,
        )
        // Only id 5 remains. Id 4 is not after afterId, 6 is the user's own, 7 replies to someone
        // else and 8 replies to nothing.
        assertEquals(listOf(5L), found.map { it.id })
    }
}
