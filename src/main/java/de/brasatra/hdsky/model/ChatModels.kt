package de.brasatra.hdsky.model

// Deduplicates messages by id, keeps them ordered by id and retains only the newest 80.
fun mergeChatSnapshot(current: ChatSnapshot, incoming: ChatSnapshot): ChatSnapshot {
    // associateBy keeps the last value per id, so incoming copies replace current ones.
    val merged = (current.messages + incoming.messages)
        .associateBy { it.id }
        .values
        .sortedBy { it.id }
        .takeLast(80)
    // With no merged messages, incoming's lastMessageId is kept.
    return incoming.copy(
        messages = merged,
        selfNickname = incoming.selfNickname.ifBlank { current.selfNickname },
        lastMessageId = merged.lastOrNull()?.id ?: incoming.lastMessageId,
    )
}
