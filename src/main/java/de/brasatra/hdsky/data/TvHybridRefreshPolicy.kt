/*
 * Schedules summary and directory refreshes and persists that schedule as a JSON object. The
 * constructor restores what saved() produced and clamps failures to 0..4. Callers ask due or
 * directoryDue, then report checked, succeeded, failed or directorySucceeded, which move the
 * timestamps and backoff.
 */
package de.brasatra.hdsky.data

import org.json.JSONObject

internal class TvHybridRefreshPolicy(saved: JSONObject = JSONObject()) {
    private var checkedAt = saved.optLong("checkedAt")
    private var retryAt = saved.optLong("retryAt")
    private var failures = saved.optInt("failures").coerceIn(0, 4)
    private var updating = saved.optBoolean("updating")
    private var directoryAt = saved.optLong("directoryAt")
    private var directorySummary = saved.optString("directorySummary")

    /**
     * A retryAt more than 1,800,000 ahead is ignored, since no backoff step is that long.
     */
    fun mayAttempt(now: Long) = now >= retryAt || retryAt - now > 1_800_000L

    fun checked(now: Long, serverUpdating: Boolean) {
        checkedAt = now
        updating = serverUpdating
    }

    fun due(now: Long, entered: Boolean = false): Boolean {
        if (!mayAttempt(now)) return false
        val interval = when {
            updating -> 30_000L
            entered -> 60_000L
            else -> 300_000L
        }
        // A pending failure or now < checkedAt makes it due at once; otherwise, with entered and
        // checkedAt 100,000, it is due from 160,000.
        return failures > 0 || checkedAt == 0L || now < checkedAt || now - checkedAt >= interval
    }

    /**
     * Due on a new version, on no earlier fetch, when now is before directoryAt, or after
     * 1,800,000.
     */
    fun directoryDue(now: Long, version: String) =
        version != directorySummary ||
            directoryAt == 0L ||
            now < directoryAt ||
            now - directoryAt >= 1_800_000L

    fun directorySucceeded(now: Long, version: String) {
        directoryAt = now
        directorySummary = version
    }

    fun succeeded(now: Long, serverUpdating: Boolean = false) {
        checkedAt = now
        retryAt = 0L
        failures = 0
        updating = serverUpdating
    }

    fun failed(now: Long) {
        // The first failure waits 60,000 and the fourth or later waits 1,800,000.
        retryAt = now + longArrayOf(60_000L, 300_000L, 900_000L, 1_800_000L)[failures.coerceAtMost(3)]
        failures = (failures + 1).coerceAtMost(4)
    }

    fun saved(): JSONObject = JSONObject()
        .put("checkedAt", checkedAt)
        .put("retryAt", retryAt)
        .put("failures", failures)
        .put("updating", updating)
        .put("directoryAt", directoryAt)
        .put("directorySummary", directorySummary)
}
