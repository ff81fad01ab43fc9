/*
 * Scores and orders Emby playback variants against the decoders and HDR types the device declares,
 * and copies a chosen variant onto a playback source. rankPlaybackVariants takes each variant's
 * first video stream and gets a MIME type from videoMimeType. It detects Dolby Vision or HDR from
 * the stream's text fields and asks dolbyVisionPlaybackRoute how Dolby Vision would be output. It
 * then adds method, decoder, name and colour terms into one score with a note. Other helpers map
 * audio codec names to alias sets and turn playback counters into a health message.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyDevicePlaybackCapabilities
import de.brasatra.hdsky.model.EmbyMediaStreamInfo
import de.brasatra.hdsky.model.EmbyPlayMethod
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.EmbyPlaybackVariant

internal fun rankPlaybackVariants(
    variants: List<EmbyPlaybackVariant>,
    capabilities: EmbyDevicePlaybackCapabilities
): List<EmbyPlaybackVariant> {
    return variants.map { variant ->
        val video = variant.streams.firstOrNull { it.type.equals("Video", ignoreCase = true) }
        // A Dolby Vision codec is checked as HEVC when the device lists HEVC but no Dolby Vision
        // decoder, so the variant is not marked undecodable. Unknown codecs give an empty string.
        val mimeType = video?.codec?.let(::videoMimeType)
            .orEmpty()
            .let { type ->
                if (
                    type == "video/dolby-vision" &&
                    type !in capabilities.videoDecoders &&
                    "video/hevc" in capabilities.videoDecoders
                ) {
                    "video/hevc"
                } else {
                    type
                }
            }
        // A blank MIME type (no video stream, or a codec videoMimeType does not know) counts as
        // decodable.
        val decoderAvailable = mimeType.isBlank() || mimeType in capabilities.videoDecoders
        val videoRangeText = listOf(
            video?.videoRangeType,
            video?.videoRange,
            video?.profile
        ).joinToString(" ").lowercase()
        val dolbyVisionSource = "dolby" in videoRangeText ||
            "dvhe" in videoRangeText ||
            "dovi" in videoRangeText ||
            video?.isDolbyVisionStream() == true
        val hdrSource = dolbyVisionSource ||
            "hdr" in videoRangeText ||
            "hlg" in videoRangeText ||
            video?.colorTransfer == "smpte2084"
        val dolbyRoute = dolbyVisionPlaybackRoute(video, capabilities)
        val hdrTypesDeclared = capabilities.hdrTypes.isNotEmpty()
        // Dolby Vision routes decide HDR output by themselves. For other streams, SDR always
        // passes and HDR needs at least one declared HDR type.
        val hdrAvailable = when (dolbyRoute) {
            DolbyVisionPlaybackRoute.NATIVE_DV,
            DolbyVisionPlaybackRoute.HDR10_BASE -> true
            DolbyVisionPlaybackRoute.HEVC_BASE -> decoderAvailable
            else -> !hdrSource || hdrTypesDeclared
        }
        val hdr10LayerAvailable = capabilities.hdrTypes.any { it.contains("HDR10", ignoreCase = true) } &&
                "video/hevc" in capabilities.videoDecoders
        // The first true branch wins. A non-DV HDR source on a device with HDR types scores 320,
        // above a Dolby Vision HDR10-base variant at 300.
        val colorScore = when {
            dolbyRoute == DolbyVisionPlaybackRoute.NATIVE_DV -> DOLBY_VISION_NATIVE_SCORE
            hdrSource && !dolbyVisionSource && hdrTypesDeclared -> HDR_SCORE
            dolbyRoute == DolbyVisionPlaybackRoute.HDR10_BASE && hdr10LayerAvailable -> DOLBY_VISION_HDR10_SCORE
            dolbyRoute == DolbyVisionPlaybackRoute.HEVC_BASE -> DOLBY_VISION_HEVC_SCORE
            hdrSource && !hdrTypesDeclared -> -HDR_FALLBACK_PENALTY
            else -> 0
        }
        val methodScore = when (variant.method) {
            EmbyPlayMethod.DIRECT_PLAY -> 300
            EmbyPlayMethod.DIRECT_STREAM -> 220
        }
        // Example: direct play, decodable, name with the bonus marker, HDR10 base route: 300 + 100
        // + 30 + 300 = 730. Direct stream with an undeclared decoder and an SDR source: 220 - 500
        // = -280.
        val score = methodScore +
            (if (!decoderAvailable) -500 else if (!hdrAvailable) -220 else 100) +
            (if (variant.name.contains("纯净", ignoreCase = true)) PURE_SOURCE_BONUS else 0) +
            colorScore
        // Notes follow a priority order, so a Dolby Vision route note hides any decoder or method
        // note for that variant.
        val note = when {
            dolbyRoute == DolbyVisionPlaybackRoute.NATIVE_DV -> "设备支持 Dolby Vision，默认原生 DV 输出"
            dolbyRoute == DolbyVisionPlaybackRoute.HDR10_BASE -> "设备不支持 Dolby Vision，优先输出 HDR10 基础层"
            dolbyRoute == DolbyVisionPlaybackRoute.HEVC_BASE -> "无可确认 HDR10 层，使用 HEVC 基础层回退"
            dolbyVisionSource && !hdrAvailable -> "设备未声明可用的 DV/HDR 视频解码能力"
            hdrSource && !hdrAvailable -> "设备未声明 HDR 输出能力"
            !decoderAvailable -> "设备未声明 ${video?.codec?.uppercase().orEmpty()} 硬解"
            variant.method == EmbyPlayMethod.DIRECT_PLAY -> "设备原画直读"
            else -> "服务器仅换封装，不解码"
        }
        variant.copy(compatibilityScore = score, compatibilityNote = note)
    }.sortedWith(
        // Known bitrates come before unknown (zero) ones on equal score
        compareByDescending<EmbyPlaybackVariant> { it.compatibilityScore }
            .thenBy { it.sourceBitrate == 0 }
            .thenByDescending { it.sourceBitrate }
    )
}

/**
 * Overlays the variant's stream fields onto the source. The item id and play session fall back to
 * the source's own when the variant has no item or a blank session. Markers come from the variant
 * only when it carries its own item. The variant URL is written to both url and originUrl.
 */
internal fun sourceForVariant(
    source: EmbyPlaybackSource,
    variant: EmbyPlaybackVariant
): EmbyPlaybackSource {
    return source.copy(
        url = variant.url,
        itemId = variant.item?.id ?: source.itemId,
        playSessionId = variant.playSessionId.ifBlank { source.playSessionId },
        mediaSourceId = variant.mediaSourceId,
        liveStreamId = variant.liveStreamId,
        method = variant.method,
        container = variant.container,
        sourceBitrate = variant.sourceBitrate,
        streams = variant.streams,
        markers = if (variant.item != null) variant.markers else source.markers,
        selectedVariantName = variant.name,
        originUrl = variant.url,
        discIndex = variant.discIndex
    )
}

/**
 * Matching ignores case and surrounding whitespace. Unrecognised names give an empty string, which
 * rankPlaybackVariants treats as decodable.
 */
internal fun videoMimeType(codec: String): String {
    return when (codec.trim().lowercase()) {
        "h264", "avc", "avc1" -> "video/avc"
        "h265", "hevc", "hev1", "hvc1" -> "video/hevc"
        "vp9", "vp09" -> "video/x-vnd.on2.vp9"
        "av1", "av01" -> "video/av01"
        "mpeg2", "mpeg2video" -> "video/mpeg2"
        "dvh1", "dvhe", "dovi", "dolbyvision" -> "video/dolby-vision"
        else -> ""
    }
}

/**
 * Checks run in order, so throughput is blamed only while buffering and only when a measured
 * network rate is positive but below the source rate. For example, 8,000,000 against 20,000,000
 * counts, while a network rate of 0 falls through.
 */
internal fun playbackHealthReason(
    networkBitrate: Long,
    sourceBitrate: Int,
    droppedFrames: Int,
    lostAudioBuffers: Int,
    buffering: Boolean
): String {
    return when {
        buffering && sourceBitrate > 0 && networkBitrate in 1 until sourceBitrate -> "线路吞吐不足"
        droppedFrames > 8 -> "设备视频解码压力较高"
        lostAudioBuffers > 3 -> "音频输出不稳定"
        buffering -> "正在补充播放缓冲"
        networkBitrate > 0 -> "播放稳定"
        else -> "等待媒体数据"
    }
}

/**
 * Non-alphanumerics are stripped first, so "E-AC-3" becomes "eac3" and "DTS-HD MA" becomes
 * "dtshdma", which maps to dtshd. A null stream or codec gives an empty set.
 */
internal fun audioCodecAliases(stream: EmbyMediaStreamInfo?): Set<String> {
    val codec = stream?.codec?.lowercase()?.filter { it.isLetterOrDigit() } ?: return emptySet()
    return when {
        codec in setOf("eac3", "ec3", "ddp") -> setOf("eac3", "ddp")
        codec == "ac3" -> setOf("ac3")
        codec.startsWith("truehd") || codec == "mlp" -> setOf("truehd")
        codec == "dts" || codec == "dca" -> setOf("dts")
        codec.startsWith("dtshd") || codec in setOf("dtsma", "dtsx") -> setOf("dtshd")
        else -> emptySet()
    }
}

/**
 * Returns null for non-Dolby Vision streams. Native output needs both a Dolby Vision HDR type and
 * a Dolby Vision decoder. HEVC_BASE is returned without checking for an HEVC decoder; ranking
 * checks decoder availability separately.
 */
internal fun dolbyVisionPlaybackRoute(
    video: EmbyMediaStreamInfo?,
    capabilities: EmbyDevicePlaybackCapabilities
): DolbyVisionPlaybackRoute? {
    if (video == null || !video.isDolbyVisionStream()) return null
    if (
        capabilities.hdrTypes.any { it.contains("Dolby Vision", ignoreCase = true) } &&
        "video/dolby-vision" in capabilities.videoDecoders
    ) {
        return DolbyVisionPlaybackRoute.NATIVE_DV
    }
    val hdr10LayerKnown = video.isHdr10CompatibleDolbyVision()
    val hdr10Available = capabilities.hdrTypes.any { it.contains("HDR10", ignoreCase = true) } &&
            "video/hevc" in capabilities.videoDecoders
    return if (hdr10LayerKnown && hdr10Available) {
        DolbyVisionPlaybackRoute.HDR10_BASE
    } else {
        DolbyVisionPlaybackRoute.HEVC_BASE
    }
}

private fun EmbyMediaStreamInfo.isDolbyVisionStream(): Boolean {
    val text = listOf(codec, profile, videoRangeType, videoRange, colorTransfer)
        .joinToString(" ")
        .lowercase()
    return "dolby" in text || "dovi" in text || "dvhe" in text || "dvh1" in text
}

private fun EmbyMediaStreamInfo.isHdr10CompatibleDolbyVision(): Boolean {
    val normalizedProfile = profile.lowercase()
    // Takes the number after a Dolby Vision codec tag, so "dvhe.07.06" gives 7 and "dvh1.05" gives
    // 5.
    val profileNumber = Regex("""(?:dvhe|dvh1|dvav|dva1)[._-]0*(\d{1,2})""")
        .find(normalizedProfile)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    if (profileNumber == 7) return true
    if (profileNumber == 5) return false
    // Matches standalone "8.1" forms such as "08.01". Without this, the fallback below only
    // accepts fields that mention HDR10.
    if (Regex("""(?:^|[^0-9])0?8[._-]0?1(?:[^0-9]|$)""").containsMatchIn(normalizedProfile)) return true
    return listOf(videoRangeType, videoRange, profile).any { value ->
        value?.contains("HDR10", ignoreCase = true) == true
    }
}

private const val HDR_SCORE = 320
private const val DOLBY_VISION_NATIVE_SCORE = 400
private const val DOLBY_VISION_HDR10_SCORE = 300
private const val DOLBY_VISION_HEVC_SCORE = 100
private const val HDR_FALLBACK_PENALTY = 120
private const val PURE_SOURCE_BONUS = 30
