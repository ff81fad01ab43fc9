/*
 * Playback event kinds mapped to the name string sent for each report.
 */
package de.brasatra.hdsky.model

enum class EmbyPlaybackEventName(val wireName: String) {
    START("Start"),
    /**
     * FIRST_FRAME, TIME_UPDATE and SEEK share "TimeUpdate", so the wire name cannot identify the
     * constant.
     */
    FIRST_FRAME("TimeUpdate"),
    TIME_UPDATE("TimeUpdate"),
    PAUSE("Pause"),
    UNPAUSE("Unpause"),
    SEEK("TimeUpdate"),
    AUDIO_TRACK_CHANGE("AudioTrackChange"),
    SUBTITLE_TRACK_CHANGE("SubtitleTrackChange"),
    RATE_CHANGE("PlaybackRateChange"),
    STOP("Stop")
}
