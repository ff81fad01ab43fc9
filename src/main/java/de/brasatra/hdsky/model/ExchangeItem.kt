/*
 * Holds a single exchange record: its direction, amount, status and time.
 */
package de.brasatra.hdsky.model

data class ExchangeItem(
    val direction: String,
    val amount: Long,
    val status: String,
    val time: String,
)
