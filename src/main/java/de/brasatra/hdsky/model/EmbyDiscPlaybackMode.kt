/*
 * Names the two ways a disc can be played: a fast title or the original menu.
 */
package de.brasatra.hdsky.model

enum class EmbyDiscPlaybackMode {
    FAST_TITLE,
    ORIGINAL_MENU,
}
