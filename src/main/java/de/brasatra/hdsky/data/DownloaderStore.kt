package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import org.json.JSONArray
import org.json.JSONObject

/**
 * The saved downloader list, passwords included, in the app's private preferences. Only the
 * configuration is kept; the live status comes back with the next refresh.
 */
class DownloaderStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE
    )

    /**
     * Entries with an unknown kind or a missing id are skipped.
     */
    fun load(): List<DownloaderServer> {
        val array = runCatching { JSONArray(preferences.getString(KEY, null) ?: return emptyList()) }
            .getOrElse { return emptyList() }
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val kind = runCatching { DownloaderKind.valueOf(item.optString("kind")) }.getOrNull()
            val id = item.optString("id")
            if (kind == null || id.isBlank()) return@mapNotNull null
            DownloaderServer(
                id = id,
                kind = kind,
                name = item.optString("name"),
                url = item.optString("url"),
                username = item.optString("username"),
                password = item.optString("password"),
                group = item.optString("group", "default"),
                hideUrl = item.optBoolean("hideUrl"),
                isDefault = item.optBoolean("isDefault")
            )
        }
    }

    fun save(servers: List<DownloaderServer>) {
        val array = JSONArray()
        servers.forEach { server ->
            array.put(
                JSONObject()
                    .put("id", server.id)
                    .put("kind", server.kind.name)
                    .put("name", server.name)
                    .put("url", server.url)
                    .put("username", server.username)
                    .put("password", server.password)
                    .put("group", server.group)
                    .put("hideUrl", server.hideUrl)
                    .put("isDefault", server.isDefault)
            )
        }
        preferences.edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val PREFERENCES = "hdsky_downloader_servers"
        const val KEY = "servers"
    }
}
