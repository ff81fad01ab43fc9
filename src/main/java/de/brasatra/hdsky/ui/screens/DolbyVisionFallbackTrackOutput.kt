package de.brasatra.hdsky.ui.screens

import androidx.media3.common.Format
import androidx.media3.common.util.UnstableApi
import androidx.media3.extractor.TrackOutput
import de.brasatra.hdsky.model.EmbyDiscTrack

/**
 * A track output whose format has an unsupported Dolby Vision stream rewritten to its H.265 base layer and takes
 * the disc's track details (language, flags, channels). The disc track is the one given, else the one whose pid
 * the format id ("program/pid") names.
 */
@OptIn(UnstableApi::class)
internal class DolbyVisionFallbackTrackOutput(
    private val delegate: TrackOutput,
    private val forceFallback: Boolean,
    private val tracksByPid: Map<Int, EmbyDiscTrack>,
    private val track: EmbyDiscTrack?,
) : TrackOutput by delegate {
    override fun format(format: Format) {
        val discTrack = track ?: format.id?.substringAfterLast('/')?.toIntOrNull()?.let(tracksByPid::get)
        delegate.format(format.rewriteUnsupportedDolbyVision(forceFallback).withDiscTrack(discTrack))
    }
}
