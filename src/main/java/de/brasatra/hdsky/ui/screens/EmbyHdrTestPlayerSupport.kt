/*
 * Builds Media3 media sources for Emby playback and provides decoder helpers. createMedia3Source
 * sends native ISO sources to nativeIsoMediaSource. For other sources it picks a URL from the disc
 * index or the source and builds a MediaItem with a cache key and an optional external subtitle.
 * It then chooses an extractors factory from whether a disc stream URL exists and
 * preferStockIsoExtractor, and a data source factory from the local URL and cache settings. The
 * Dolby Vision fallback decision, taken from device capabilities, feeds every path, and extractor
 * seek maps are reported to EmbyMediaSeekMapRegistry under the playback URL.
 */
package de.brasatra.hdsky.ui.screens

import android.content.Context
import android.net.Uri

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ExtractorsFactory

import de.brasatra.hdsky.media.EmbyMediaSeekMapRegistry
import de.brasatra.hdsky.media.EmbyPlaybackCache
import de.brasatra.hdsky.media.EmbyPlaybackNetwork
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoLibrary
import de.brasatra.hdsky.media.iso.isNativeIso
import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.isRawIsoPlayback

/**
 * For H.264 and H.265 this keeps only software-only decoders. If none exist it returns the full
 * default list, so the filter alone never empties the result. Other MIME types pass through
 * unchanged.
 */
val softwareVideoCodecSelector = MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder ->
    val infos = MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
    if (mimeType == MimeTypes.VIDEO_H264 || mimeType == MimeTypes.VIDEO_H265) {
        infos.filter { it.softwareOnly }.takeIf { it.isNotEmpty() } ?: infos
    } else {
        infos
    }
}

/**
 * Matched by exact, case-sensitive set membership in isRetryableIsoDecoderFailure.
 */
private val isoDecoderFailureCodes = setOf(
    "ERROR_CODE_DECODER_INIT_FAILED",
    "ERROR_CODE_DECODING_FAILED",
    "ERROR_CODE_DECODER_QUERY_FAILED",
    "ERROR_CODE_FAILED_RUNTIME_CHECK"
)

/**
 * Native ISO sources always qualify, and other sources qualify unless they are raw ISO playback.
 * The item parameter is not read.
 */
fun shouldTryMedia3Video(item: EmbyMediaItem, source: EmbyPlaybackSource): Boolean {
    if (source.isNativeIso()) return true
    return !isRawIsoPlayback(source)
}

/**
 * True means force the HEVC fallback. Example: hdrTypes ["HDR10"] gives true; ["Dolby Vision"]
 * with only an HEVC decoder gives true; ["Dolby Vision"] with a decoder whose MIME equals the
 * Dolby Vision type gives false.
 */
private fun shouldForceDolbyVisionHevcFallback(
    caps: EmbyDevicePlaybackCapabilities
): Boolean {
    val hasDv = caps.hdrTypes.any { it.contains("Dolby Vision", ignoreCase = true) }
    if (!hasDv) return true

    return caps.videoDecoders.none { mime ->
        mime == MimeTypes.VIDEO_DOLBY_VISION
    }
}

/**
 * A missing or blank URL gives null, so callers fall back to source.url.
 */
fun media3DiscStreamUrl(source: EmbyPlaybackSource): String? =
    source.discIndex?.streamUrl?.takeIf { it.isNotBlank() }

fun createMedia3Source(
    context: Context,
    source: EmbyPlaybackSource,
    externalSubtitleUri: Uri? = null,
    capabilities: EmbyDevicePlaybackCapabilities? = null,
    preferStockIsoExtractor: Boolean = false,
    forceHevcBase: Boolean = false,
    playbackCacheEnabled: Boolean = true,
    playbackCacheSizeMb: Int = 1024,
    localPlaybackUrl: String? = null
): MediaSource {
    if (source.isNativeIso()) {
        // Null capabilities make the let-expression null, which is not true, so only forceHevcBase
        // can force the fallback then.
        val forceHevc = forceHevcBase ||
            capabilities?.let(::shouldForceDolbyVisionHevcFallback) == true
        return nativeIsoMediaSource(
            context,
            source,
            externalSubtitleUri,
            forceHevc,
            playbackCacheEnabled,
            playbackCacheSizeMb
        )
    }
    val discStreamUrl = media3DiscStreamUrl(source)
    val playbackUrl = discStreamUrl ?: source.url
    val discIndex = source.discIndex
    val discTracks = source.discIndex?.tracks ?: emptyList()
    // The linear seek map is built only when a disc stream URL exists and both duration and byte
    // length are positive. Otherwise null is passed as indexedSeekMap.
    val isoSeekMap = if (discIndex != null &&
        discStreamUrl != null &&
        discIndex.durationMs > 0L &&
        discIndex.streamBytes > 0L
    ) {
        IsoLinearSeekMap(discIndex.durationMs, discIndex.streamBytes)
    } else {
        null
    }
    // The cache key always comes from playbackUrl, even when localPlaybackUrl is the URI, so cache
    // entries are keyed by the disc or source URL.
    val itemBuilder = MediaItem.Builder()
        .setUri(localPlaybackUrl ?: playbackUrl)
        .setCustomCacheKey(EmbyPlaybackCache.cacheKey(playbackUrl))

    // Disc streams are declared MPEG-TS explicitly rather than left to URI-based type inference.
    if (discStreamUrl != null) {
        itemBuilder.setMimeType(MimeTypes.VIDEO_MP2T)
    }

    if (externalSubtitleUri != null) {
        // The subtitle is flagged default, and its label falls back to fixed text when the URI has
        // no last path segment.
        itemBuilder.setSubtitleConfigurations(
            listOf(
                MediaItem.SubtitleConfiguration.Builder(externalSubtitleUri)
                    .setMimeType(externalSubtitleUri.media3ExternalSubtitleMimeType())
                    .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                    .setLabel(externalSubtitleUri.lastPathSegment ?: "外挂字幕")
                    .build()
            )
        )
    }

    val mediaItem = itemBuilder.build()

    // TS extractor flags shared by all extractor setups
    val discExtractors: ExtractorsFactory = if (discStreamUrl != null) {
        // Both branches share TS flags 80, disc tracks, the seek map and the same force decision.
        // They differ only in wrapping the stock extractors or using the Blu-ray TS factory.
        if (preferStockIsoExtractor) {
            DolbyVisionFallbackExtractorsFactory(
                delegate = DefaultExtractorsFactory()
                    .setTsExtractorFlags(80),
                indexedSeekMap = isoSeekMap,
                forceDolbyVisionFallback = forceHevcBase || capabilities?.let {
                    shouldForceDolbyVisionHevcFallback(it)
                } == true,
                discTracks = discTracks,
                onSeekMap = { seekMap -> EmbyMediaSeekMapRegistry.update(playbackUrl, seekMap) }
            )
        } else {
            BluRayTsExtractorsFactory(
                tsExtractorFlags = 80,
                discTracks = discTracks,
                indexedSeekMap = isoSeekMap,
                forceDolbyVisionFallback = forceHevcBase || capabilities?.let {
                    shouldForceDolbyVisionHevcFallback(it)
                } == true,
                onSeekMap = { seekMap -> EmbyMediaSeekMapRegistry.update(playbackUrl, seekMap) }
            )
        }
    } else {
        // No disc stream URL here, so isoSeekMap is always null and no disc tracks are passed.
        DolbyVisionFallbackExtractorsFactory(
            delegate = DefaultExtractorsFactory()
                .setTsExtractorFlags(80),
            indexedSeekMap = isoSeekMap,
            forceDolbyVisionFallback = forceHevcBase || capabilities?.let {
                shouldForceDolbyVisionHevcFallback(it)
            } == true,
            onSeekMap = { seekMap -> EmbyMediaSeekMapRegistry.update(playbackUrl, seekMap) }
        )
    }

    // A local URL always bypasses the playback cache, whatever playbackCacheEnabled says.
    val dataSourceFactory: DataSource.Factory = if (localPlaybackUrl != null) {
        EmbyPlaybackNetwork.factory(context)
    } else if (playbackCacheEnabled) {
        EmbyPlaybackCache.dataSourceFactory(context, playbackCacheSizeMb)
    } else {
        EmbyPlaybackNetwork.factory(context)
    }

    // The policy is given 6 as its minimum loadable retry count.
    return DefaultMediaSourceFactory(dataSourceFactory, discExtractors)
        .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(6))
        .createMediaSource(mediaItem)
}

/**
 * Lowercasing makes the match case-insensitive. Anything that is not .vtt, .ass or .ssa, including
 * a missing segment, is treated as SubRip.
 */
private fun Uri.media3ExternalSubtitleMimeType(): String {
    val path = lastPathSegment.orEmpty().lowercase()
    return when {
        path.endsWith(".vtt") -> MimeTypes.TEXT_VTT
        path.endsWith(".ass") || path.endsWith(".ssa") -> MimeTypes.TEXT_SSA
        else -> MimeTypes.APPLICATION_SUBRIP
    }
}

/**
 * True if the FFmpeg library supports the type or any default decoder is software-only. An
 * exception from the codec query counts as false.
 */
fun hasSoftwareVideoDecoder(mimeType: String): Boolean =
    FfmpegVideoLibrary.supportsFormat(mimeType) ||
        runCatching {
            MediaCodecSelector.DEFAULT
                .getDecoderInfos(mimeType, false, false)
                .any { it.softwareOnly }
        }.getOrDefault(false)

fun isRetryableIsoDecoderFailure(errorCodeName: String): Boolean =
    errorCodeName in isoDecoderFailureCodes
