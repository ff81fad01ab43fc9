/*
 * Describes one downloader entry: id, kind, name and url must be given, while username and
 * password default empty, group defaults to "default", and both flags default to false.
 */
package de.brasatra.hdsky.model

data class CloudDownloaderConfig(
    val id: Long,
    val kind: DownloaderKind,
    val name: String,
    val url: String,
    val username: String = "",
    val password: String = "",
    val group: String = "default",
    val hideUrl: Boolean = false,
    val isDefault: Boolean = false
)
