/*
 * Holds a device's video decoders, HDR types, audio outputs and digital audio support; every field
 * defaults to empty or false.
 */
package de.brasatra.hdsky.model

data class EmbyDevicePlaybackCapabilities(
    val videoDecoders: Set<String> = emptySet(),
    val hdrTypes: List<String> = emptyList(),
    val audioOutputs: List<String> = emptyList(),
    val digitalAudioAvailable: Boolean = false,
    val digitalAudioCodecs: Set<String> = emptySet(),
)
