/*
 * Immutable value pairing a challenge string with a deep link and an expiry.
 */
package de.brasatra.hdsky.model

data class TelegramChallenge(
    val challenge: String,
    val deepLink: String,
    val expiresIn: Int,
)
