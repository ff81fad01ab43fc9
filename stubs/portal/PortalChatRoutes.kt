/*
 * Portal stand-in (see PortalStub.kt): the lobby chat and the game-room chats (kept messages, long poll
 * with waitMs, replies, room subscriptions) and the random drop that every fifth message of a day earns
 * while the user has drops left.
 */
package stubs.portal

import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

private class ChatMessage(val id: Long, val user: PortalUser, val text: String, val room: String, val replyTo: ChatMessage?, val at: Long)

fun PortalStub.chatRoutes() {
    val messages = mutableListOf<ChatMessage>()
    val subscriptions = HashMap<Long, MutableSet<String>>()
    val sentToday = HashMap<String, Int>()

    fun PortalRequest.room(values: (String) -> String): String =
        if (values("roomType") == "game") "game/${values("gameKind")}/${values("roundId").ifBlank { "0" }}" else "lobby"

    fun ChatMessage.json(self: PortalUser, withReply: Boolean = true): JSONObject {
        val json = JSONObject().put("id", id).put("nickname", user.displayName).put("avatarUrl", "")
            .put("text", text).put("createdAtMs", at).put("isSelf", user === self).put("isAssistant", false).put("source", "app")
        if (room != "lobby") room.split('/').let { json.put("roomType", "game").put("gameKind", it[1]).put("roundId", it[2].toLong()) }
        if (withReply && replyTo != null) json.put("replyTo", replyTo.json(self, false))
        return json
    }

    fun PortalRequest.snapshot(room: String, afterId: Long, limit: Int): JSONObject {
        val inRoom = messages.filter { it.room == room && it.id > afterId }
        val page = inRoom.takeLast(limit)
        return JSONObject().put("messages", JSONArray(page.map { it.json(user) })).put("selfNickname", user.displayName)
            .put("lastMessageId", messages.lastOrNull { it.room == room }?.id ?: 0).put("hasMore", inRoom.size > page.size).put("refreshedAtMs", now())
    }

    route("GET", "/api/portal/chat/messages") {
        val room = room { query[it].orEmpty() }
        val afterId = query["afterId"]?.toLongOrNull() ?: 0
        val limit = (query["limit"]?.toIntOrNull() ?: 80).coerceIn(1, 80)
        var waitNs = TimeUnit.MILLISECONDS.toNanos((query["waitMs"]?.toLongOrNull() ?: 0L).coerceIn(0L, 20_000L))
        while (waitNs > 0 && messages.none { it.room == room && it.id > afterId }) waitNs = changed.awaitNanos(waitNs)
        JSONObject().put("chat", snapshot(room, afterId, limit))
    }

    route("POST", "/api/portal/chat/messages") {
        val text = body.optString("text").trim()
        if (text.isEmpty()) throw PortalError(400, "消息不能为空", "empty_message")
        if (text.length > 500) throw PortalError(400, "消息过长", "message_too_long")
        val room = room { body.opt(it)?.toString().orEmpty() }
        val replyTo = body.optLong("replyToMessageId").takeIf { it > 0 }?.let { id -> messages.firstOrNull { it.id == id } }
        val message = ChatMessage((messages.lastOrNull()?.id ?: 0) + 1, user, text, room, replyTo, now())
        messages += message
        val reply = JSONObject().put("chat", snapshot(room, message.id - 1, 80))
        val count = sentToday.merge("${user.uid}/${today()}", 1, Int::plus)!!
        if (count % 5 == 0 && user.chatDrops > 0) {
            user.chatDrops--
            user.addLedger("聊天随机掉落", 50, "chat")
            reply.put("randomDrop", JSONObject().put("eventKey", "chat-${message.id}").put("amount", 50).put("bonusAmount", 0)
                .put("message", "聊天掉落：获得 50 银元"))
        }
        reply
    }

    route("POST", "/api/portal/chat/subscription") {
        val room = room { body.opt(it)?.toString().orEmpty() }
        val rooms = subscriptions.getOrPut(user.uid) { mutableSetOf() }
        if (body.optBoolean("enabled")) rooms += room else rooms -= room
        JSONObject().put("subscribed", room in rooms)
    }
}
