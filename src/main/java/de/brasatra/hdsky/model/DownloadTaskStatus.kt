/*
 * States a DownloadTask can hold, each with a display label; OTHER is the task's default.
 */
package de.brasatra.hdsky.model

enum class DownloadTaskStatus(val label: String) {
    DOWNLOADING("下载中"),
    UPLOADING("上传中"),
    SEEDING("做种"),
    COMPLETED("已完成"),
    PAUSED("已暂停"),
    CHECKING("校验中"),
    QUEUED("排队中"),
    ERROR("错误"),
    OTHER("其他"),
}
