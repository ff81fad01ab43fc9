package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.ChatMessage
import de.brasatra.hdsky.model.ChatSnapshot
import org.junit.Assert.assertEquals
import org.junit.Test

class ChatAndTurnRulesTest {
    private fun messages(ids: LongRange) = ids.map { ChatMessage(id = it, text = "m$it") }

    @Test
    fun theTimelineKeepsTheNewestEightyMessagesOncePerIdInOrder() {
        ChatTimelineStore.clear()
        ChatTimelineStore.merge(ChatSnapshot(messages = messages(1L..50L), selfNickname = "星河", lastMessageId = 50))
        // A later page overlaps the first and arrives out of order; its copies replace the kept ones,
        // and a blank nickname keeps the known one.
        val later = messages(40L..100L).reversed().map { it.copy(text = "new${it.id}") }
        ChatTimelineStore.merge(ChatSnapshot(messages = later, selfNickname = "", lastMessageId = 100))

        val timeline = ChatTimelineStore.snapshot.value
        assertEquals((21L..100L).toList(), timeline.messages.map { it.id })
        assertEquals("new40", timeline.messages.first { it.id == 40L }.text)
        assertEquals(100L, timeline.lastMessageId)
        assertEquals("星河", timeline.selfNickname)
        ChatTimelineStore.clear()
    }
}
