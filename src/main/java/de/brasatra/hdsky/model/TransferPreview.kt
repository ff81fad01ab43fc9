/*
 * Pairs a transfer's recipient, amount and resulting balance with a confirmation token.
 */
package de.brasatra.hdsky.model

data class TransferPreview(
    val recipientName: String,
    val recipientUid: Long,
    val amount: Long,
    val balanceAfter: Long,
    val confirmationToken: String
)
