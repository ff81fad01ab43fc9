/*
 * Pairs a location with a USN string, as found in SSDP discovery messages.
 */
package de.brasatra.hdsky.cast

internal data class SsdpRecord(
    val location: String,
    val usn: String
)
