/*
 * Loads landscape artwork for a media item by trying the backdrop URL, then the landscape URLs,
 * with blanks and duplicates dropped. Each URL is checked in the memory cache first and fetched
 * only once the interaction budget reports idle. The first bitmap wider than 1.25 times its height
 * is returned, or null if none qualifies.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.graphics.Bitmap
import androidx.core.graphics.drawable.toBitmap
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.request.SuccessResult
import de.brasatra.hdsky.model.EmbyMediaItem
import java.security.MessageDigest
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

suspend fun loadLandscapeArtwork(
    context: Context,
    item: EmbyMediaItem,
    width: Int = 960,
    software: Boolean = true,
): Bitmap? {
    // A width of 640 or less selects the 640 tier; for example, 1280 selects 960 and requests
    // 960x540.
    val targetWidth = if (width <= 640) 640 else 960
    return listOf(item.backdropUrl).plus(item.landscapeUrls)
        .filter { it.isNotBlank() }
        .distinct()
        .firstNotNullOfOrNull { url ->
            currentCoroutineContext().ensureActive()
            val key = if (targetWidth == 640) EmbyLoadedArtwork.key(url, true) else "hero:960x540:$url"
            // Only clearly landscape images are accepted
            val cached = HDSkyImageCache.loader(context).memoryCache?.get(MemoryCache.Key(key))?.bitmap
                ?.takeIf { it.width > it.height * 1.25 }
            if (cached != null) return@firstNotNullOfOrNull cached
            while (!TvInteractionBudget.isIdle(180)) delay(50)
            val request = ImageRequest.Builder(context)
                .data(url)
                .size(targetWidth, targetWidth * 9 / 16)
                .allowHardware(!software)
                .memoryCacheKey(key)
                .build()
            val result = HDSkyImageCache.loader(context).execute(request) as? SuccessResult
            // A failed or non-landscape result yields null, so firstNotNullOfOrNull moves on to
            // the next URL.
            result?.drawable?.toBitmap()?.takeIf { it.width > it.height * 1.25 }?.apply { prepareToDraw() }
        }
}

/**
 * Returns the lowercase hex of the SHA-256 of the string's UTF-8 bytes, 64 characters.
 */
internal fun digest(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }
