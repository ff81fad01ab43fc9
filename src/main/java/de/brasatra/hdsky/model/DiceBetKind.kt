/*
 * Lists the four kinds a bet can target, each with a Chinese display label.
 */
package de.brasatra.hdsky.model

enum class DiceBetKind(
    val label: String,
) {
    SMALL(label = "小"),
    BIG(label = "大"),
    TRIPLE(label = "豹子"),
    STRAIGHT(label = "顺子"),
}
