/*
 * Result of testing one route; the defaults (IDLE status, zero latency) describe a route that has
 * not been tested yet.
 */
package de.brasatra.hdsky.model

data class EmbyRouteHealth(
    val status: EmbyRouteTestStatus = EmbyRouteTestStatus.IDLE,
    val latencyMs: Long = 0L,
    val errorMessage: String = ""
)
