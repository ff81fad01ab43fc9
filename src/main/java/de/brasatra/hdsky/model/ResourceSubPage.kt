/*
 * Two resource sub-pages, each carrying a fixed display label string.
 */
package de.brasatra.hdsky.model

enum class ResourceSubPage(val label: String) {
    SITE("站内资源"),
    DOWNLOADER("下载器")
}
