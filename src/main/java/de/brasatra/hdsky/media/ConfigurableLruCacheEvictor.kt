/*
 * Evicts the least recently touched spans to hold a cache under a byte limit that can change at
 * run time. Cache callbacks keep a running size and a touch-ordered set, and eviction asks the
 * cache to remove the oldest span, counting on the onSpanRemoved callback to shrink both.
 */
package de.brasatra.hdsky.media

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheEvictor
import androidx.media3.datasource.cache.CacheSpan
import java.util.TreeSet

@UnstableApi
internal class ConfigurableLruCacheEvictor(initialMaxBytes: Long) : CacheEvictor {
  /**
   * Key and position break timestamp ties, so distinct spans never compare equal and vanish from
   * the set.
   */
  private val leastRecentlyUsed = TreeSet<CacheSpan>(
    compareBy<CacheSpan> { it.lastTouchTimestamp }
      .thenBy { it.key }
      .thenBy { it.position },
  )

  private var maxBytes = initialMaxBytes
  private var currentSize = 0L
  private var cache: Cache? = null

  fun updateMaxBytes(cache: Cache, newMaxBytes: Long) {
    // The cache monitor is taken first, matching callbacks that arrive while the cache already
    // holds its own lock.
    synchronized(cache) {
      synchronized(this) {
        this.cache = cache
        maxBytes = newMaxBytes
        evictCache()
      }
    }
  }

  override fun requiresCacheSpanTouches(): Boolean = true

  override fun onCacheInitialized() {
    synchronized(this) {
      evictCache()
    }
  }

  override fun onStartFile(cache: Cache, key: String, position: Long, length: Long) {
    synchronized(this) {
      this.cache = cache
      if (length > 0) {
        // With a limit of 100, 90 bytes stored and 20 incoming, the oldest spans go until at most
        // 80 bytes remain.
        while (currentSize + length > maxBytes && leastRecentlyUsed.isNotEmpty()) {
          removeOldest()
        }
      } else {
        evictCache()
      }
    }
  }

  override fun onSpanAdded(cache: Cache, span: CacheSpan) {
    synchronized(this) {
      this.cache = cache
      if (span.isCached) {
        currentSize += span.length
        leastRecentlyUsed.add(span)
        evictCache()
      }
    }
  }

  override fun onSpanRemoved(cache: Cache, span: CacheSpan) {
    synchronized(this) {
      this.cache = cache
      if (span.isCached) {
        currentSize -= span.length
        leastRecentlyUsed.remove(span)
      }
    }
  }

  override fun onSpanTouched(cache: Cache, oldSpan: CacheSpan, newSpan: CacheSpan) {
    synchronized(this) {
      this.cache = cache
      if (oldSpan.isCached) {
        // The timestamp is part of the sort key, so the stale entry must leave before the touched
        // one enters.
        leastRecentlyUsed.remove(oldSpan)
      }
      if (newSpan.isCached) {
        leastRecentlyUsed.add(newSpan)
      }
    }
  }

  private fun evictCache() {
    while (currentSize > maxBytes && leastRecentlyUsed.isNotEmpty()) {
      removeOldest()
    }
  }

  private fun removeOldest() {
    val span = leastRecentlyUsed.firstOrNull() ?: return
    cache?.removeSpan(span)
  }
}
