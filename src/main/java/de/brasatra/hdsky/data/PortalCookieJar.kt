/*
 * Keeps OkHttp cookies in an in-memory list guarded by that list's own lock, and mirrors the
 * persistent, unexpired ones as a JSON array in private SharedPreferences. Each request reloads
 * the stored cookies, re-adds session cookies that no stored cookie shadows, drops expired entries
 * and returns the ones matching the URL. Each response cookie replaces any cookie with the same
 * name, domain and path, and then storage is rewritten. Methods ending in Locked assume the caller
 * already holds the lock on the list.
 */
package de.brasatra.hdsky.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import org.json.JSONArray
import org.json.JSONObject

class PortalCookieJar(context: Context) : CookieJar {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Holds both session and persistent cookies, and every access synchronizes on this list.
     */
    private val cookies = mutableListOf<Cookie>()

    init {
        loadPersistedCookies()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = synchronized(cookies) {
        // Replaces the in-memory persistent cookies with the persisted ones, keeping session cookies.
        val sessionCookies = cookies.filter { cookie -> !cookie.persistent }
        reloadPersistedCookiesLocked()
        // A stored cookie wins over a session cookie with the same name, domain and path, so one
        // key never ends up with two entries.
        cookies += sessionCookies.filter { session -> cookies.none { it.name == session.name && it.domain == session.domain && it.path == session.path } }
        val now = System.currentTimeMillis()
        // Storage is rewritten only when an entry was actually removed.
        if (cookies.removeAll { cookie -> cookie.expiresAt < now }) {
            persistLocked()
        }
        cookies.filter { cookie -> cookie.matches(url) }
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = synchronized(this.cookies) {
        cookies.forEach { cookie ->
            this.cookies.removeAll { existing ->
                existing.name == cookie.name &&
                    existing.domain == cookie.domain &&
                    existing.path == cookie.path
            }
            // An already expired persistent cookie, as a server sends to delete one, only removes
            // the old entry and is not added.
            val persistedCookieIsExpired = cookie.persistent &&
                cookie.expiresAt < System.currentTimeMillis()
            if (!persistedCookieIsExpired) {
                this.cookies += cookie
            }
        }
        // Storage is rewritten once for the whole batch, not once per cookie.
        persistLocked()
    }

    fun clear() = synchronized(cookies) {
        cookies.clear()
        // The stored entries are removed as well, so the next reload cannot bring them back.
        preferences.edit().remove(COOKIES_KEY).apply()
    }

    private fun loadPersistedCookies() = synchronized(cookies) {
        reloadPersistedCookiesLocked()
    }

    private fun reloadPersistedCookiesLocked() {
        cookies.clear()
        // With nothing stored, the list stays empty.
        val serialized = preferences.getString(COOKIES_KEY, null) ?: return
        runCatching {
            val now = System.currentTimeMillis()
            val persisted = JSONArray(serialized)
            for (index in 0 until persisted.length()) {
                val value = persisted.optJSONObject(index) ?: continue
                // Entries that are not flagged persistent are skipped, as are blank names or
                // domains and past dates; a missing expiresAt reads as 0 and is always dropped.
                if (!value.optBoolean("persistent")) continue
                val expiresAt = value.optLong("expiresAt")
                val domain = value.optString("domain").trim()
                val name = value.optString("name").trim()
                if (name.isBlank() || domain.isBlank() || expiresAt < now) continue

                val builder = Cookie.Builder()
                    .name(name)
                    .value(value.optString("value"))
                    .path(value.optString("path", "/").ifBlank { "/" })
                    .expiresAt(expiresAt)
                // A missing hostOnly flag defaults to host-only, which limits the cookie to
                // exactly that host.
                if (value.optBoolean("hostOnly", true)) {
                    builder.hostOnlyDomain(domain)
                } else {
                    builder.domain(domain)
                }
                if (value.optBoolean("secure")) builder.secure()
                if (value.optBoolean("httpOnly")) builder.httpOnly()

                cookies += builder.build()
            }
            // Rewrite only the cookies that survived validation, without locking again.
            persistLocked()
        }.onFailure {
            // Any failure, whether malformed JSON or a builder rejecting a value, discards every
            // stored cookie, including those already added in this pass, rather than keeping a
            // partial list.
            cookies.clear()
            preferences.edit().remove(COOKIES_KEY).apply()
        }
    }

    private fun persistLocked() {
        val persistent = JSONArray()
        val now = System.currentTimeMillis()
        cookies
            .filter { cookie -> cookie.persistent && cookie.expiresAt >= now }
            .forEach { cookie ->
                persistent.put(
                    JSONObject()
                        .put("name", cookie.name)
                        .put("value", cookie.value)
                        .put("expiresAt", cookie.expiresAt)
                        .put("domain", cookie.domain)
                        .put("path", cookie.path)
                        .put("secure", cookie.secure)
                        .put("httpOnly", cookie.httpOnly)
                        .put("persistent", cookie.persistent)
                        .put("hostOnly", cookie.hostOnly),
                )
            }
        // An empty result removes the key instead of storing an empty array, so later reloads
        // return early.
        if (persistent.length() == 0) {
            preferences.edit().remove(COOKIES_KEY).apply()
        } else {
            preferences.edit().putString(COOKIES_KEY, persistent.toString()).apply()
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "hdsky_portal_session"
        private const val COOKIES_KEY = "cookies"
    }
}
