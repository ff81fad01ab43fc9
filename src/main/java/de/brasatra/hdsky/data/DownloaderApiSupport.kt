/*
 * Checks downloader addresses entered by the user and derives the Transmission RPC endpoint from
 * them.
 */
package de.brasatra.hdsky.data

import android.net.Uri

/**
 * Trims spaces and trailing slashes, then throws IllegalArgumentException unless the scheme is
 * http or https, in any case, and a host is present.
 */
fun normalizeDownloaderUrl(value: String): String {
    val trimmed = value.trim().trimEnd('/')
    val parsed = Uri.parse(trimmed)
    require(parsed.scheme.equals("http", true) || parsed.scheme.equals("https", true)) {
        "服务器地址必须以 http:// 或 https:// 开头"
    }
    require(!parsed.host.isNullOrBlank()) { "服务器地址无效" }
    return trimmed
}

fun transmissionRpcUrl(value: String): String {
    val base = normalizeDownloaderUrl(value)
    // This keeps the path from being appended twice when the full endpoint was already entered.
    return if (base.endsWith("/transmission/rpc", ignoreCase = true)) {
        base
    } else {
        "$base/transmission/rpc"
    }
}
