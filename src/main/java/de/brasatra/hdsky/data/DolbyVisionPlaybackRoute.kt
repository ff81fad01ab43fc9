/*
 * Names three distinct playback routes for Dolby Vision content as enum constants.
 */
package de.brasatra.hdsky.data

enum class DolbyVisionPlaybackRoute {
    NATIVE_DV,
    HDR10_BASE,
    HEVC_BASE
}
