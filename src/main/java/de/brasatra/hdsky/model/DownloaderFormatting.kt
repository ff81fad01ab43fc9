package de.brasatra.hdsky.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reduces a tracker announce URL to its host, e.g. "https://t.example.org:443/announce?passkey=x"
 * gives "t.example.org". Blank input gives "".
 */
fun String.trackerDomain(): String = trim()
    .substringAfter("://")
    .substringBefore('/')
    .substringBefore('?')
    .substringAfterLast('@')
    .substringBefore(':')
    .lowercase(Locale.ROOT)

@JvmName("trackerDomainOf")
fun trackerDomain(value: String): String = value.trackerDomain()

/**
 * Binary units with one decimal above bytes, e.g. 1536 gives "1.5 KB". Negative counts show as 0.
 */
fun formatDownloadBytes(bytes: Long): String {
    var value = bytes.coerceAtLeast(0L).toDouble()
    if (value < 1024.0) return "${value.toLong()} B"
    val units = listOf("KB", "MB", "GB", "TB", "PB")
    var unit = -1
    while (value >= 1024.0 && unit < units.lastIndex) {
        value /= 1024.0
        unit++
    }
    return String.format(Locale.US, "%.1f %s", value, units[unit])
}

fun formatDownloadRate(bytesPerSecond: Long): String = "${formatDownloadBytes(bytesPerSecond)}/s"

/**
 * A negative ETA (unknown) or qBittorrent's 8640000 (100 days, its "infinite") shows as "∞".
 */
fun formatDownloadEta(seconds: Long): String {
    if (seconds < 0L || seconds >= 8_640_000L) return "∞"
    val days = seconds / 86_400
    val hours = seconds % 86_400 / 3_600
    val minutes = seconds % 3_600 / 60
    return when {
        days > 0 -> "${days}天${hours}小时"
        hours > 0 -> "${hours}小时${minutes}分"
        minutes > 0 -> "${minutes}分${seconds % 60}秒"
        else -> "${seconds}秒"
    }
}

fun formatDownloadAddedAt(seconds: Long): String {
    if (seconds <= 0L) return "时间未知"
    return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(seconds * 1000L))
}
