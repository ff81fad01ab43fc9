/*
 * Immutable emote pairing a key with an icon and a label.
 */
package de.brasatra.hdsky.model

data class GameEmote(
    val key: String,
    val icon: String,
    val label: String,
)
