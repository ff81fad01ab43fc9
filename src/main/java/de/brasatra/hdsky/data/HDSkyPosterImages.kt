/*
 * Loads resource posters through a second shared Coil loader with its own disk cache, adding site
 * headers and falling back to other hosts when a poster fails. imageLoader builds the loader once
 * on first use. request and prefetch both build their requests through requestBuilder, which sets
 * Referer and User-Agent, an optional session cookie, and a disk cache key tied to the original
 * URL. prefetch tries each poster's candidates one request at a time and moves on only from
 * onError. clear empties both caches of the shared loader.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.net.Uri
import coil.ImageLoader
import coil.disk.DiskCache
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import de.brasatra.hdsky.model.SiteTorrent

object HDSkyPosterImages {
    private const val CACHE_DIRECTORY = "hdsky_resource_posters"
    private const val MAX_DISK_CACHE_BYTES = 192L * 1024 * 1024
    /**
     * No more than this many distinct poster URLs are prefetched per call.
     */
    private const val MAX_PREFETCH_COUNT = 18
    private const val PREFETCH_WIDTH_PX = 600
    private const val PREFETCH_HEIGHT_PX = 900
    private const val USER_AGENT = "Mozilla/5.0 HDSkyAndroid/0.5.0"

    @Volatile
    private var sharedLoader: ImageLoader? = null

    fun imageLoader(context: Context): ImageLoader {
        sharedLoader?.let { return it }

        // Same pattern as a volatile read followed by a locked recheck, so concurrent first calls
        // end up sharing one loader.
        return synchronized(this) {
            sharedLoader ?: buildImageLoader(context.applicationContext).also { sharedLoader = it }
        }
    }

    /**
     * A Douban image URL gives the original followed by the same path on each other listed host,
     * and any other URL gives a one-element list.
     */
    fun candidates(url: String): List<String> = hdSkyPosterCandidates(url)

    fun request(
        context: Context,
        originalUrl: String,
        candidateUrl: String,
    ): ImageRequest {
        // Unlike prefetch, this adds a 160 ms crossfade, sets no fixed size and attaches no
        // failure listener, so this request alone never tries another candidate.
        return requestBuilder(
            context = context,
            originalUrl = originalUrl,
            candidateUrl = candidateUrl,
        )
            .crossfade(160)
            .build()
    }

    fun prefetch(context: Context, torrents: List<SiteTorrent>) {
        val applicationContext = context.applicationContext
        val loader = imageLoader(applicationContext)
        torrents
            .asSequence()
            .map { it.posterUrl }
            .filter { it.isNotBlank() }
            .distinct()
            .take(MAX_PREFETCH_COUNT)
            .forEach { posterUrl -> prefetchCandidate(applicationContext, loader, posterUrl, candidates(posterUrl), 0) }
    }

    fun clear(context: Context) {
        val loader = imageLoader(context.applicationContext)
        // Both caches are nullable, and the safe calls skip whichever one is absent.
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
    }

    // Tries the candidates in order, moving to the next one whenever a request fails.
    private fun prefetchCandidate(
        context: Context,
        loader: ImageLoader,
        originalUrl: String,
        posterUrls: List<String>,
        candidateIndex: Int,
    ) {
        // Past the last candidate getOrNull returns null and the chain stops, so a poster that
        // fails on every host is silently skipped. For example, an img1 Douban URL gives four
        // candidates, and a fourth error reaches index 4 and returns.
        val candidateUrl = posterUrls.getOrNull(candidateIndex) ?: return
        loader.enqueue(
            requestBuilder(
                context = context,
                originalUrl = originalUrl,
                candidateUrl = candidateUrl,
            )
                .size(PREFETCH_WIDTH_PX, PREFETCH_HEIGHT_PX)
                .listener(
                    object : ImageRequest.Listener {
                        override fun onStart(request: ImageRequest) = Unit

                        override fun onCancel(request: ImageRequest) = Unit

                        // Each retry is a new request enqueued from this callback, so candidates
                        // are tried strictly one after another and never in parallel.
                        override fun onError(request: ImageRequest, result: ErrorResult) {
                            prefetchCandidate(
                                context = context,
                                loader = loader,
                                originalUrl = originalUrl,
                                posterUrls = posterUrls,
                                candidateIndex = candidateIndex + 1,
                            )
                        }

                        override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
                    }
                )
                .build(),
        )
    }

    private fun requestBuilder(
        context: Context,
        originalUrl: String,
        candidateUrl: String,
    ): ImageRequest.Builder {
        val builder = ImageRequest.Builder(context)
            .data(candidateUrl)
            .addHeader("Referer", "https://hdsky.me/")
            .addHeader("User-Agent", USER_AGENT)

        // The cookie is added only for https hdsky.me URLs, so other hosts get only Referer and
        // User-Agent, and a blank cookie adds no header.
        if (isHDSkyUrl(candidateUrl)) {
            HDSkySessionStore(context.applicationContext)
                .loadCookie()
                .takeIf { it.isNotBlank() }
                ?.let { builder.addHeader("Cookie", it) }
        }

        // The disk cache key uses the original URL so every fallback candidate shares one entry.
        return builder
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .diskCacheKey("hdsky-poster|$originalUrl")
    }

    private fun isHDSkyUrl(url: String): Boolean {
        // When the scheme or host is null, the nullable equals returns false, so such URLs count
        // as not HDSky.
        val uri = Uri.parse(url)
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals("hdsky.me", ignoreCase = true)
    }

    private fun buildImageLoader(context: Context): ImageLoader {
        // With cache headers ignored, posters stay on disk even when the server marks them as
        // uncacheable, and no memory cache or interceptor is set, so Coil's defaults apply.
        return ImageLoader.Builder(context)
            .respectCacheHeaders(false)
            .diskCache {
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve(CACHE_DIRECTORY))
                    .maxSizeBytes(MAX_DISK_CACHE_BYTES)
                    .build()
            }
            .build()
    }
}
