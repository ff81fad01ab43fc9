/*
 * Pairs one download rate with one upload rate, both defaulting to zero.
 */
package de.brasatra.hdsky.model

data class DownloaderSpeedSample(
    val downloadRate: Long = 0L,
    val uploadRate: Long = 0L
)
