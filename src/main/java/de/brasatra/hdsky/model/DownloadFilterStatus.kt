/*
 * Filter options with display labels; unlike DownloadTaskStatus, paused states split by direction
 * and COMPLETED is absent.
 */
package de.brasatra.hdsky.model

enum class DownloadFilterStatus(val label: String) {
    ALL("全部"),
    SEEDING("做种"),
    UPLOADING("上传中"),
    DOWNLOADING("下载中"),
    PAUSED_UPLOADING("暂停上传"),
    PAUSED_DOWNLOADING("暂停下载"),
    CHECKING("校验状态"),
    QUEUED("等待状态"),
    ERROR("错误"),
    OTHER("其他"),
}
