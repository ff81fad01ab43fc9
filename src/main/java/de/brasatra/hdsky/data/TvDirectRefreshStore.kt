/*
 * Decides whether the caller's cached TV library listing can be reused or must be reloaded through
 * EmbyApi, keeping one small JSON record per server, user, token and library in private
 * SharedPreferences. A call first tries a purely time-based shortcut, then a one-item probe whose
 * count-and-newest signature is compared with the stored one. Only force, an empty cache, a
 * changed signature or a due daily full check calls libraryItems. Every call that reaches the
 * probe overwrites the record with the new checked time, signature and full time.
 */
package de.brasatra.hdsky.data

import android.content.Context

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

import java.security.MessageDigest

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class TvDirectRefreshStore(context: Context) {

    private val preferences = context.getSharedPreferences(
        "tv-direct-refresh-v1",
        Context.MODE_PRIVATE
    )

    suspend fun refresh(
        api: EmbyApi,
        owner: EmbySession,
        library: String,
        cached: List<EmbyMediaItem>,
        force: Boolean,
        entered: Boolean
    ): List<EmbyMediaItem> = withContext(Dispatchers.IO) {
        // The key is the lowercase hex SHA-256 of serverUrl|userId|accessToken|library, so a new
        // token starts a separate record.
        val key = MessageDigest.getInstance("SHA-256")
            .digest(
                "${owner.serverUrl}|${owner.userId}|${owner.accessToken}|$library"
                    .toByteArray(Charsets.UTF_8)
            )
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // A missing key reads as "{}" and unparsable text becomes an empty object, so both times
        // read 0 and a full check is due.
        val stored = runCatching {
            JSONObject(preferences.getString(key, "{}").orEmpty())
        }.getOrElse {
            JSONObject()
        }
        val now = System.currentTimeMillis()
        val lastChecked = stored.optLong("checked")
        val lastFull = stored.optLong("full")
        val interval = if (entered) 10 * 60 * 1000L else 30 * 60 * 1000L
        // The now < lastFull test treats a clock set backwards as due.
        val fullCheckDue = lastFull == 0L ||
            now < lastFull ||
            now - lastFull >= 24 * 60 * 60 * 1000L
        // Example: entered false, last check 5 minutes ago, last full load 2 hours ago: 5 < 30
        // minutes, so the cache returns with no network call and the record is left unchanged.
        if (
            !force &&
            !fullCheckDue &&
            cached.isNotEmpty() &&
            now >= lastChecked &&
            now - lastChecked < interval
        ) {
            return@withContext cached
        }

        // Cheap probe: newest item plus total count, compared to the stored signature
        val marker = api.hybridRaw(
            owner,
            "Users/${owner.userId}/Items",
            mapOf(
                "ParentId" to library,
                "Recursive" to "true",
                "Limit" to "1",
                "SortBy" to "DateCreated",
                "SortOrder" to "Descending",
                "Fields" to "DateCreated",
                "EnableUserData" to "false"
            )
        )
        // Shaped like "120|id:DateCreated", so an added or removed item changes the count and a
        // newly added item changes the id.
        val signature = buildString {
            append(marker.optInt("TotalRecordCount"))
            append('|')
            append(
                objects(marker.optJSONArray("Items"))
                    .joinToString("|") { item ->
                        "${item.optString("Id")}:${item.optString("DateCreated")}"
                    }
            )
        }
        val changed = signature != stored.optString("signature")
        val items = if (force || fullCheckDue || changed || cached.isEmpty()) {
            api.libraryItems(owner, library)
        } else {
            cached
        }
        val written = preferences.edit()
            .putString(
                key,
                JSONObject()
                    .put("checked", now)
                    .put("signature", signature)
                    .put(
                        "full",
                        if (force || fullCheckDue || changed || cached.isEmpty()) {
                            now
                        } else {
                            lastFull
                        }
                    )
                    .toString()
            )
            .commit()
        // commit writes synchronously and returns false on failure; check then throws
        // IllegalStateException instead of returning items.
        check(written) { "Check failed." }
        items
    }
}
