package de.brasatra.hdsky.update

import java.net.URI

object UpdateDownloadUrls {
    // Accepts only plain HTTPS release paths on the update host and strips any explicit port.
    fun primary(value: String): String {
        val url = URI(value)
        require(url.scheme == "https" && url.host == "updates.example" && url.userInfo == null)
        require(url.port in setOf(-1, 443, 8443) && url.path.startsWith("/releases/android/tv/stable/"))
        require(url.rawQuery == null && url.rawFragment == null)
        return URI("https", null, url.host, -1, url.path, null, null).toString()
    }
}
