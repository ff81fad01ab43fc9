/*
 * Immutable value holding a random drop's key, amount, bonus amount and message, all defaulting
 * empty.
 */
package de.brasatra.hdsky.model

data class ChatRandomDrop(
    val eventKey: String = "",
    val amount: Long = 0,
    val bonusAmount: Long = 0,
    val message: String = ""
)
