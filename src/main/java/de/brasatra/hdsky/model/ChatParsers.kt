/*
 * Turns server JSON into chat models. parseChat reads the nested chat object into a ChatSnapshot,
 * and parseChatSendResult reuses it and adds optional transfer and random-drop results. Missing
 * keys fall back to the same defaults as the model constructors, so incomplete input yields
 * default values rather than exceptions.
 */
package de.brasatra.hdsky.model

import org.json.JSONArray
import org.json.JSONObject

fun parseChat(root: JSONObject): ChatSnapshot {
    // A missing chat object or messages array yields an empty snapshot instead of failing.
    val chat = root.optJSONObject("chat") ?: JSONObject()
    val items = chat.optJSONArray("messages") ?: JSONArray()
    val messages = buildList {
        for (index in 0 until items.length()) {
            // Non-object entries are skipped, so the result can be shorter than the array.
            val item = items.optJSONObject(index) ?: continue
            // A reply's isSelf stays null when the key is absent, which keeps "unknown" apart from
            // false.
            add(
                ChatMessage(
                    id = item.optLong("id", 0),
                    nickname = item.optString("nickname", "社区用户"),
                    avatarUrl = item.optString("avatarUrl", ""),
                    text = item.optString("text", ""),
                    createdAtMs = item.optLong("createdAtMs", 0),
                    isSelf = item.optBoolean("isSelf", false),
                    isAssistant = item.optBoolean("isAssistant", false),
                    source = item.optString("source", "app"),
                    replyTo = item.optJSONObject("replyTo")?.let { reply ->
                        ChatReply(
                            id = reply.optLong("id", 0),
                            isSelf = reply.takeIf { it.has("isSelf") }?.optBoolean("isSelf", false),
                            nickname = reply.optString("nickname", "社区用户"),
                            avatarUrl = reply.optString("avatarUrl", ""),
                            text = reply.optString("text", ""),
                        )
                    },
                    roomType = item.optString("roomType", "lobby"),
                    gameKind = item.optString("gameKind", ""),
                    roundId = item.optLong("roundId", 0),
                ),
            )
        }
    }
    return ChatSnapshot(
        messages = messages,
        selfNickname = chat.optString("selfNickname", "社区用户"),
        lastMessageId = chat.optLong("lastMessageId", 0),
        hasMore = chat.optBoolean("hasMore", false),
        refreshedAtMs = chat.optLong("refreshedAtMs", 0),
    )
}

fun parseChatSendResult(root: JSONObject): ChatSendResult =
    ChatSendResult(
        chat = parseChat(root),
        transfer = root.optJSONObject("transfer")?.let {
            // The transfer fields are positional: amount, recipient nickname, fee, then message.
            ChatTransfer(it.optLong("amount", 0), it.optString("recipientNickname", "社区用户"), it.optLong("fee", 0), it.optString("message", ""))
        },
        randomDrop = root.optJSONObject("randomDrop")?.let {
            // The bonus is clamped to zero or more. A drop whose amount is 0 or below becomes
            // null, so an amount of 0 gives no randomDrop.
            ChatRandomDrop(
                eventKey = it.optString("eventKey", ""),
                amount = it.optLong("amount", 0),
                bonusAmount = it.optLong("bonusAmount", 0).coerceAtLeast(0),
                message = it.optString("message", ""),
            )
        }?.takeIf { it.amount > 0 },
    )
