/*
 * Holds a snapshot of one record identified by hash and name, as a Kotlin data class. Only those
 * two must be passed; every other property has a default. The generated equals, hashCode and copy
 * cover all properties, including the tracker, peer and file lists.
 */
package de.brasatra.hdsky.model

/**
 * Several defaults are negative rather than zero. etaSeconds, reannounceSeconds and queuePosition
 * default to -1; ratioLimit defaults to -2.0; the two minute limits default to -2.
 * QbTorrentDetails(hash, name) therefore carries these values unless the caller passes others.
 * copy is shallow, so the lists are shared between instances.
 */
data class QbTorrentDetails(
    val hash: String,
    val name: String,
    val savePath: String = "",
    val category: String = "",
    val tags: String = "",
    val magnetUri: String = "",
    val comment: String = "",
    val progress: Float = 0f,
    val completed: Boolean = false,
    val totalSize: Long = 0,
    val selectedSize: Long = 0,
    val downloaded: Long = 0,
    val uploaded: Long = 0,
    val wasted: Long = 0,
    val ratio: Float = 0f,
    val addedAtSeconds: Long = 0,
    val completedAtSeconds: Long = 0,
    val lastActivitySeconds: Long = 0,
    val activeTimeSeconds: Long = 0,
    val seedingTimeSeconds: Long = 0,
    val etaSeconds: Long = -1,
    val pieceSize: Long = 0,
    val connectionCount: Int = 0,
    val connectionLimit: Int = 0,
    val peersTotal: Int = 0,
    val seedsTotal: Int = 0,
    val reannounceSeconds: Long = -1,
    val downloadLimit: Long = 0,
    val uploadLimit: Long = 0,
    val autoManagement: Boolean = false,
    val forceStart: Boolean = false,
    val sequentialDownload: Boolean = false,
    val firstLastPiecePriority: Boolean = false,
    val superSeeding: Boolean = false,
    val ratioLimit: Double = -2.0,
    val seedingTimeLimitMinutes: Long = -2,
    val inactiveSeedingTimeLimitMinutes: Long = -2,
    val queuePosition: Int = -1,
    val availablePaths: List<String> = emptyList(),
    val availableCategories: List<String> = emptyList(),
    val availableTags: List<String> = emptyList(),
    val privateTorrent: Boolean = false,
    val trackers: List<QbTracker> = emptyList(),
    val peers: List<QbPeer> = emptyList(),
    val files: List<QbFile> = emptyList()
)
