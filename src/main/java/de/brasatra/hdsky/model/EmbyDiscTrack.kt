package de.brasatra.hdsky.model

/**
 * A single track of a disc title. [kind] tells what sort of track it is, [pid] and
 * [streamType] identify the stream, the remaining fields describe its format.
 */
data class EmbyDiscTrack(
    val kind: String,
    val pid: Int,
    val streamType: Int = 0,
    val codec: String = "",
    val language: String = "",
    val channels: Int = 0,
    val sampleRate: Int = 0,
    val isDefault: Boolean = false,
    val isForced: Boolean = false,
)
