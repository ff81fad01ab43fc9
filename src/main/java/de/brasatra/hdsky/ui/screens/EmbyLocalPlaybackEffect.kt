/*
 * Returns a local URL that proxies the remote stream through an EmbyLocalPlaybackGateway when
 * playback caching is enabled. Otherwise, or for native ISO sources, it returns null. The remote
 * stream is the disc stream URL when media3DiscStreamUrl yields one, else the source URL. Each
 * gateway is closed once it is replaced or leaves composition.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import de.brasatra.hdsky.media.EmbyLocalPlaybackGateway
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlayerPreferences

@Composable
fun rememberEmbyLocalPlaybackUrl(
    context: Context,
    itemId: String,
    source: EmbyPlaybackSource,
    preferences: EmbyPlayerPreferences
): String? {
    if (source.isNativeIso()) return null
    val remoteUrl = media3DiscStreamUrl(source) ?: source.url
    // A change to the item, session, remote URL or cache settings builds a new gateway, and the
    // effect below closes the previous one.
    val gateway = remember(
        itemId,
        source.playSessionId,
        remoteUrl,
        preferences.playbackCacheEnabled,
        preferences.playbackCacheSizeMb
    ) {
        if (preferences.playbackCacheEnabled) {
            EmbyLocalPlaybackGateway(context, preferences.playbackCacheSizeMb)
        } else {
            null
        }
    }
    val localUrl = remember(gateway, remoteUrl) {
        // Disc streams are registered as MPEG-TS and everything else as generic binary.
        val mimeType = if (media3DiscStreamUrl(source) != null) "video/mp2t" else "application/octet-stream"
        // Passes -1L when the disc index gives no byte count; a null gateway makes the whole
        // result null.
        gateway?.register(remoteUrl, mimeType, source.discIndex?.streamBytes ?: -1L)
    }

    // Keyed on the gateway, so disposal runs once for every instance that gets replaced.
    DisposableEffect(gateway) {
        onDispose { gateway?.close() }
    }
    return localUrl
}
