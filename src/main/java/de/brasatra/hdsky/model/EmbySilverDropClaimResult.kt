/*
 * Result of a claim; built with no arguments it reads as amount zero and not claimed.
 */
package de.brasatra.hdsky.model

data class EmbySilverDropClaimResult(
    val amount: Long = 0L,
    val claimed: Boolean = false
)
