/*
 * Keeps per-account library visibility settings in sync with a server through LibraryCloudApi.
 * Local edits are saved to SharedPreferences as a pending JSON list keyed by account uid. A
 * debounced coroutine then merges that list with the server entries, uploads it, and clears it
 * afterwards. When nothing is pending, server entries are downloaded and handed to restore. Syncs
 * run one at a time under a mutex, and each step rechecks that uid and the session still match the
 * owner it started for.
 */
package de.brasatra.hdsky.ui

import android.content.SharedPreferences
import android.util.Log
import de.brasatra.hdsky.data.PortalApiException
import de.brasatra.hdsky.model.EmbyLibrarySetting
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class EmbyLibraryCloudSync(
    private val scope: CoroutineScope,
    private val api: LibraryCloudApi,
    private val preferences: SharedPreferences,
    private val reportLimit: () -> Unit = {},
    private val restore: (List<Pair<String, Boolean>>) -> Unit,
) {
    // Current account id; zero or less means no account, and refresh then does nothing.
    private var uid = 0L
    // Each refresh cancels the previous job, so at most one sync loop is active.
    private var job: Job? = null
    private val mutex = Mutex()

    // Switching accounts cancels the running sync and drops the cached download; calling again
    // with the same account only triggers another refresh.
    fun account(value: Long) {
        if (uid != value) {
            job?.cancel()
            uid = value
            remote = null
        }
        if (value > 0L) refresh()
    }

    // If no local edit is pending, the last downloaded server list is reapplied through restore
    // before refreshing.
    fun loaded() {
        if (preferences.getString(
                key(uid),
                null
            ) == null
        ) remote?.let(restore)
        if (uid > 0L) refresh()
    }

    fun changed(settings: List<EmbyLibrarySetting>) {
        // Edits made while no account is set are dropped, not stored.
        val owner = uid.takeIf { it > 0L } ?: return
        val entries = JSONArray()
        // When a library id appears more than once, only its first setting is kept.
        settings.distinctBy { it.library.id }.forEach {
            entries.put(
                JSONObject().put("id", cloudId(it.library.id)).put("visible", it.visible)
            )
        }
        // commit writes synchronously, so the pending list is stored before the sync reads it;
        // check throws if the write fails.
        check(
            preferences.edit().putString(
                key(owner),
                entries.toString()
            ).commit()
        )
        // The cached download no longer matches local state, so loaded must not restore it.
        remote = null
        refresh(debounce = true)
    }

    private fun refresh(debounce: Boolean = false) {
        val owner = uid.takeIf { it > 0L } ?: return
        job?.cancel()
        job = scope.launch {
            // Rapid edits cancel this job during the delay, so only the last edit in a burst
            // syncs.
            if (debounce) delay(700)
            // Retry failed syncs with exponential backoff, capped at one minute.
            var backoffMs = 5_000L
            while (true) {
                try {
                    // If the account changed before the job ran, the loop ends without syncing.
                    if (uid == owner) mutex.withLock { syncOnce(owner) }
                    break
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (e: Exception) {
                    Log.w("HDSkyLibrarySync", "sync failed: ${e.javaClass.simpleName}")
                    // The entry-limit error is final and not retried; other failures wait 5s, 10s,
                    // 20s, 40s, then 60s between tries.
                    if (e is IllegalArgumentException && e.message == "library limit") break
                    delay(backoffMs)
                    backoffMs = (backoffMs * 2).coerceAtMost(60_000L)
                }
            }
        }
    }

    private suspend fun syncOnce(owner: Long) {
        val sessionUid = api.sessionUid()
        // Abort when the server session belongs to a different account than the one this sync
        // started for.
        if (sessionUid != owner || uid != owner) return
        // A 409 means the server revision changed meanwhile; fetch again and re-merge.
        retryLibraryWrite(
            fetch = { api.fetch() },
            isConflict = { it is PortalApiException && it.statusCode == 409 },
            apply = { root ->
                if (uid != owner) return@retryLibraryWrite
                val pendingText = preferences.getString(key(owner), null)
                val revision = root.optLong("revision")
                if (pendingText == null) {
                    // A revision above zero means the server has a saved list; otherwise the
                    // stored revision is reset to 0.
                    if (revision > 0L) {
                        val entries = root.optJSONArray("entries") ?: JSONArray()
                        val downloaded =
                            buildList {
                                repeat(entries.length()) { index ->
                                    val item = entries.optJSONObject(index)
                                    if (item != null) add(
                                        localId(item.optString("id")) to item.optBoolean(
                                            "visible",
                                            true
                                        )
                                    )
                                }
                            }.filter { it.first.isNotBlank() }.distinctBy { it.first }
                        // Restore only if no local edit appeared during the fetch and the download
                        // is not empty.
                        if (uid == owner && preferences.getString(
                                key(owner),
                                null
                            ) == null && downloaded.isNotEmpty()
                        ) {
                            remote = downloaded
                            restore(downloaded)
                        }
                        preferences.edit().putLong(revisionKey(owner), revision).apply()
                    } else preferences.edit().putLong(revisionKey(owner), 0L).apply()
                    return@retryLibraryWrite
                }
                // Local pending entries win; server entries are appended only for ids not changed locally.
                val pending = JSONArray(pendingText)
                val pendingIds =
                    (0 until pending.length()).map { pending.getJSONObject(it).getString("id") }
                        .toSet()
                val server = root.optJSONArray("entries") ?: JSONArray()
                for (index in 0 until server.length()) {
                    val item = server.optJSONObject(index) ?: continue
                    if (item.optString("id") !in pendingIds) pending.put(item)
                }
                if (pending.length() > 200) {
                    // More than 200 merged entries reports the limit and throws the error that
                    // refresh treats as final.
                    reportLimit()
                    throw IllegalArgumentException("library limit")
                }
                if (api.sessionUid() != owner || uid != owner) return@retryLibraryWrite
                val result =
                    api.upload(
                        JSONObject().put("revision", revision).put("entries", pending)
                    )
                if (uid == owner && preferences.getString(key(owner), null) == pendingText) {
                    // Pending data is cleared only if no newer edit replaced it during the upload;
                    // otherwise the newer text stays for the next sync. The stored revision falls
                    // back to the sent revision plus one.
                    preferences.edit().remove(key(owner)).remove(baseKey(owner))
                        .putLong(revisionKey(owner), result.optLong("revision", revision + 1))
                        .apply()
                }
            },
        )
    }

    // Last non-empty server list applied through restore, kept so loaded can reapply it.
    private var remote: List<Pair<String, Boolean>>? = null


    // Keys are built from the account id, so each account has its own pending edits and revision.
    private fun key(owner: Long) = "library_cloud_pending_$owner"

    private fun baseKey(owner: Long) = "library_cloud_base_$owner"

    private fun revisionKey(owner: Long) = "library_cloud_revision_$owner"
}
