/*
 * Models one torrent list entry as immutable data, with defaults for fields that may be absent.
 */
package de.brasatra.hdsky.model

data class SiteTorrent(
    val id: Long,
    val title: String,
    val subtitle: String = "",
    val category: String = "未分类",
    val categoryId: Int = 0,
    val size: String = "未知大小",
    val seeders: Int = 0,
    val leechers: Int = 0,
    val completed: Int = 0,
    val published: String = "",
    val promotion: String = "",
    val detailUrl: String = "",
    val posterUrl: String = ""
) {
    /**
     * Worked out on each read: true when promotion contains "免费" or "free" in any letter case, so
     * an empty promotion gives false.
     */
    val isFree: Boolean
        get() = promotion.contains("免费", ignoreCase = true) ||
            promotion.contains("free", ignoreCase = true)
}
