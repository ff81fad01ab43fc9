/*
 * Pairs an Emby work with its watch-history entry for resuming.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyHistoryEntry

data class TvEmbyResume(val source: TvEmbyWork, val progress: EmbyHistoryEntry)
