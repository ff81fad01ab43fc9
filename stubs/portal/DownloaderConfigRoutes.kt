package stubs.portal

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the portal's downloader-config cloud backup (/api/portal/downloader-configs...),
 * for the portal stand-in to mount: it keeps each user's configs in memory and answers from what
 * the app sent. handle() returns null for a path that is not one of these routes.
 */
class DownloaderConfigRoutes {
    private val configs = mutableMapOf<Long, MutableList<JSONObject>>()
    private var nextId = 1L

    @Synchronized
    fun handle(method: String, path: String, query: Map<String, String>, body: String, userId: Long): Pair<Int, String>? {
        if (!path.startsWith(BASE)) return null
        val saved = configs.getOrPut(userId) { mutableListOf() }
        val request = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
        val ids = request.optJSONArray("ids")?.let { array -> List(array.length()) { array.optLong(it) } }.orEmpty()
        return when ("$method ${path.removePrefix(BASE)}") {
            "GET " -> ok(JSONObject().put("configs", JSONArray(saved)))
            "POST /backup" -> {
                val servers = request.optJSONArray("servers") ?: return error(400, "servers 缺失")
                for (index in 0 until servers.length()) {
                    val server = servers.optJSONObject(index) ?: continue
                    // A server with the same kind, name and address replaces its earlier backup
                    val same = saved.indexOfFirst { old -> KEY.all { old.optString(it) == server.optString(it) } }
                    val entry = JSONObject(server.toString()).put("id", if (same >= 0) saved[same].getLong("id") else nextId++)
                    if (same >= 0) saved[same] = entry else saved += entry
                }
                ok(JSONObject().put("count", saved.size))
            }
            "POST /download" -> ok(JSONObject().put("servers", JSONArray(saved.filter { it.getLong("id") in ids })))
            "POST /delete" -> {
                saved.removeAll { it.getLong("id") in ids }
                ok(JSONObject())
            }
            else -> error(404, "未知接口")
        }
    }

    private fun ok(json: JSONObject) = 200 to json.put("ok", true).toString()

    private fun error(code: Int, message: String) = code to JSONObject().put("ok", false).put("error", message).toString()

    private companion object {
        const val BASE = "/api/portal/downloader-configs"
        val KEY = listOf("kind", "name", "url")
    }
}
