/*
 * Sort options for download tasks, each paired with a display label.
 */
package de.brasatra.hdsky.model

enum class DownloadSort(val label: String) {
    ADDED_TIME("添加时间"),
    NAME("名称"),
    SIZE("大小"),
    PROGRESS("进度"),
}
