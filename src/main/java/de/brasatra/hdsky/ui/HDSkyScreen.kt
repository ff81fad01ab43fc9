package de.brasatra.hdsky.ui

/** The screen that the app shows over the shell; EmbyPlaybackManager sets it while a playback source is prepared. */
enum class HDSkyScreen { PRE_PLAYBACK_SELECTION }
