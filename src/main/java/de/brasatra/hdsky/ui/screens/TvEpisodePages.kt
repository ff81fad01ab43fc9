package de.brasatra.hdsky.ui.screens

// Episodes are paged in blocks of 30.
fun episodePageFor(number: Int): Int = ((number - 1).coerceAtLeast(0) / 30)

fun episodePageRange(page: Int, total: Int): IntRange {
    val start = page.coerceAtLeast(0) * 30 + 1
    // Page 1 with total 45 gives 31..45; a page past total is empty.
    return start..minOf((page.coerceAtLeast(0) + 1) * 30, total)
}
