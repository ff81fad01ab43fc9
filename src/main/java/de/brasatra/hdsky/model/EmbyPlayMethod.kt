/*
 * Two playback methods, each pairing a protocol spelling with display text.
 */
package de.brasatra.hdsky.model

enum class EmbyPlayMethod(val wireName: String, val label: String) {
    DIRECT_PLAY("DirectPlay", "原画直播放"),
    DIRECT_STREAM("DirectStream", "直接串流")
}
