package de.brasatra.hdsky.data

import android.content.Context

/**
 * The site's session cookie, kept in SharedPreferences with the time it was last saved or
 * cleared, which the cookie cloud sync compares with the portal's copy.
 */
class HDSkySessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun hasCookie(): Boolean = loadCookie().isNotBlank()

    fun loadCookie(): String = preferences.getString(KEY_COOKIE, null).orEmpty()

    fun normalizeCookie(rawCookie: String): String = normalizeHDSkyCookie(rawCookie)

    fun cookieUpdatedAtMs(): Long = preferences.getLong(KEY_UPDATED_AT, 0L)

    fun saveCookie(cookie: String, updatedAtMs: Long) {
        preferences.edit()
            .putString(KEY_COOKIE, normalizeCookie(cookie))
            .putLong(KEY_UPDATED_AT, updatedAtMs)
            .apply()
    }

    fun clear(updatedAtMs: Long) {
        preferences.edit().remove(KEY_COOKIE).putLong(KEY_UPDATED_AT, updatedAtMs).apply()
    }

    /**
     * Takes the name=value pair of each Set-Cookie header into the saved cookie; an empty value
     * drops that name. Without a saved session nothing is stored, and the update time stays.
     */
    @Synchronized
    fun mergeSetCookies(headers: List<String>) {
        val current = loadCookie()
        if (current.isBlank() || headers.isEmpty()) return
        val pairs = linkedMapOf<String, String>()
        current.split(';').forEach { part ->
            val separator = part.indexOf('=')
            if (separator > 0) pairs[part.substring(0, separator).trim()] = part.substring(separator + 1).trim()
        }
        headers.forEach { header ->
            val pair = header.substringBefore(';')
            val separator = pair.indexOf('=')
            if (separator <= 0) return@forEach
            val name = pair.substring(0, separator).trim()
            val value = pair.substring(separator + 1).trim()
            if (value.isEmpty() || value == "deleted") pairs.remove(name) else pairs[name] = value
        }
        val merged = pairs.entries.joinToString("; ") { "${it.key}=${it.value}" }
        if (merged != current) preferences.edit().putString(KEY_COOKIE, merged).apply()
    }

    private companion object {
        const val PREFERENCES = "hdsky_site_session"
        const val KEY_COOKIE = "cookie"
        const val KEY_UPDATED_AT = "cookie_updated_at"
    }
}
