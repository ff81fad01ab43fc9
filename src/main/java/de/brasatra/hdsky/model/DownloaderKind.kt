package de.brasatra.hdsky.model

/**
 * The two downloader APIs the app speaks. The name is what the cloud backup stores as "kind".
 */
enum class DownloaderKind(
    val label: String,
    val defaultServerName: String,
    val defaultBaseUrlHint: String
) {
    QBITTORRENT("qBittorrent", "qBittorrent", "地址，例如 http://192.168.1.2:8080"),
    TRANSMISSION("Transmission", "Transmission", "地址，例如 http://192.168.1.2:9091"),
}
