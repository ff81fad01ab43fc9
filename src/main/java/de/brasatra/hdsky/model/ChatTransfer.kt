/*
 * Holds a transfer's amount, fee, recipient nickname and message; both numeric fields default to
 * zero.
 */
package de.brasatra.hdsky.model

data class ChatTransfer(
    val amount: Long = 0,
    val recipientNickname: String = "社区用户",
    val fee: Long = 0,
    val message: String = ""
)
