/*
 * Buffers resume checkpoints from playback events per account in SharedPreferences, uploads them
 * to the portal, and uses the server's reply to fill resume dates into history rows. started ties
 * a play session to the account active at first frame, record stores a newer checkpoint for that
 * account, and merge syncs before merging. schedule keeps a retry loop running while checkpoints
 * remain. The disk mutex serializes preference read-modify-write cycles, the network mutex allows
 * one upload at a time, and repeated active() checks stop work once the account changes.
 */
package de.brasatra.hdsky.ui

import android.content.SharedPreferences
import android.util.Log
import de.brasatra.hdsky.data.PortalApi
import de.brasatra.hdsky.data.isAllowedEmbyServerUrl
import de.brasatra.hdsky.model.EmbyHistoryEntry
import de.brasatra.hdsky.model.EmbyPlaybackEvent
import de.brasatra.hdsky.model.EmbyPlaybackEventName
import de.brasatra.hdsky.model.EmbySession
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class TvResumeDates(
    private val coroutineScope: CoroutineScope,
    private val api: PortalApi,
    private val prefs: SharedPreferences,
    private val active: () -> Pair<Long, EmbySession>?
) {
    /**
     * One pending checkpoint per item id, stored on disk and sent to the server in the shape json
     * builds.
     */
    private data class Stamp(val id: String, val position: Long, val playedAt: Long) {
        fun json() = JSONObject().put("id", id).put("position", position).put("playedAt", playedAt)
    }

    private val disk = Mutex()
    private val network = Mutex()
    /**
     * Insertion-ordered so started can evict the oldest session once more than 16 are held.
     */
    private val playbackAccounts = LinkedHashMap<String, Pair<Long, EmbySession>>()
    private var retry: Job? = null
    /**
     * Lets schedule tell whether the running loop already serves the same account.
     */
    private var retryAccount: Pair<Long, EmbySession>? = null

    fun started(event: EmbyPlaybackEvent) {
        if (event.name != EmbyPlaybackEventName.FIRST_FRAME) return
        val account = active() ?: return
        playbackAccounts[event.source.playSessionId] = account
        // Re-putting an existing key keeps its place, so a 17th distinct session evicts the
        // session inserted first.
        if (playbackAccounts.size > 16) playbackAccounts.remove(playbackAccounts.keys.first())
    }

    fun record(event: EmbyPlaybackEvent, entry: EmbyHistoryEntry) {
        if (event.name !in setOf(EmbyPlaybackEventName.PAUSE, EmbyPlaybackEventName.STOP, EmbyPlaybackEventName.TIME_UPDATE) || entry.positionMs <= 0L) return
        if (entry.item.id.length !in 1..128 || entry.item.type.lowercase(Locale.ROOT) !in setOf("movie", "episode")) return
        if (event.name == EmbyPlaybackEventName.TIME_UPDATE && event.isPaused) return
        // STOP removes the mapping, so later events for that play session are ignored.
        val tombstone = event.name == EmbyPlaybackEventName.STOP
        val account = if (tombstone) playbackAccounts.remove(event.source.playSessionId)
        else playbackAccounts[event.source.playSessionId]
        if (account == null) return
        val current = active()
        // Drops the checkpoint if the account, token, user or server changed since first frame, or
        // if the server URL is not allowed.
        if (current == null || current.first != account.first || current.second.accessToken != account.second.accessToken || current.second.userId != account.second.userId || current.second.primaryServerUrl != account.second.primaryServerUrl || !isAllowedEmbyServerUrl(account.second.primaryServerUrl)) return
        coroutineScope.launch {
            try {
                write(key(account)) { rows ->
                    val local = rows[entry.item.id]
                    // Keeps only the newest playedAt per item, so an equal or older event leaves
                    // the stored row unchanged.
                    if (local == null || local.playedAt < entry.lastPlayedAt) rows[entry.item.id] = Stamp(entry.item.id, entry.positionMs, entry.lastPlayedAt)
                }
                schedule(current)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("TvResumeDates", "Resume checkpoint persistence failed: ${error.javaClass.simpleName}")
            }
        }
    }

    suspend fun merge(session: EmbySession, rows: List<EmbyHistoryEntry>): List<EmbyHistoryEntry> {
        val account = active() ?: return rows
        if (account.second != session || !isAllowedEmbyServerUrl(session.primaryServerUrl)) return rows
        val replay = try {
            sync(account).also { schedule(account) }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            schedule(account)
            emptyMap()
        }
        // Throws instead of returning rows that were merged for an account that is no longer
        // active.
        if (active() != account) throw CancellationException("Resume account changed")
        // A server date is used only when the server's stored position equals the row's position.
        return mergeTvResumeDates(rows) { id, position -> replay[id]?.takeIf { it.position == position }?.playedAt }
    }

    // Retries pending uploads with backoff while the account stays active.
    private fun schedule(account: Pair<Long, EmbySession>) {
        if (active() != account || retryAccount == account && retry?.isActive == true) return
        retry?.cancel()
        retryAccount = account
        retry = coroutineScope.launch {
            // Backoff example: failures give 1s, 2s, 4s up to 32s, then 60s. A sync that shrinks
            // the queue resets the delay to 1s, otherwise it waits 30s.
            var delayMs = 1_000L
            while (active() == account) {
                delay(delayMs)
                if (active() != account) break
                // The loop ends once nothing is pending for this account.
                if (read(key(account)).isEmpty()) break
                delayMs = try {
                    val before = read(key(account))
                    sync(account)
                    if (read(key(account)).size < before.size) 1_000L else 30_000L
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    (delayMs * 2).coerceAtMost(60_000L)
                }
            }
        }
    }

    private suspend fun sync(account: Pair<Long, EmbySession>): Map<String, Stamp> = network.withLock {
        if (active() != account) return emptyMap()
        val key = key(account)
        // Sends at most the 50 newest checkpoints per request. Older ones wait for later rounds.
        val pending = read(key).values.sortedByDescending { it.playedAt }.take(50)
        if (active() != account) return emptyMap()
        val body = JSONObject()
            .put("owner", account.first)
            .put("scope", tvResumeScope(account.second))
            .put("entries", JSONArray(pending.map(Stamp::json)))
        val response = api.post("/api/portal/emby-resume", body)
        // If the reply is not ok, pending rows stay on disk for the next retry.
        if (active() != account || !response.optBoolean("ok")) return emptyMap()
        val entries = parse(response.optJSONArray("entries") ?: JSONArray())
        // Removes rows the server holds at the same or a newer time. Since parse keeps only
        // positive playedAt, rows the server did not return stay pending.
        if (pending.isNotEmpty()) write(key) { rows ->
            rows.entries.removeAll { (id, row) -> row.playedAt <= (entries[id]?.playedAt ?: 0L) }
        }
        entries
    }

    private suspend fun read(key: String): MutableMap<String, Stamp> = withContext(Dispatchers.IO) {
        disk.withLock { readDisk(key) }
    }

    private suspend fun write(key: String, update: (MutableMap<String, Stamp>) -> Unit) = withContext(Dispatchers.IO) {
        disk.withLock {
            val rows = readDisk(key)
            update(rows)
            // commit writes synchronously. A false result makes check throw, which record logs and
            // the retry loop treats as a failure.
            check(prefs.edit().putString(key, JSONArray(rows.values.map(Stamp::json)).toString()).commit())
        }
    }

    /**
     * A missing key reads as an empty queue.
     */
    private fun readDisk(key: String): MutableMap<String, Stamp> = parse(JSONArray(prefs.getString(key, "[]") ?: "[]"))

    /**
     * Pending queues are separate per owner and resume scope.
     */
    private fun key(account: Pair<Long, EmbySession>) = "resume_time_pending_${account.first}_${tvResumeScope(account.second)}"

    private fun parse(array: JSONArray): MutableMap<String, Stamp> = LinkedHashMap<String, Stamp>().also { output ->
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val id = item.optString("id")
            val position = item.optLong("position", -1L)
            val playedAt = item.optLong("playedAt")
            // Skips blank ids, negative positions and non-positive times. For duplicate ids, the
            // later playedAt wins.
            if (id.isBlank() || position < 0L || playedAt <= (output[id]?.playedAt ?: 0L)) continue
            output[id] = Stamp(id, position, playedAt)
        }
    }
}
