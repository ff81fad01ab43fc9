/*
 * Stores the Emby music library toggle as a boolean in private shared preferences, read back as
 * false when never saved.
 */
package de.brasatra.hdsky.ui

import android.content.Context

internal const val MEDIA_ROOM_PREFERENCES_NAME = "hdsky_media_room"
const val EMBY_MUSIC_LIBRARY_DEFAULT_ENABLED = false
internal const val EMBY_MUSIC_LIBRARY_TITLE = "Emby音乐库(Beta)"

private const val EMBY_MUSIC_LIBRARY_ENABLED_KEY = "emby_music_library_enabled"

internal fun loadEmbyMusicLibraryEnabled(context: Context): Boolean =
    context.getSharedPreferences(MEDIA_ROOM_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .getBoolean(EMBY_MUSIC_LIBRARY_ENABLED_KEY, EMBY_MUSIC_LIBRARY_DEFAULT_ENABLED)

internal fun saveEmbyMusicLibraryEnabled(context: Context, enabled: Boolean) {
    context.getSharedPreferences(MEDIA_ROOM_PREFERENCES_NAME, Context.MODE_PRIVATE)
        .edit()
        .putBoolean(EMBY_MUSIC_LIBRARY_ENABLED_KEY, enabled)
        .apply()
}
