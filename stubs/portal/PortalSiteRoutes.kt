/*
 * Portal stand-in (see PortalStub.kt): the tracker site's resources relayed with the user's kept site
 * cookie (the site's address is the setting hdsky.endpoint.site, answered by the site stand-in), a cache
 * of those pages, the site cookie's cloud copy and the downloader configurations' cloud copy.
 */
package stubs.portal

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

private const val RELAY_FRESH_MS = 5 * 60_000L

fun PortalStub.siteRoutes() {
    val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
    val cache = HashMap<String, Pair<String, Long>>()
    val downloaders = HashMap<Long, MutableList<JSONObject>>()
    var downloaderIds = 1L

    fun PortalRequest.relay(pathAndQuery: String): JSONObject {
        val cookie = user.siteCookie ?: throw PortalError(409, "请先保存 HDSky 站点 Cookie", "site_cookie_required")
        val site = System.getProperty("hdsky.endpoint.site")?.trimEnd('/') ?: throw PortalError(502, "站点暂不可达", "site_unreachable")
        val key = "${user.uid} $pathAndQuery"
        val cached = cache[key]
        if (cached != null && query["forceRefresh"] != "1") {
            return JSONObject().put("html", cached.first).put("fromCache", true).put("cacheStale", now() - cached.second > RELAY_FRESH_MS).put("cachedAtMs", cached.second)
        }
        val response = runCatching {
            client.send(HttpRequest.newBuilder(URI.create(site + pathAndQuery)).header("Cookie", cookie).timeout(Duration.ofSeconds(20)).build(), HttpResponse.BodyHandlers.ofString())
        }.getOrElse { throw PortalError(502, "站点暂不可达：${it.message}", "site_unreachable") }
        if (response.statusCode() != 200) throw PortalError(502, "站点返回 ${response.statusCode()}", "site_error")
        cache[key] = response.body() to now()
        return JSONObject().put("html", response.body()).put("fromCache", false).put("cacheStale", false).put("cachedAtMs", now())
    }

    route("GET", "/api/portal/site-resources/list") {
        val search = query["query"].orEmpty().trim()
        val category = query["categoryId"]?.toIntOrNull() ?: 0
        val page = (query["page"]?.toIntOrNull() ?: 1) - 1
        relay("/torrents.php?incldead=1" + (if (search.isNotEmpty()) "&search=" + URLEncoder.encode(search, "UTF-8") else "") +
            (if (category > 0) "&cat=$category" else "") + (if (page > 0) "&page=$page" else ""))
    }

    route("GET", "/api/portal/site-resources/detail") {
        val id = query["id"]?.toLongOrNull()?.takeIf { it > 0 } ?: throw PortalError(400, "无效的种子编号", "invalid_id")
        relay("/details.php?id=$id&hit=1")
    }

    route("GET", "/api/portal/site-cookie") {
        JSONObject().put("hasCookie", user.siteCookie != null).put("cookie", user.siteCookie.orEmpty()).put("updatedAtMs", user.siteCookieUpdatedAt)
    }

    route("POST", "/api/portal/site-cookie/backup") {
        user.siteCookie = body.optString("cookie").trim().ifEmpty { throw PortalError(400, "Cookie 不能为空", "empty_cookie") }
        user.siteCookieUpdatedAt = now()
        JSONObject().put("updatedAtMs", user.siteCookieUpdatedAt)
    }

    route("DELETE", "/api/portal/site-cookie") {
        user.siteCookie = null
        user.siteCookieUpdatedAt = now()
        JSONObject().put("updatedAtMs", user.siteCookieUpdatedAt)
    }

    fun PortalRequest.ids(): Set<String> = body.optJSONArray("ids").let { ids -> (0 until (ids?.length() ?: 0)).map { ids!!.get(it).toString() }.toSet() }

    route("GET", "/api/portal/downloader-configs") {
        JSONObject().put("configs", JSONArray(downloaders[user.uid].orEmpty()))
    }

    route("POST", "/api/portal/downloader-configs/backup") {
        val servers = body.optJSONArray("servers") ?: throw PortalError(400, "缺少 servers", "invalid_body")
        val kept = downloaders.getOrPut(user.uid) { mutableListOf() }
        for (index in 0 until servers.length()) {
            val server = servers.getJSONObject(index)
            kept.removeAll { it.optString("url") == server.optString("url") && it.optString("kind") == server.optString("kind") }
            kept += JSONObject(server.toString()).put("id", (downloaderIds++).toString())
        }
        JSONObject().put("configs", JSONArray(kept))
    }

    route("POST", "/api/portal/downloader-configs/download") {
        val ids = ids()
        JSONObject().put("servers", JSONArray(downloaders[user.uid].orEmpty().filter { it.getString("id") in ids }))
    }

    route("POST", "/api/portal/downloader-configs/delete") {
        val ids = ids()
        downloaders[user.uid]?.removeAll { it.getString("id") in ids }
        JSONObject()
    }
}
