/*
 * Broadcast actions that PlaybackCommandBus maps to commands; both toggle actions map to
 * TOGGLE_PLAYBACK, and the notification buttons send three of them.
 */
package de.brasatra.hdsky

const val ACTION_PIP_TOGGLE_PLAYBACK = "de.brasatra.hdsky.action.PIP_TOGGLE_PLAYBACK"
const val ACTION_PLAYBACK_TOGGLE = "de.brasatra.hdsky.action.PLAYBACK_TOGGLE"
const val ACTION_PLAYBACK_SEEK_BACK = "de.brasatra.hdsky.action.PLAYBACK_SEEK_BACK"
const val ACTION_PLAYBACK_SEEK_FORWARD = "de.brasatra.hdsky.action.PLAYBACK_SEEK_FORWARD"
const val ACTION_PLAYBACK_PREVIOUS = "de.brasatra.hdsky.action.PLAYBACK_PREVIOUS"
const val ACTION_PLAYBACK_NEXT = "de.brasatra.hdsky.action.PLAYBACK_NEXT"
