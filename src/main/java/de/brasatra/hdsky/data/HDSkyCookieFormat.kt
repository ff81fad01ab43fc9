/*
 * Strips an optional case-insensitive "Cookie:" prefix and rejoins the name=value pairs with "; ".
 */
package de.brasatra.hdsky.data

fun normalizeHDSkyCookie(rawCookie: String): String {
    val withoutHeader = rawCookie.trim().replaceFirst(Regex("^Cookie\\s*:\\s*", RegexOption.IGNORE_CASE), "")
    return withoutHeader
        .split(*charArrayOf(';'))
        .mapNotNull { part ->
            val separator = part.indexOf('=')
            if (separator <= 0) return@mapNotNull null
            val name = part.substring(0, separator).trim()
            val value = part.substring(separator + 1).trim()
            // Pairs with a blank name or value are dropped, and for a repeated name the last value
            // wins but keeps the first position, since the LinkedHashMap preserves insertion
            // order.
            if (name.isBlank() || value.isBlank()) null else name to "$name=$value"
        }
        .toMap(linkedMapOf())
        .values
        .joinToString("; ")
}
