package de.brasatra.hdsky.ui.screens

/**
 * This enum is file-private, so only code in this file can refer to these pages.
 */
private enum class MediaRoomPage { ROOM, VIDEO, MUSIC }
