/*
 * Tracker record in which only url is required; tier defaults to -1.
 */
package de.brasatra.hdsky.model

data class QbTracker(
    val url: String,
    val status: Int = 0,
    val tier: Int = -1,
    val message: String = "",
    val peers: Int = 0,
    val seeds: Int = 0,
    val leeches: Int = 0
)
