/*
 * Keeps the latest seekable SeekMap with a known duration for each source URL and converts between
 * playback time and byte offset. Time to bytes reads the first seek point the map returns, while
 * bytes to time binary-searches the duration for the latest time whose seek point lies at or
 * before the offset.
 */
package de.brasatra.hdsky.media

import androidx.media3.common.C
import androidx.media3.extractor.SeekMap
import java.util.concurrent.ConcurrentHashMap

/** Latest seekable [SeekMap] by source URL. */
object EmbyMediaSeekMapRegistry {
  private const val BINARY_SEARCH_STEPS = 40

  private val maps = ConcurrentHashMap<String, SeekMap>()

  fun update(sourceUrl: String, seekMap: SeekMap) {
    if (seekMap.isSeekable && seekMap.durationUs != C.TIME_UNSET) {
      maps[sourceUrl] = seekMap
    }
  }

  fun bytePosition(sourceUrl: String, positionMs: Long): Long? {
    val seekMap = maps[sourceUrl] ?: return null
    val safePositionMs = positionMs.coerceAtLeast(0L)
    // Caps the milliseconds so that multiplying by 1000 cannot overflow.
    val clampedPositionMs =
      safePositionMs.coerceAtMost(Long.MAX_VALUE / 1_000L)
    return seekMap
      .getSeekPoints(clampedPositionMs * 1_000L)
      .first
      .position
      .coerceAtLeast(0L)
  }

  fun timeMs(sourceUrl: String, bytePosition: Long): Long? {
    val seekMap = maps[sourceUrl] ?: return null
    val durationUs = seekMap.durationUs
    if (durationUs <= 0L || durationUs == C.TIME_UNSET) {
      return null
    }

    var low = 0L
    var high = durationUs
    // Forty halvings narrow a two-hour range of 7.2e9 µs to under 1 µs.
    repeat(BINARY_SEARCH_STEPS) {
      val middle = low + (high - low) / 2
      if (seekMap.getSeekPoints(middle).first.position <= bytePosition) {
        low = middle
      } else {
        high = middle
      }
    }
    return low / 1_000L
  }
}
