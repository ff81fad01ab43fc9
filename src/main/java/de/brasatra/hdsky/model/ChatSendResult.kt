/*
 * Pairs a ChatSnapshot with an optional ChatTransfer and ChatRandomDrop, both null unless
 * supplied.
 */
package de.brasatra.hdsky.model

data class ChatSendResult(
    val chat: ChatSnapshot,
    val transfer: ChatTransfer? = null,
    val randomDrop: ChatRandomDrop? = null
)
