/*
 * Turns Media3 track groups into labelled audio and subtitle choices, matches them against saved
 * preference strings and writes the chosen tracks into an ExoPlayer's trackSelectionParameters.
 * media3TrackOptions yields Media3TrackOption values carrying a display label and a preference
 * key. matchesMedia3Preference compares those values with a stored string, and the apply functions
 * turn one option into a TrackSelectionOverride after clearing earlier overrides of that type.
 * Media3TrackSelectionDialog shows options as radio rows and reports the pick through onSelect,
 * passing null for the subtitles-off row.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import de.brasatra.hdsky.model.EmbyContentPlaybackPreference
import de.brasatra.hdsky.ui.HDSkyLine
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyPanel
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvDialog
import de.brasatra.hdsky.ui.tv.TvRadioButton
import de.brasatra.hdsky.ui.tv.TvTextButton

/**
 * Sentinel preference value for subtitles off; isMedia3SubtitleDisabledPreference accepts it
 * alongside a few plain words.
 */
const val MEDIA3_SUBTITLE_DISABLED = "__MEDIA3_SUBTITLE_DISABLED__"

/**
 * Produces one option per track, in group order and then track order; groups of other types add
 * nothing, so media without that type gives an empty list. trackIndex is the position inside its
 * own group, which is what the override needs.
 */
fun media3TrackOptions(tracks: Tracks, type: Int): List<Media3TrackOption> =
    tracks.groups.flatMap { group ->
        if (group.type != type) emptyList()
        else (0 until group.length).map { index ->
            val format = group.getTrackFormat(index)
            Media3TrackOption(
                group = group,
                trackIndex = index,
                label = media3TrackLabel(format, type, index),
                preferenceKey = media3TrackPreferenceKey(format),
                isSelected = group.isTrackSelected(index),
                isSupported = group.isTrackSupported(index),
                format = format
            )
        }
    }

/**
 * Parts are joined with " · " in the order codec, name, channel layout, flags, and null or blank
 * parts are dropped. For example, an unlabelled audio track with language "eng" and 6 channels
 * gives "<codec> · English · 5.1".
 */
fun media3TrackLabel(format: Format, type: Int, index: Int): String {
    // A non-blank format label replaces the language name rather than appearing next to it.
    val explicitLabel = format.label?.takeIf { it.isNotBlank() }
    val language = media3LanguageLabel(format.language)
    val codec = when (type) {
        C.TRACK_TYPE_AUDIO -> audioCodecDisplayName(format.sampleMimeType.orEmpty())
        C.TRACK_TYPE_TEXT -> media3SubtitleCodecLabel(format)
        else -> format.sampleMimeType?.substringAfter('/')?.uppercase()
    }
    // channelCount is not positive when unknown, so no layout part is added then.
    val channels = if (type == C.TRACK_TYPE_AUDIO && format.channelCount > 0) media3ChannelLabel(format.channelCount) else null
    // Only text tracks show default and forced marks; a track with both flags gets both, joined by
    // "/".
    val flags = if (type == C.TRACK_TYPE_TEXT) {
        listOfNotNull(
            "默认".takeIf { format.selectionFlags and C.SELECTION_FLAG_DEFAULT != 0 },
            "强制".takeIf { format.selectionFlags and C.SELECTION_FLAG_FORCED != 0 }
        ).joinToString("/").takeIf { it.isNotBlank() }
    } else null
    return listOfNotNull(codec, (explicitLabel ?: language).takeIf { it.isNotBlank() }, channels, flags)
        .joinToString(" · ")
        .ifBlank {
            // Used only when every part is empty: a type prefix plus the 1-based index within the
            // group, so index 2 becomes "3". Two groups can therefore both produce "... 1".
            val prefix = when (type) {
                C.TRACK_TYPE_AUDIO -> "音轨"
                C.TRACK_TYPE_TEXT -> "字幕"
                else -> "轨道"
            }
            "$prefix ${index + 1}"
        }
}

/**
 * The key joins the id, label, language (except "und"), MIME type and channel count with "|", e.g.
 * "id=2|eng|audio/ac3|6". When no part is present it falls back to the raw id, or to an empty
 * string.
 */
fun media3TrackPreferenceKey(format: Format): String =
    listOf(
        format.id?.takeIf { it.isNotBlank() }?.let { "id=$it" },
        format.label?.takeIf { it.isNotBlank() },
        format.language?.takeIf { it.isNotBlank() && it != "und" },
        format.sampleMimeType?.takeIf { it.isNotBlank() },
        format.channelCount.takeIf { it > 0 }?.toString()
    ).filterNotNull().joinToString("|").ifBlank { format.id.orEmpty() }

/**
 * A blank preference never matches, so an unset preference falls through to the defaults in
 * applyMedia3PreferredTracks. Otherwise the comparison is case-insensitive against the key, the
 * display label, the raw label or the language code, so either a stored "eng" or a full key
 * matches.
 */
fun matchesMedia3Preference(option: Media3TrackOption, preference: String): Boolean {
    if (preference.isBlank()) return false
    return option.preferenceKey.equals(preference, ignoreCase = true) ||
        option.label.equals(preference, ignoreCase = true) ||
        option.format.label.orEmpty().equals(preference, ignoreCase = true) ||
        option.format.language.orEmpty().equals(preference, ignoreCase = true)
}

/**
 * Matching runs on the lowercased code. Unknown codes are returned in their original casing, and
 * null, empty or "und" become blank so the label drops the name part.
 */
private fun media3LanguageLabel(language: String?): String =
    when (language?.lowercase()) {
        null, "", "und" -> ""
        "de", "deu", "ger" -> "Deutsch"
        "en", "eng" -> "English"
        "fr", "fra", "fre" -> "Français"
        "es", "spa" -> "Español"
        "it", "ita" -> "Italiano"
        "ja", "jpn" -> "日本語"
        "ko", "kor" -> "한국어"
        "ru" -> "Русский"
        "zh", "zh-cn", "chi", "zho", "zh-sg" -> "简体中文"
        "zht", "zh-tw", "zh-hk" -> "繁体中文"
        else -> language.orEmpty()
    }

/**
 * Counts 6 and 8 are shown as 5.1 and 7.1 layouts; counts other than 1, 2, 6 and 8 show the raw
 * number.
 */
private fun media3ChannelLabel(channelCount: Int): String =
    when (channelCount) {
        1 -> "单声道"
        2 -> "2.0"
        6 -> "5.1"
        8 -> "7.1"
        else -> "$channelCount 声道"
    }

/**
 * The MIME type is lowercased before matching. Returns null when neither the MIME type nor the
 * codecs string yields anything, and the label then simply omits the codec part.
 */
private fun media3SubtitleCodecLabel(format: Format): String? {
    val mime = format.sampleMimeType.orEmpty().lowercase()
    return when (mime) {
        "application/pgs" -> "PGS"
        "text/ssa", "text/x-ssa" -> "ASS/SSA"
        "text/vtt" -> "WebVTT"
        "application/x-subrip" -> "SRT"
        "application/ttml+xml" -> "TTML"
        else -> {
            // Unknown MIME type: guess the codec from the codecs string, then fall back to the MIME subtype
            val codecs = format.codecs.orEmpty()
            when {
                // These are substring checks tried in order, so a codecs string containing both
                // "pgs" and "srt" is reported as PGS.
                codecs.contains("pgs", ignoreCase = true) || codecs.contains("hdmv", ignoreCase = true) -> "PGS"
                codecs.contains("subrip", ignoreCase = true) || codecs.contains("srt", ignoreCase = true) -> "SRT"
                codecs.contains("ass", ignoreCase = true) || codecs.contains("ssa", ignoreCase = true) -> "ASS/SSA"
                else -> codecs.substringAfter('/').uppercase().takeIf { it.isNotBlank() }
                    ?: format.sampleMimeType?.substringAfter('/')?.uppercase()?.takeIf { it.isNotBlank() }
            }
        }
    }
}

// The PID is taken from the last '/'-separated segment of the format id
fun media3TrackPid(format: Format): Int? =
    format.id
        ?.substringAfterLast('/')
        ?.toIntOrNull()

/**
 * Chooses the supported option whose label has the lowest subtitlePriority. Indices are taken
 * after filtering, so ties go to the earliest supported option. Returns null when no option is
 * supported.
 */
private fun List<Media3TrackOption>.bestMedia3SubtitleTrack(): Media3TrackOption? =
    asSequence()
        .filter { it.isSupported }
        .withIndex()
        .minWithOrNull(compareBy<IndexedValue<Media3TrackOption>>({ it.value.label.subtitlePriority() }, { it.index }))
        ?.value

/**
 * Null gives false. The English words are compared case-insensitively, while the sentinel and the
 * dialog's off label must match exactly.
 */
private fun isMedia3SubtitleDisabledPreference(value: String?): Boolean =
    value == MEDIA3_SUBTITLE_DISABLED ||
        value.equals("disable", ignoreCase = true) ||
        value.equals("disabled", ignoreCase = true) ||
        value.equals("off", ignoreCase = true) ||
        value == "关闭字幕"

/**
 * Audio is re-enabled in case an earlier call disabled it, and existing audio overrides are
 * cleared so only the new one remains.
 */
fun applyMedia3AudioTrackSelection(player: ExoPlayer, option: Media3TrackOption) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
        .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        .setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
        .build()
}

/**
 * A null option disables the text type and leaves no text override, which is how the dialog's off
 * row takes effect.
 */
fun applyMedia3SubtitleTrackSelection(player: ExoPlayer, option: Media3TrackOption?) {
    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, option == null)
        .clearOverridesOfType(C.TRACK_TYPE_TEXT)
        .apply {
            option?.let {
                setOverrideForType(TrackSelectionOverride(it.group.mediaTrackGroup, it.trackIndex))
            }
        }
        .build()
}

/**
 * Reads the player's current tracks, so if it runs before any are known both lists are empty and
 * nothing changes. applyAudio and applySubtitle let a caller set one type without touching the
 * other.
 */
fun applyMedia3PreferredTracks(
    player: ExoPlayer,
    preference: EmbyContentPlaybackPreference,
    applyAudio: Boolean = true,
    applySubtitle: Boolean = true
) {
    val tracks = player.currentTracks
    val audioTracks = media3TrackOptions(tracks, C.TRACK_TYPE_AUDIO)
    val subtitleTracks = media3TrackOptions(tracks, C.TRACK_TYPE_TEXT)
    val audioOption = if (applyAudio) {
        // Falls back to the first supported audio track; if none is supported, the audio settings
        // stay as they were.
        audioTracks.firstOrNull { matchesMedia3Preference(it, preference.preferredAudio) } ?: audioTracks.firstOrNull { it.isSupported }
    } else null
    // A disabled preference takes precedence over matching, so subtitleOption stays null in that
    // case.
    val disableSubtitle = isMedia3SubtitleDisabledPreference(preference.preferredSubtitle)
    val subtitleOption = if (applySubtitle && !disableSubtitle) {
        subtitleTracks.firstOrNull { matchesMedia3Preference(it, preference.preferredSubtitle) } ?: subtitleTracks.bestMedia3SubtitleTrack()
    } else null
    // Skips rebuilding when there is nothing to change. The disable case has to get past this
    // check even though both options are null.
    if (audioOption == null && subtitleOption == null && !(applySubtitle && disableSubtitle)) return

    player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
        .apply {
            audioOption?.let { option ->
                setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
            }
            // When applySubtitle is false, subtitleOption is null as well, so the text settings
            // are left untouched.
            if (applySubtitle && disableSubtitle) {
                setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                clearOverridesOfType(C.TRACK_TYPE_TEXT)
            } else subtitleOption?.let { option ->
                setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                clearOverridesOfType(C.TRACK_TYPE_TEXT)
                setOverrideForType(TrackSelectionOverride(option.group.mediaTrackGroup, option.trackIndex))
            }
        }
        .build()
}

/**
 * Shows unsupported tracks with a suffix but disabled. onSelect does not close the dialog;
 * dismissal is left to the caller or to the close button.
 */
@Composable
fun Media3TrackSelectionDialog(
    title: String,
    options: List<Media3TrackOption>,
    allowDisabled: Boolean,
    onLoadExternalSubtitle: (() -> Unit)? = null,
    extraContent: (@Composable () -> Unit)? = null,
    onSelect: (Media3TrackOption?) -> Unit,
    onDismiss: () -> Unit
) {
    TvDialog(onDismiss = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = HDSkyPanel,
            border = BorderStroke(1.dp, HDSkyLine)
        ) {
            // The height cap together with vertical scrolling keeps a long track list inside the
            // dialog.
            Column(
                modifier = Modifier.padding(18.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(text = title, color = HDSkyText, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                // The off row counts as selected when no listed track is selected, and it reports
                // null.
                if (allowDisabled) Media3TrackChoice("关闭字幕", options.none { it.isSelected }) { onSelect(null) }
                if (options.isEmpty()) {
                    Text(text = "当前媒体没有可用轨道", color = HDSkyMuted, fontSize = 12.sp)
                } else {
                    options.forEach { option ->
                        Media3TrackChoice(
                            label = option.label + if (option.isSupported) "" else "（设备不支持）",
                            selected = option.isSelected,
                            enabled = option.isSupported
                        ) { onSelect(option) }
                    }
                }
                // Caller content and the external-subtitle button come after the track rows and
                // before the close button.
                extraContent?.invoke()
                if (onLoadExternalSubtitle != null) {
                    TvTextButton(onClick = onLoadExternalSubtitle) { Text("加载外部字幕") }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    TvTextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}

/**
 * The Row itself has no click handler, so only the radio button reacts to a click; disabled rows
 * also get muted text.
 */
@Composable
private fun Media3TrackChoice(label: String, selected: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvRadioButton(
            selected = selected,
            enabled = enabled,
            onClick = onClick
        )
        // weight(1f) gives the label the width left over after the radio button.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = if (enabled) HDSkyText else HDSkyMuted,
            fontSize = 13.sp
        )
    }
}
