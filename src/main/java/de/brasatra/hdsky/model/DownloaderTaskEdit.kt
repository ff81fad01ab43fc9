/*
 * One task edit of a given kind, with two text values that default to empty.
 */
package de.brasatra.hdsky.model

data class DownloaderTaskEdit(
    val kind: DownloaderTaskEditKind,
    val value: String = "",
    val secondaryValue: String = ""
)
