/*
 * Keeps one process-wide Coil image loader for media posters and warms its caches before images
 * are shown. The loader is built on the first call to loader and then reused, so prefetch and
 * every other caller share one memory cache and one disk cache. prefetch turns a set of media
 * items into a capped number of fixed-size background requests whose results are only stored in
 * those caches.
 */
package de.brasatra.hdsky.data

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import coil.request.ImageRequest
import de.brasatra.hdsky.model.EmbyMediaItem

object HDSkyImageCache {
    private const val PREFETCH_WIDTH_PX = 320
    private const val PREFETCH_HEIGHT_PX = 480
    private const val MAX_PREFETCH_IMAGE_COUNT = 12

    /**
     * Volatile, so the unlocked read in loader sees a loader that another thread published.
     */
    @Volatile
    private var sharedLoader: ImageLoader? = null

    fun loader(context: Context): ImageLoader {
        val existing = sharedLoader
        if (existing != null) return existing

        // Checking again inside the lock stops two threads that both read null from building two
        // loaders with separate caches.
        return synchronized(this) {
            sharedLoader ?: ImageLoader.Builder(context.applicationContext)
                .respectCacheHeaders(false)
                .crossfade(false)
                .components {
                    add(EmbyMissingArtworkInterceptor(context.applicationContext))
                }
                .memoryCache {
                    // A tenth of the heap, kept between 8 MiB and 32 MiB.
                    val runtimeMaxMemory = Runtime.getRuntime().maxMemory()
                    val targetBytes = runtimeMaxMemory / 10L
                    // For example, a 512 MiB heap gives a target of about 51 MiB, which is capped
                    // to 32 MiB, while a 64 MiB heap gives 6.4 MiB, which is raised to 8 MiB.
                    val cappedBytes = targetBytes.coerceIn(
                        minimumValue = 8L * 1024L * 1024L,
                        maximumValue = 32L * 1024L * 1024L,
                    )

                    MemoryCache.Builder(context.applicationContext)
                        .maxSizeBytes(cappedBytes.toInt())
                        .build()
                }
                .diskCache {
                    // Posters go to their own directory under the app cache, limited to 256 MiB.
                    DiskCache.Builder()
                        .directory(context.applicationContext.cacheDir.resolve("emby_poster_cache_v2"))
                        .maxSizeBytes(256L * 1024L * 1024L)
                        .build()
                }
                .build()
                .also { sharedLoader = it }
        }
    }

    fun prefetch(context: Context, items: Iterable<EmbyMediaItem>) {
        val imageLoader = loader(context)
        // Blank URLs are dropped and duplicates merged before the limit, so all twelve slots go to
        // distinct posters. enqueue returns at once and no listener reads the result.
        items.asSequence()
            .map { it.posterUrl }
            .filter { it.isNotBlank() }
            .distinct()
            .take(MAX_PREFETCH_IMAGE_COUNT)
            .forEach { imageUrl ->
                imageLoader.enqueue(
                    ImageRequest.Builder(context.applicationContext)
                        .data(imageUrl)
                        .size(PREFETCH_WIDTH_PX, PREFETCH_HEIGHT_PX)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .build()
                )
            }
    }
}
