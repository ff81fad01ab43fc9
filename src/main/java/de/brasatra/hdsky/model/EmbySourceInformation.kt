/*
 * Builds a short label for a media source from its stream metadata, and falls back to keywords in
 * a free-text string when stream fields are empty. sourceInformationLabel joins the version type,
 * resolution, audio codec with channel layout, dynamic range and frame rate, dropping blank parts.
 * Every result from it and from sourceLabelWithVersion ends in sourceLabelWithPure, which may add
 * a " Pure" suffix. sourceVersionType and sourceResolutionRank classify text through ordered
 * checks, so the first match wins.
 */
package de.brasatra.hdsky.model

import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

fun sourceInformationLabel(streams: List<EmbyMediaStreamInfo>, fallback: String): String {
    // Without a video stream only the version type and a placeholder are shown.
    val source = streams.firstOrNull { it.type.equals("Video", ignoreCase = true) } ?: return sourceLabelWithPure(listOf(
        sourceVersionType(fallback),
        "媒体信息待读取",
    ).filter { it.isNotBlank() }.joinToString(" "), fallback)
    // Takes the default audio stream, else the first one; null when there is no audio stream.
    val audio = streams.filter { it.type.equals("Audio", ignoreCase = true) }
        .let { audioStreams -> audioStreams.firstOrNull { it.isDefault } ?: audioStreams.firstOrNull() }
    val fallbackLower = fallback.lowercase(Locale.ROOT)
    // Width alone can decide the tier, so 1920x800 gives "1080P". The fallback text is read only
    // when the height is 0 and the width is below 1280.
    val resolution = when {
        source.width >= 7680 || source.height >= 4320 -> "8K"
        source.width >= 3800 || source.height >= 2160 -> "4K"
        source.width >= 1900 || source.height >= 1080 -> "1080P"
        source.width >= 1280 || source.height >= 720 -> "720P"
        source.height > 0 -> "${source.height}P"
        Regex("8k|4320p").containsMatchIn(fallbackLower) -> "8K"
        Regex("4k|2160|uhd").containsMatchIn(fallbackLower) -> "4K"
        fallbackLower.contains("1080") -> "1080P"
        fallbackLower.contains("720") -> "720P"
        else -> ""
    }

    val audioText = audio?.let { listOf(it.codec, it.profile, it.displayTitle, it.title).joinToString(" ") }.orEmpty().trim().lowercase(Locale.ROOT)
    // Keywords from the fallback text stand in when the audio stream carries no details.
    val audioSearch = audioText.ifBlank { fallbackLower }
    // Atmos is tested before TrueHD and DDP, so "truehd atmos" becomes "TrueHD Atmos" and any
    // other Atmos becomes "DDP Atmos". An unknown codec gives its raw name in upper case, and an
    // empty string when there is no audio.
    val codec = when {
        audioSearch.contains("atmos") && (audioSearch.contains("truehd") || audioSearch.contains("true-hd")) -> "TrueHD Atmos"
        audioSearch.contains("atmos") -> "DDP Atmos"
        Regex("eac3|e-ac-3|ddp|dd\\+").containsMatchIn(audioSearch) -> "DDP"
        Regex("true.?hd").containsMatchIn(audioSearch) -> "TrueHD"
        // Here "ma" must stand as a whole word, so the "ma" inside "format" does not count as
        // Master Audio.
        audioSearch.contains("dts") && Regex("(?<![a-z])ma(?![a-z])|hdma|master.?audio").containsMatchIn(audioSearch) -> "DTS-HD MA"
        audioSearch.contains("dts") && audioSearch.contains("hd") -> "DTS-HD"
        audioSearch.contains("dts") -> "DTS"
        Regex("ac3|ac-3|dolby digital|\\bdd\\b").containsMatchIn(audioSearch) -> "DD"
        audioSearch.contains("aac") -> "AAC"
        audioSearch.contains("flac") -> "FLAC"
        audioSearch.contains("pcm") -> "PCM"
        audioSearch.contains("opus") -> "Opus"
        audioSearch.contains("mp3") -> "MP3"
        else -> audio?.codec.orEmpty().uppercase(Locale.ROOT)
    }
    val layout = when (audio?.channels ?: 0) {
        // With no channel count, a layout such as "5.1" is taken from the text. A digit on either
        // side blocks the match, so "15.1" is ignored.
        0 -> Regex("(?<!\\d)([1257]\\.[01])(?!\\d)").find(audioSearch)?.value.orEmpty()
        // Reached only with a stream present, since a null stream maps to 0; for example 3
        // channels give "3ch".
        1 -> "1.0"; 2 -> "2.0"; 6 -> "5.1"; 8 -> "7.1"; else -> "${audio!!.channels}ch"
    }

    val videoText = listOf(source.videoRange, source.videoRangeType, source.colorTransfer, source.profile, source.displayTitle).joinToString(" ").trim().lowercase(Locale.ROOT)
    val videoFallback = videoText.ifBlank { fallbackLower }
    val isDv = Regex("dolby.?vision|dovi|\\bdv\\b").containsMatchIn(videoFallback)
    val isHdr = Regex("hdr|smpte2084|smpte.?2084|hlg|arib").containsMatchIn(videoFallback)
    // The DV and HDR checks are separate, so a source with both flags is labelled "HDR DV".
    val dynamicRange = when {
        isDv && isHdr -> "HDR DV"
        isDv -> "DV"
        isHdr -> "HDR"
        else -> "SDR"
    }

    // A zero, negative or non-finite stream rate falls back to a value such as "23.976 fps" in the
    // text.
    val sourceFrameRate = source.frameRate?.takeIf { it.isFinite() && it > 0f }
        ?: Regex("(?<!\\d)(\\d{2,3}(?:\\.\\d+)?)\\s*fps").find(fallbackLower)?.groupValues?.get(1)?.toFloatOrNull()
    val fpsLabel = sourceFrameRate?.let { value ->
        val textValue = when {
            // 24.0001 gives "24". 23.976 keeps three decimals, and 25.5 is formatted as "25.500"
            // and then trimmed to "25.5".
            abs(value - value.roundToInt()) < 0.005f -> value.roundToInt().toString()
            else -> String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.')
        }
        "${textValue}fps"
    } ?: ""

    // Atmos codecs take a space before the layout ("TrueHD Atmos 7.1"), and the rest are joined
    // directly ("DDP5.1").
    val audioSummary = if (codec.isBlank()) {
        ""
    } else if (codec.contains("Atmos")) {
        listOf(codec, layout).filter { it.isNotBlank() }.joinToString(" ")
    } else {
        codec + layout
    }

    return sourceLabelWithPure(listOf(
        sourceVersionType(fallback),
        resolution,
        audioSummary,
        dynamicRange,
        fpsLabel,
    ).filter { it.isNotBlank() }.joinToString(" "), fallback)
}

fun sourceVersionType(value: String): String {
    val text = value.lowercase(Locale.ROOT)
    return when {
        text.contains("remux") -> "REMUX"
        Regex("web[- ._]*(dl|rip)|\\bweb\\b").containsMatchIn(text) -> "WEB"
        // Rip patterns come before plain blu-ray, so "bluray rip" gives "BluRayRip" and not "原盘".
        Regex("b[dr]rip|blu[- ._]?ray[- ._]?rip").containsMatchIn(text) -> "BluRayRip"
        Regex("\\biso\\b|bdmv|blu[- ._]?ray|原盘").containsMatchIn(text) -> "原盘"
        text.contains("hdtv") -> "HDTV"
        Regex("dvd[- ._]?rip").containsMatchIn(text) -> "DVDRip"
        else -> ""
    }
}

fun sourceLabelWithVersion(label: String, context: String): String {
    val version = sourceVersionType(context)
    // The version is not added when the label already starts with it.
    val versioned = if (version.isBlank() || label.startsWith("$version ", ignoreCase = true) || label == version) {
        label
    } else {
        "$version $label"
    }
    return sourceLabelWithPure(versioned, context)
}

fun sourceLabelWithPure(label: String, context: String): String {
    // Only the last path segment of the first line is checked, so a folder named pure does not
    // count.
    val relevant = context.substringBefore('\n').substringAfterLast('/').substringAfterLast('\\')
    // The word boundaries reject "purely", and a label that already ends in " Pure" is left
    // unchanged.
    return if (Regex("(?i)(?<![a-z0-9])pure(?![a-z0-9])").containsMatchIn(relevant) && !label.endsWith(" Pure", ignoreCase = true)) {
        "$label Pure"
    } else {
        label
    }
}

fun sourceResolutionRank(label: String): Int = when {
    label.contains("8K") -> 4320
    label.contains("4K") -> 2160
    label.contains("1080") -> 1080
    label.contains("720") -> 720
    else -> 0
}
