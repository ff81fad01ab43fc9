/*
 * Backs up, downloads and clears the HDSky cookie that the portal server stores, using PortalApi's
 * post, get and delete calls; a missing updatedAtMs reads as 0.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.HDSkyCookieCloud
import org.json.JSONObject

suspend fun PortalApi.backupHDSkyCookie(cookie: String): Long {
    val result = post("/api/portal/site-cookie/backup", JSONObject().put("cookie", cookie))
    return result.optLong("updatedAtMs", 0L)
}

suspend fun PortalApi.downloadHDSkyCookie(): HDSkyCookieCloud {
    val result = get("/api/portal/site-cookie")
    // Missing fields fall back to false, an empty string and 0, so a reply without a cookie still
    // builds an object.
    return HDSkyCookieCloud(
        hasCookie = result.optBoolean("hasCookie", false),
        cookie = result.optString("cookie", ""),
        updatedAtMs = result.optLong("updatedAtMs", 0L)
    )
}

suspend fun PortalApi.clearHDSkyCookie(): Long {
    val result = delete("/api/portal/site-cookie")
    return result.optLong("updatedAtMs", 0L)
}
