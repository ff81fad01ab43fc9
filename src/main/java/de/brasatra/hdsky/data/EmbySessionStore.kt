/*
 * Keeps the Emby login session and cloud-sync bookkeeping (owner uid, last-change time, suppressed
 * restore uid) in one SharedPreferences. persistSession writes the fields that restoreSession
 * reads back, and clearSession removes only those session fields. Every write uses apply, which
 * commits asynchronously.
 */
package de.brasatra.hdsky.data

import android.content.SharedPreferences
import de.brasatra.hdsky.model.EmbySession
import kotlin.ranges.coerceAtLeast
import kotlin.text.isBlank

class EmbySessionStore(private val preferences: SharedPreferences) {

    fun restoreSession(): EmbySession? {
        val accessToken = preferences.getString(KEY_TOKEN, "").orEmpty()
        val serverUrl = serverUrl()
        val userId = preferences.getString(KEY_USER_ID, "").orEmpty()
        val userName = preferences.getString(KEY_USER_NAME, "").orEmpty()
        // Token, server URL and user id are required; a blank user name still restores.
        if (accessToken.isBlank() || serverUrl.isBlank() || userId.isBlank()) return null
        // 服务器地址不在允许范围内时不恢复会话。
        if (!isAllowedEmbyServerUrl(serverUrl)) return null
        return EmbySession(
            serverUrl = serverUrl,
            accessToken = accessToken,
            userId = userId,
            userName = userName,
            deviceId = EMBY_DEVICE_ID,
            primaryServerUrl = preferences.getString(
                "resume_primary_server",
                null,
            ).orEmpty().ifBlank { serverUrl },
        )
    }

    /**
     * username is stored apart from value.userName; the cloud timestamp is written only when
     * updatedAtMs is given, in a second edit.
     */
    fun persistSession(value: EmbySession, username: String, updatedAtMs: Long? = null) {
        preferences.edit()
            .putString(KEY_SERVER_URL, value.serverUrl)
            .putString("resume_primary_server", value.primaryServerUrl)
            .putString(KEY_USERNAME, username)
            .putString(KEY_TOKEN, value.accessToken)
            .putString(KEY_USER_ID, value.userId)
            .putString(KEY_USER_NAME, value.userName)
            .apply()
        if (updatedAtMs != null) setCloudUpdatedAt(updatedAtMs)
    }

    /**
     * Owner uid, cloud timestamp and restore suppression survive a session clear.
     */
    fun clearSession() {
        preferences.edit()
            .remove(KEY_SERVER_URL)
            .remove("resume_primary_server")
            .remove(KEY_USERNAME)
            .remove(KEY_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USER_NAME)
            .apply()
    }

    fun serverUrl(): String = preferences.getString(KEY_SERVER_URL, "").orEmpty()
    fun username(): String = preferences.getString(KEY_USERNAME, "").orEmpty()

    /**
     * Both read 0 when nothing is stored.
     */
    fun ownerUid(): Long = preferences.getLong(KEY_CLOUD_OWNER_UID, 0L)
    fun cloudUpdatedAt(): Long = preferences.getLong(KEY_CLOUD_UPDATED_AT, 0L)

    fun bindOwner(uid: Long) {
        preferences.edit().putLong(KEY_CLOUD_OWNER_UID, uid).apply()
    }

    fun markChanged(now: Long = System.currentTimeMillis()) = setCloudUpdatedAt(now)

    fun setCloudUpdatedAt(value: Long) {
        // Negative values are clamped to 0.
        preferences.edit().putLong(KEY_CLOUD_UPDATED_AT, value.coerceAtLeast(0)).apply()
    }

    fun suppressRestore(uid: Long) {
        preferences.edit().putLong(KEY_SUPPRESSED_UID, uid).apply()
    }

    fun clearRestoreSuppression() {
        preferences.edit().remove(KEY_SUPPRESSED_UID).apply()
    }

    /**
     * With no uid stored the value read is 0, so isRestoreSuppressed(0) is true whenever nothing
     * is stored.
     */
    fun isRestoreSuppressed(uid: Long): Boolean =
        preferences.getLong(KEY_SUPPRESSED_UID, 0L) == uid

    /**
     * These strings are the stored keys, so renaming one drops data already saved under it; the
     * primary-server key is written as a literal in three places instead.
     */
    private companion object {
        const val KEY_SERVER_URL = "server_url"
        const val KEY_USERNAME = "username"
        const val KEY_TOKEN = "access_token"
        const val KEY_USER_ID = "user_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_CLOUD_OWNER_UID = "cloud_owner_uid"
        const val KEY_CLOUD_UPDATED_AT = "cloud_updated_at"
        const val KEY_SUPPRESSED_UID = "cloud_restore_suppressed_uid"
    }
}
