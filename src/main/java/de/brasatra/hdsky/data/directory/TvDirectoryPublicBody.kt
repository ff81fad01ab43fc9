/*
 * Walks a JSON tree recursively and throws IllegalArgumentException on keys naming user or
 * credential data, or on URL strings carrying user info or secret query parameters. Values under
 * CatalogArtwork, poster or backdrop keys are flagged as artwork for their whole subtree, and URL
 * strings there must also pass TvDirectoryMapper.trustedArtwork.
 */
package de.brasatra.hdsky.data.directory

import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

internal object TvDirectoryPublicBody {
    fun requirePublic(value: Any?, artwork: Boolean = false) {
        when (value) {
            is JSONObject -> {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // Matching is case-insensitive, so "UserId" and "USERID" are both rejected.
                    require(
                        key.lowercase() !in setOf(
                            "userdata",
                            "userid",
                            "username",
                            "token",
                            "accesstoken",
                            "apikey",
                            "api_key",
                            "authorization",
                            "cookie",
                            "password",
                            "requiredhttpheaders",
                            "directstreamurl",
                            "transcodingurl",
                        ),
                    )
                    // Artwork key names match case-sensitively, and once set the flag stays on for
                    // every descendant.
                    requirePublic(value.get(key), artwork || key in setOf("CatalogArtwork", "poster", "backdrop"))
                }
            }
            is JSONArray -> repeat(value.length()) { requirePublic(value.get(it), artwork) }
            is String -> {
                // Only strings starting with "http" in any case, or with "/api/", are parsed as
                // URIs; other strings pass.
                if (value.startsWith("http", ignoreCase = true) || value.startsWith("/api/")) {
                    val uri = URI(value)
                    // The query is decoded before matching, so "token%3Dx" becomes "token=x" and
                    // is caught.
                    val query = URLDecoder.decode(uri.rawQuery.orEmpty(), "UTF-8")
                    require(uri.userInfo == null && Regex("(?i)(api_key|apikey|access_token|token|password|authorization|signature)=").containsMatchIn(query).not())
                    if (artwork) requireNotNull(TvDirectoryMapper.trustedArtwork(value))
                }
            }
        }
    }
}
