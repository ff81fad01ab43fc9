/*
 * Constants for the preferences name, the auto-round cap and the polling delay.
 */
@file:JvmName("DiceForumViewModelKt")

package de.brasatra.hdsky.ui

private const val DICE_PREFERENCES = "dice_forum_preferences"

private const val MAX_AUTO_ROUNDS = 999

private const val AUTO_POLL_DELAY_MS = 4_000L
