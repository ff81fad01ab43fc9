/*
 * An episode together with server and episode counts for one update.
 */
package de.brasatra.hdsky.data

data class TvEmbyUpdate(val primary: TvEmbyEpisode, val serverCount: Int, val episodeCount: Int)
