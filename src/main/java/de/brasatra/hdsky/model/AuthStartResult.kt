/*
 * Holds the display name and expiry returned when authentication starts.
 */
package de.brasatra.hdsky.model

data class AuthStartResult(
    val displayName: String,
    val expiresIn: Int,
)
