/*
 * Format extensions that adjust track metadata. withDiscTrack overlays a disc track's language,
 * default and forced flags, channel count and sample rate. rewriteUnsupportedDolbyVision relabels
 * Dolby Vision as H.265 when no decoder accepts it or a fallback is forced.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import de.brasatra.hdsky.model.EmbyDiscTrack

internal fun Format.withDiscTrack(track: EmbyDiscTrack?): Format {
    if (track == null) return this
    return buildUpon()
        .setLanguage(track.language?.takeIf { it.isNotBlank() && !it.equals("und", ignoreCase = true) } ?: language)
        .setSelectionFlags((if (track.isDefault) C.SELECTION_FLAG_DEFAULT else 0) or (if (track.isForced) C.SELECTION_FLAG_FORCED else 0))
        .setLabel(null)
        .setChannelCount(track.channels?.takeIf { it > 0 } ?: channelCount)
        .setSampleRate(track.sampleRate?.takeIf { it > 0 } ?: sampleRate)
        .build()
}

internal fun Format.rewriteUnsupportedDolbyVision(forceFallback: Boolean): Format {
    if (sampleMimeType != MimeTypes.VIDEO_DOLBY_VISION) return this
    // A forced fallback skips the decoder query, and a query that throws counts as unsupported.
    val supported = !forceFallback && runCatching {
        val infos = MediaCodecUtil.getDecoderInfos(
            MimeTypes.VIDEO_DOLBY_VISION,
            drmInitData != null,
            false,
        )
        infos.any { it.isFormatSupported(this) }
    }.getOrDefault(false)
    return if (supported) {
        this
    } else {
        // Clearing codecs drops the Dolby Vision codec string so it is not paired with the H.265
        // MIME type.
        buildUpon()
            .setSampleMimeType(MimeTypes.VIDEO_H265)
            .setCodecs(null)
            .build()
    }
}
