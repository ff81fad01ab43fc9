/*
 * Sync outcome: whether a cookie remains, whether it changed, and any error.
 */
package de.brasatra.hdsky.data

data class HDSkyCookieSyncResult(
    val hasCookie: Boolean,
    val changed: Boolean = false,
    val error: String? = null,
)
