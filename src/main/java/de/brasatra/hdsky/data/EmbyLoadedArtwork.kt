/*
 * Remembers, per identity, the URL that last loaded, and reads decoded bitmaps from Coil's memory
 * cache by orientation and URL.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.graphics.Bitmap
import coil.memory.MemoryCache

object EmbyLoadedArtwork {
    /**
     * Access-ordered, so reads reorder too; past 2,048 entries the least recently used is evicted.
     */
    private val successes = object : LinkedHashMap<String, String>(128, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean = size > 2_048
    }

    fun key(url: String, landscape: Boolean): String = "watch:${if (landscape) "640x360" else "320x480"}:$url"

    @Synchronized
    fun selected(identity: String): String? = successes[identity]

    @Synchronized
    fun loaded(identity: String, url: String) {
        successes[identity] = url
    }

    fun bitmap(context: Context, url: String, landscape: Boolean): Bitmap? =
        HDSkyImageCache.loader(context).memoryCache?.get(MemoryCache.Key(key(url, landscape)))?.bitmap
}
