@file:JvmName("TvResumeDatesKt")

package de.brasatra.hdsky.ui

import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbySession

import java.security.MessageDigest

/**
 * Hex SHA-256 of the session's server URL (without surrounding slashes) and user id.
 */
internal fun tvResumeScope(session: EmbySession): String {
    // Trimming slashes gives URLs with and without a trailing slash the same scope.
    val raw = "${session.primaryServerUrl.trim('/')}|${session.userId}"
    // Each byte is masked to 0..255 and printed as two hex digits, giving 64 characters.
    return MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
}

/** Replaces each row's last-played time by a newer matching date, then sorts newest first. */
internal fun mergeTvResumeDates(
    rows: List<EmbyHistoryEntry>,
    matchingDate: (itemId: String, positionMs: Long) -> Long?,
): List<EmbyHistoryEntry> = rows.map { row ->
    matchingDate(row.item.id, row.positionMs)
        ?.takeIf { it > row.lastPlayedAt }
        ?.let { row.copy(lastPlayedAt = it) }
        ?: row
}.sortedByDescending { it.lastPlayedAt.coerceAtLeast(0L) }
