/*
 * Sealed set of immutable command values, one data class per torrent setting or action, so a
 * `when` over them can be checked by the compiler to cover every case.
 */
package de.brasatra.hdsky.model

import android.net.Uri

sealed interface QbTorrentInfoCommand {
    data class Limits(val downloadKbps: Long, val uploadKbps: Long) : QbTorrentInfoCommand
    data class ShareLimits(val ratioLimit: Double, val seedingTimeLimitMinutes: Long, val inactiveSeedingTimeLimitMinutes: Long) : QbTorrentInfoCommand
    data class Category(val category: String) : QbTorrentInfoCommand
    data class Tags(val tags: String) : QbTorrentInfoCommand
    data class Rename(val name: String) : QbTorrentInfoCommand
    data class Location(val path: String) : QbTorrentInfoCommand
    data class ForceStart(val enabled: Boolean) : QbTorrentInfoCommand
    /**
     * The queue action is a free-form string, and nothing here limits which values it may take.
     */
    data class Queue(val action: String) : QbTorrentInfoCommand
    data class Export(val destination: Uri) : QbTorrentInfoCommand
}
