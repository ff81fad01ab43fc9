package de.brasatra.hdsky.model

/**
 * Private to this file, so only code here can build or read it.
 */
private data class EpisodeMatch(val season: Int, val startEpisode: Int, val endEpisode: Int, val titleStart: Int)
