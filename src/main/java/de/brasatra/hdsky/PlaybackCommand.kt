/*
 * Transport commands; the media session sends only SEEK_TO with a position.
 */
package de.brasatra.hdsky

enum class PlaybackCommand {
    TOGGLE_PLAYBACK,
    SEEK_BACK,
    SEEK_FORWARD,
    NEXT,
    PREVIOUS,
    SEEK_TO
}
