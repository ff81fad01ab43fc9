package de.brasatra.hdsky.model

// 下载任务的数据模型
data class DownloadTask(
    val id: String, // 唯一标识符
    val title: String, // 种子名称或标题
    val status: DownloadTaskStatus = DownloadTaskStatus.OTHER, // 下载任务的状态
    val rawStatus: String = "", // 原始状态字段
    val progress: Float = 0f, // 下载进度
    val addedAtSeconds: Long = 0, // 添加时间（秒）
    val totalSize: Long = 0, // 种子总大小
    val completedSize: Long = 0, // 已完成的下载大小
    val downloadedSize: Long = 0, // 实际下载总量
    val uploadedSize: Long = 0, // 实际上传总量
    val downloadSpeed: Long = 0, // 下载速度
    val uploadSpeed: Long = 0, // 上传速度
    val ratio: Float = 0f, // 分享率
    val category: String = "未分类", // 种子分类
    val tags: String = "无标签", // 种子标签
    val savePath: String = "", // 保存路径
    val trackerAddress: String = "", // Tracker 地址
    val peers: String = "0 / 0", // 做种者 / 下载者数量
    val etaSeconds: Long = -1, // 预计完成剩余时间（秒）
    val site: String = "", // 来源站点
)
