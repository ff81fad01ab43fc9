/*
 * Builds the ExoPlayer source for a playback source that carries a disc index. Stream bytes come
 * from NativeIsoDataSource, optionally behind the disk cache. The transport stream is parsed by
 * BluRayTsExtractorsFactory wrapped in MainTitleExtractorsFactory, which also receives the index's
 * video PIDs. When a subtitle URI is given, it is fetched separately and merged with the video
 * source.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri
import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MergingMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.exoplayer.source.SingleSampleMediaSource
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.iso.MainTitleExtractorsFactory
import de.brasatra.hdsky.media.iso.NativeIsoDataSource
import de.brasatra.hdsky.media.iso.NativeIsoSeekMap
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.util.Locale

@OptIn(UnstableApi::class)
fun nativeIsoMediaSource(
    context: Context,
    source: EmbyPlaybackSource,
    subtitleUri: Uri?,
    forceDecoderVideoFallback: Boolean,
    diskCacheEnabled: Boolean,
    diskCacheMb: Int
): MediaSource {
    // Throws IllegalArgumentException when discIndex is null, so callers must pass only indexed
    // sources.
    val index = requireNotNull(source.discIndex)
    val upstream: DataSource.Factory = NativeIsoDataSource.Factory(context.applicationContext, source).let { rangeSource ->
        if (diskCacheEnabled && index.nativeCacheSafe)
            EmbyPlaybackCache.dataSourceFactory(context, diskCacheMb, rangeSource)
        else rangeSource
    }
    val extractor = MainTitleExtractorsFactory(
        BluRayTsExtractorsFactory(
            80,
            index.tracks,
            NativeIsoSeekMap(index.durationMs, index.nativeSeekPoints, index.streamBytes),
            forceDecoderVideoFallback
        ),
        index.tracks.filter { it.kind == "video" }.map { it.pid }.toSet()
    )
    // The stream URL is also the custom cache key, so cache entries are keyed by that URL.
    val mainVideo = MediaItem.Builder()
        .setUri(index.streamUrl)
        .setCustomCacheKey(index.streamUrl)
        .setMimeType(MimeTypes.VIDEO_MP2T)
        .build()
    val videoMediaSource = ProgressiveMediaSource.Factory(upstream, extractor)
        .createMediaSource(mainVideo)
    // Without a subtitle, the video source is returned alone.
    if (subtitleUri == null) return videoMediaSource
    // 外挂字幕作为独立采样源与主视频合并。
    val subtitle = MediaItem.SubtitleConfiguration.Builder(subtitleUri)
        .setMimeType(
            subtitleUri.lastPathSegment.orEmpty().lowercase(Locale.ROOT).let { name ->
                when {
                    // The MIME type comes from the lowercased last path segment. For example,
                    // "Movie.SRT" becomes "movie.srt", which falls through to SubRip, as does a
                    // URI with no segment.
                    name.endsWith(".vtt") -> MimeTypes.TEXT_VTT
                    name.endsWith(".ass") || name.endsWith(".ssa") -> MimeTypes.TEXT_SSA
                    else -> MimeTypes.APPLICATION_SUBRIP
                }
            }
        )
        .setLabel(subtitleUri.lastPathSegment ?: "外挂字幕")
        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
        .build()
    // The subtitle uses a DefaultDataSource rather than the ISO or cache path, and C.TIME_UNSET
    // leaves its duration unset.
    return MergingMediaSource(
        videoMediaSource,
        SingleSampleMediaSource.Factory(DefaultDataSource.Factory(context))
            .createMediaSource(subtitle, C.TIME_UNSET)
    )
}
