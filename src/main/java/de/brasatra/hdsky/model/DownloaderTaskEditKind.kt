/*
 * Lists four kinds of task edit, each carrying a display label.
 */
package de.brasatra.hdsky.model

enum class DownloaderTaskEditKind(val label: String) {
    PATH("更改路径"),
    CATEGORY("更改分类"),
    TAGS("编辑标签"),
    LIMIT("种子限速")
}
