package de.brasatra.hdsky.ui.screens

/**
 * The pages of HDSkyMediaRoomScreen.
 */
internal enum class MediaRoomPage { ROOM, VIDEO, MUSIC }
