/*
 * Carries a cookie string, a presence flag and an update time. With the defaults, there is no
 * cookie, the string is empty and the time is zero.
 */
package de.brasatra.hdsky.model

data class HDSkyCookieCloud(
    val hasCookie: Boolean = false,
    val cookie: String = "",
    val updatedAtMs: Long = 0L
)
