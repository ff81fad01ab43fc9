package de.brasatra.hdsky.data

/**
 * A list or detail page as the portal relay (or a direct fetch) returns it. cachedAtMs is 0 when
 * the page was not served from the relay's cache time.
 */
data class HDSkySiteResourceRelayResult(
    val html: String,
    val fromCache: Boolean,
    val cacheStale: Boolean,
    val cachedAtMs: Long,
)
