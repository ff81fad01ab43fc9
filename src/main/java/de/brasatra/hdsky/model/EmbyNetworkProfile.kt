/*
 * Network description whose defaults are an unknown, unmetered transport with zero latency and
 * jitter.
 */
package de.brasatra.hdsky.model

data class EmbyNetworkProfile(
    val transport: String = "unknown",
    val metered: Boolean = false,
    val routeLatencyMs: Long = 0,
    val jitterMs: Long = 0
)
