/*
 * Immutable status value; the profile defaults to null and the error to an empty string.
 */
package de.brasatra.hdsky.model

data class TelegramStatus(
    val status: String,
    val profile: PortalProfile? = null,
    val error: String = "",
)
