/*
 * Part of the portal stand-in (stubs/portal): the client diagnostics route,
 * POST /api/portal/client/diagnostics {reports:[{id, kind, ...}]}. It keeps each signed-in user's
 * reports and answers acceptedIds with the ids of the reports it kept from this request.
 * The portal stand-in mounts it through handle().
 */
package stubs.portal

import org.json.JSONArray
import org.json.JSONObject

class DiagnosticsRoutes {
    private val received = mutableMapOf<String, MutableMap<String, JSONObject>>()

    /** The reports kept for a user, in the order they arrived. */
    @Synchronized
    fun reports(userId: String): List<JSONObject> = received[userId]?.values?.toList().orEmpty()

    /** Answers the route as (HTTP status, JSON body), or null for a request that isn't this route's. */
    @Synchronized
    fun handle(method: String, path: String, body: String, userId: String?): Pair<Int, String>? {
        if (path.substringBefore('?') != PATH) return null
        if (method != "POST") return 405 to JSONObject().put("error", "method not allowed").toString()
        if (userId == null) {
            return 401 to JSONObject().put("error", "请先登录社区").put("code", "portal_auth_required").toString()
        }
        val reports = runCatching { JSONObject(body).getJSONArray("reports") }.getOrNull()
            ?: return 400 to JSONObject().put("error", "reports missing").toString()
        val kept = received.getOrPut(userId) { linkedMapOf() }
        val accepted = JSONArray()
        for (index in 0 until reports.length()) {
            val report = reports.optJSONObject(index) ?: continue
            val id = report.optString("id")
            if (id.isBlank() || report.optString("kind").isBlank()) continue
            kept[id] = report
            accepted.put(id)
        }
        return 200 to JSONObject().put("ok", true).put("acceptedIds", accepted).toString()
    }

    companion object {
        const val PATH = "/api/portal/client/diagnostics"
    }
}
