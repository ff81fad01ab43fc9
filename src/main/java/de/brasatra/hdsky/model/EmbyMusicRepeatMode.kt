/*
 * Three repeat states for music playback: off, single track, whole queue.
 */
package de.brasatra.hdsky.model

enum class EmbyMusicRepeatMode {
    OFF,
    ONE,
    ALL
}
