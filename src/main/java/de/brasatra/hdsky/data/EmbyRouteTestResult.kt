/*
 * Holds the latency, in milliseconds, measured for a single route probe.
 */
package de.brasatra.hdsky.data

data class EmbyRouteTestResult(
    val latencyMs: Long,
)
