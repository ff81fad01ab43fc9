/*
 * Loads and shows an Emby item's poster or landscape artwork inside a rounded box, with a
 * type-based placeholder shown while no bitmap is available. Both public composables delegate to
 * TvArtwork. It builds a deduplicated list of candidate URLs, tries each one through the shared
 * image loader, and keeps the first landscape image that is wide enough, otherwise a fallback. The
 * chosen URL is recorded in EmbyLoadedArtwork under a key built from orientation and URLs, so a
 * later composition can restore the bitmap at once. If nothing loads, a poster flag is set and
 * passed to rememberMetadataSupplement, whose result can change the candidates.
 */
package de.brasatra.hdsky.ui.screens

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.request.ImageRequest
import coil.request.SuccessResult
import de.brasatra.hdsky.data.EmbyLoadedArtwork
import de.brasatra.hdsky.data.EmbyMetadataFallback
import de.brasatra.hdsky.data.HDSkyImageCache
import de.brasatra.hdsky.data.artworkTone
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.ui.HDSkySurfaceDeep
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun EmbyPosterImage(item: EmbyMediaItem, modifier: Modifier) {
    TvArtwork(item, modifier, landscape = false)
}

@Composable
fun EmbyBackdropImage(
    item: EmbyMediaItem,
    modifier: Modifier,
    @Suppress("UNUSED_PARAMETER") widthPx: Int = 640,
    onTone: ((Int) -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    TvArtwork(item, modifier, landscape = true, onTone = onTone, contentScale = contentScale)
}

@Composable
private fun TvArtwork(
    item: EmbyMediaItem,
    modifier: Modifier,
    landscape: Boolean,
    onTone: ((Int) -> Unit)? = null,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current.applicationContext
    // This flag resets when the item id, poster URL or landscape URLs change. It becomes true only
    // after a load pass ends without any bitmap.
    val poster = remember(item.id, item.posterUrl, item.landscapeUrls) { mutableStateOf(false) }
    val metadata = rememberMetadataSupplement(item, poster.value)
    // The metadata poster replaces item.posterUrl only when metadata exists and a poster is
    // wanted. A blank metadata poster still falls back to item.posterUrl.
    val effectivePoster = if ((poster.value || EmbyMetadataFallback.needsPoster(item)) && metadata != null) {
        metadata.poster?.takeIf { it.isNotBlank() } ?: item.posterUrl
    } else {
        item.posterUrl
    }
    val urls = remember(
        item.backdropUrl, item.landscapeUrls, effectivePoster, metadata?.backdrop, landscape,
    ) {
        val candidates = if (landscape) {
            // Order sets priority: item backdrop, then landscape URLs, then metadata backdrop,
            // with the poster last. Blank entries are dropped, and distinct keeps each URL at its
            // first position.
            listOf(item.backdropUrl) + item.landscapeUrls + listOf(metadata?.backdrop.orEmpty(), effectivePoster)
        } else {
            listOf(effectivePoster)
        }
        candidates.filter { it.isNotBlank() }.distinct()
    }
    // For example, landscape URLs a and b give "true|a\nb". Any change to the list changes the
    // key, which resets retained state and restarts the producer through key().
    val artworkKey = remember(urls, landscape) { "$landscape|${urls.joinToString("\n")}" }
    val allowArtwork = LocalWatchArtworkAllowed.current
    // If a URL was already selected for this key, its bitmap is looked up synchronously so the
    // first frame can show it.
    val retainedBitmap = remember(artworkKey) {
        EmbyLoadedArtwork.selected(artworkKey)?.let { EmbyLoadedArtwork.bitmap(context, it, landscape) }
    }
    val retained = remember(artworkKey) { mutableStateOf(retainedBitmap) }
    val image = key(artworkKey) {
        produceState<Bitmap?>(
            retainedBitmap, artworkKey, allowArtwork,
        ) {
            // A held bitmap ends the producer early, so a restart caused by allowArtwork does not
            // reload anything.
            retained.value?.let { bitmap ->
                value = bitmap
                return@produceState
            }
            val known = EmbyLoadedArtwork.selected(artworkKey)
            // When artwork is disallowed and nothing was selected before, the producer returns
            // without loading and without setting the poster flag.
            if (!allowArtwork && known == null) return@produceState
            var squareFallback: Bitmap? = null
            var squareFallbackUrl: String? = null
            // A previously selected URL is tried before all other candidates.
            for (url in (listOfNotNull(known) + urls).distinct()) {
                val bitmap = try {
                    HDSkyImageCache.loader(context).execute(
                        ImageRequest.Builder(context)
                            .data(url)
                            .size(if (landscape) 640 else 320, if (landscape) 360 else 480)
                            .allowHardware(false)
                            .memoryCacheKey(EmbyLoadedArtwork.key(url, landscape))
                            .crossfade(false)
                            .build(),
                    ).let { (it as? SuccessResult)?.drawable as? BitmapDrawable }?.bitmap
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so leaving composition stops the loop. Any other
                    // failure counts as a miss.
                    throw error
                } catch (_: Exception) {
                    null
                }
                if (bitmap != null) {
                    // Landscape artwork must be clearly wider than tall; narrower images are only
                    // kept as a fallback while the remaining candidates are tried.
                    val wideEnough = !landscape || bitmap.width > bitmap.height * 1.25
                    // For example, 640x360 passes because 640 > 450, while 480x480 fails.
                    if (wideEnough) {
                        value = bitmap
                        EmbyLoadedArtwork.loaded(artworkKey, url)
                        break
                    }
                    // The first narrow bitmap is kept, but the effective poster overrides it when
                    // it loads.
                    if (squareFallback == null || url == effectivePoster) {
                        squareFallback = bitmap
                        squareFallbackUrl = url
                    }
                }
            }
            if (value == null && squareFallback != null) {
                value = squareFallback
                squareFallbackUrl?.let { EmbyLoadedArtwork.loaded(artworkKey, it) }
            }
            if (value == null) poster.value = true
            retained.value = value
        }
    }
    // The tone is computed on Dispatchers.Default. It reruns when the bitmap changes or a callback
    // appears.
    LaunchedEffect(image.value, onTone != null) {
        image.value?.let { nativeBitmap -> onTone?.invoke(withContext(Dispatchers.Default) { artworkTone(nativeBitmap) }) }
    }
    Box(
        modifier
            .clip(RoundedCornerShape(12.dp))
            .background(HDSkySurfaceDeep),
        contentAlignment = Alignment.TopStart,
    ) {
        if (image.value == null) EmbyFallbackPoster(item.type, Modifier.matchParentSize())
        image.value?.let { nativeBitmap ->
            val useCrop = !landscape || nativeBitmap.width > nativeBitmap.height * 1.25
            Image(
                bitmap = nativeBitmap.asImageBitmap(),
                contentDescription = item.name,
                modifier = Modifier.matchParentSize(),
                contentScale = if (useCrop) contentScale else ContentScale.Fit,
            )
        }
    }
}
