package de.brasatra.hdsky.data

import okhttp3.HttpUrl.Companion.toHttpUrl

const val EMBY_ALLOWED_DOMAIN_ERROR = "仅支持 media-one.example 和 media-two.example 域名及其子域名"

private val allowedEmbyDomains = setOf("media-one.example", "media-two.example")

fun normalizeAllowedEmbyUrl(
    rawUrl: String,
    allowImplicitHttps: Boolean,
    blankMessage: String,
    enforceAllowedDomain: Boolean = true,
): String {
    var candidate = rawUrl.trim().trimEnd('/')
    require(candidate.isNotBlank()) { blankMessage }

    if (!candidate.startsWith("http://", true) && !candidate.startsWith("https://", true)) {
        require(allowImplicitHttps) { "服务器地址必须以 http:// 或 https:// 开头" }
        candidate = "https://$candidate"
    }

    val parsed = runCatching { candidate.toHttpUrl() }
        .getOrElse { throw IllegalArgumentException("服务器地址格式不正确") }
    require(!enforceAllowedDomain || parsed.host.isAllowedEmbyHost()) { EMBY_ALLOWED_DOMAIN_ERROR }
    // The suffix check ignores case, so an address already ending in /EMBY is returned as it is.
    return if (candidate.endsWith("/emby", true)) candidate else "$candidate/emby"
}

fun normalizeUnrestrictedEmbyUrl(rawUrl: String, blankMessage: String): String =
    normalizeAllowedEmbyUrl(
        rawUrl,
        allowImplicitHttps = false,
        blankMessage = blankMessage,
        enforceAllowedDomain = false,
    )

/**
 * Unlike isAllowedEmbyServerUrl, this skips the host check; both require an explicit scheme.
 */
fun isValidEmbyServerUrl(rawUrl: String): Boolean =
    runCatching { normalizeUnrestrictedEmbyUrl(rawUrl, "服务器地址不能为空") }.isSuccess

fun isAllowedEmbyServerUrl(rawUrl: String): Boolean =
    runCatching {
        normalizeAllowedEmbyUrl(rawUrl, allowImplicitHttps = false, blankMessage = "服务器地址不能为空")
    }.isSuccess

/**
 * Accepts the exact domain or a dot-separated subdomain, so "xmedia-one.example" does not match.
 */
private fun String.isAllowedEmbyHost(): Boolean =
    allowedEmbyDomains.any { domain -> this == domain || endsWith(".$domain") }
