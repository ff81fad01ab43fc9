/*
 * Lists the five operations that can be requested on a downloader task.
 */
package de.brasatra.hdsky.model

enum class DownloaderTaskAction {
    START,
    PAUSE,
    DELETE,
    REANNOUNCE,
    RECHECK
}
