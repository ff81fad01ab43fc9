/*
 * Lists four detail tabs, each with a fixed display label.
 */
package de.brasatra.hdsky.model

enum class QbTorrentDetailTab(val label: String) {
    INFO("信息"),
    SERVER("服务器"),
    USER("用户"),
    FILE("文件")
}
