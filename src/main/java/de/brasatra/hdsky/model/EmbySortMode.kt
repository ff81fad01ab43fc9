/*
 * Lists three sort orders, each with a fixed display label.
 */
package de.brasatra.hdsky.model

enum class EmbySortMode(val label: String) {
    RECENT("最近添加"),
    NAME("名称排序"),
    YEAR("年份排序")
}
