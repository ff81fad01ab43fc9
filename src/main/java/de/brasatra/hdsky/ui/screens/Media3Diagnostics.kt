/*
 * Builds readable text for diagnostics. It reports which audio and video formats the FFmpeg
 * decoders accept, and maps Media3 colour-space and transfer constants to labels. Audio support is
 * probed by reflection, so a missing decoder library produces a fallback message instead of a
 * crash.
 */
package de.brasatra.hdsky.ui.screens

import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import de.brasatra.hdsky.media.ffmpeg.FfmpegVideoLibrary

internal fun ffmpegAudioSupportSummary(): String {
    // Any failure collapses the whole summary into the not-loaded text with the exception's simple
    // class name. That includes a class that cannot be found, a missing method or an error thrown
    // by the video library.
    return runCatching {
        val library = Class.forName("androidx.media3.decoder.ffmpeg.FfmpegLibrary")
        val supports = library.getMethod("supportsFormat", String::class.java)
        val formatSupport = listOf(
            "AAC" to MimeTypes.AUDIO_AAC,
            "EAC3" to MimeTypes.AUDIO_E_AC3,
            "EAC3-JOC基础音频" to MimeTypes.AUDIO_E_AC3_JOC,
            "DTS" to MimeTypes.AUDIO_DTS,
            "TrueHD" to MimeTypes.AUDIO_TRUEHD,
        ).joinToString(" · ") { (name, mimeType) ->
            "$name=${if (supports.invoke(null, mimeType) == true) "可用" else "不可用"}"
        }
        val videoSupport = listOf(
            "视频H264" to MimeTypes.VIDEO_H264,
            "视频HEVC" to MimeTypes.VIDEO_H265,
        ).joinToString(" · ") { (name, mimeType) ->
            "$name=${if (FfmpegVideoLibrary.supportsFormat(mimeType)) "可用" else "不可用"}"
        }
        "$formatSupport · $videoSupport"
    }.getOrElse { throwable ->
        "未加载 (${throwable.javaClass.simpleName})"
    }
}

/**
 * Null and any value not listed map to the unknown label. The transfer mapping below behaves the
 * same way.
 */
internal fun media3ColorSpace(value: Int?): String = when (value) {
    C.COLOR_SPACE_BT709 -> "BT.709"
    C.COLOR_SPACE_BT601 -> "BT.601"
    C.COLOR_SPACE_BT2020 -> "BT.2020"
    else -> "未知"
}

internal fun media3ColorTransfer(value: Int?): String = when (value) {
    C.COLOR_TRANSFER_SDR -> "SDR"
    C.COLOR_TRANSFER_ST2084 -> "PQ/HDR10"
    C.COLOR_TRANSFER_HLG -> "HLG"
    C.COLOR_TRANSFER_SRGB -> "sRGB"
    else -> "未知"
}
