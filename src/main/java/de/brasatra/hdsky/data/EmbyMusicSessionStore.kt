/*
 * Keeps the signed-in Emby music session in SharedPreferences. persistSession writes five keys,
 * clearSession removes the same five, and restoreSession rebuilds an EmbySession only when token,
 * server and user id are all non-blank and the server URL passes isValidEmbyServerUrl. The typed
 * login username is stored apart from the session's user name and is read back through username().
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbySession

class EmbyMusicSessionStore(
    private val preferences: SharedPreferences
) {
    fun restoreSession(): EmbySession? {
        // The empty default plus orEmpty make a missing key count as blank, which rejects the
        // session.
        val token = preferences.getString(KEY_TOKEN, "").orEmpty()
        val server = serverUrl()
        val userId = preferences.getString(KEY_USER_ID, "").orEmpty()
        if (token.isBlank() || server.isBlank() || userId.isBlank()) return null
        if (!isValidEmbyServerUrl(server)) return null
        // The device id is a fixed value, not read from storage.
        return EmbySession(
            serverUrl = server,
            accessToken = token,
            userId = userId,
            userName = preferences.getString(KEY_USER_NAME, "").orEmpty(),
            deviceId = "hdsky-android"
        )
    }

    fun persistSession(value: EmbySession, username: String) {
        // apply writes to disk in the background, while reads through the same preferences see the
        // new values at once.
        preferences.edit()
            .putString(KEY_SERVER_URL, value.serverUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_TOKEN, value.accessToken)
            .putString(KEY_USER_ID, value.userId)
            .putString(KEY_USER_NAME, value.userName)
            .apply()
    }

    fun clearSession() {
        preferences.edit()
            .remove(KEY_SERVER_URL)
            .remove(KEY_USERNAME)
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .apply()
    }

    fun serverUrl(): String = preferences.getString(KEY_SERVER_URL, "").orEmpty()

    fun username(): String = preferences.getString(KEY_USERNAME, "").orEmpty()

    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
    }
}

/**
 * Name of the preferences file holding these keys; it differs from "emby_preferences", the file
 * EmbyOnlineSubtitles reads its session from.
 */
const val EMBY_MUSIC_PREFERENCES_NAME = "emby_music_preferences"
