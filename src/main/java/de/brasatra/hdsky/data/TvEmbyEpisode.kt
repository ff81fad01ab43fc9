/*
 * Pairs a TvEmbyWork with a Long timestamp, compared by value as a data class.
 */
package de.brasatra.hdsky.data

data class TvEmbyEpisode(val source: TvEmbyWork, val timestamp: Long)
