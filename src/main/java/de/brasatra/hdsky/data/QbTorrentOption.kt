/*
 * Names four per-torrent settings, each a plain constant with no data.
 */
package de.brasatra.hdsky.data

enum class QbTorrentOption {
    AUTO_MANAGEMENT,
    SEQUENTIAL_DOWNLOAD,
    FIRST_LAST_PIECE,
    SUPER_SEEDING;
}
