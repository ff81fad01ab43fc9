/*
 * Queues diagnostic reports as JSON files in an app-private outbox and uploads them in small
 * batches for the bound owner uid. enqueue filters and stamps a record, then writes it atomically.
 * start creates one shared DiagnosticUploadLoop whose gate needs a positive stored uid and whose
 * action is flush. flush deletes only reports the server lists as accepted.
 */
package de.brasatra.hdsky.media

import android.content.Context
import android.os.Build
import de.brasatra.hdsky.data.PortalApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

object ClientDiagnosticsUpload {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    private var loop: DiagnosticUploadLoop? = null

    private fun prefs(context: Context) = context.getSharedPreferences("tv_diagnostics_owner", Context.MODE_PRIVATE)
    internal fun owner(context: Context) = prefs(context).getLong("uid", 0L)
    private fun directory(context: Context) = File(context.filesDir, "diagnostic-outbox")

    fun bind(context: Context, uid: Long) {
        val app = context.applicationContext
        prefs(app).edit().putLong("uid", uid).apply()
        start(app)
    }

    fun start(context: Context) {
        synchronized(lock) {
            val app = context.applicationContext
            // The loop is built once under the lock and reused; its gate lambda re-reads the
            // stored uid on every call, so a later bind needs no new loop.
            val current = loop ?: DiagnosticUploadLoop(scope, { owner(app) > 0 }, { flush(app) }).also { loop = it }
            current.poke()
        }
    }

    fun enqueue(context: Context, kind: String, record: JSONObject) {
        val app = context.applicationContext
        // Any failure while building or writing a report is swallowed, so enqueue never throws to
        // its caller.
        runCatching {
            val report = scrub(record)
                .put("id", UUID.randomUUID().toString())
                .put("kind", kind)
                .put("appVersion", "0.1.26")
                .put("sdk", Build.VERSION.SDK_INT)
                .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                .put("processBits", if (android.os.Process.is64Bit()) 64 else 32)
                .put("abi", Build.SUPPORTED_ABIS.joinToString(","))
                .put("ownerUid", owner(app))
            val dir = directory(app).apply { mkdirs() }
            val target = File(dir, "${report.getString("id")}.json")
            synchronized(lock) {
                val tmp = File(dir, "${target.name}.tmp")
                tmp.writeText(report.toString())
                // Writing to a .tmp file and renaming it keeps flush, which lists only .json
                // files, from reading a half-written report.
                if (!tmp.renameTo(target)) tmp.delete()
                // Keeps the 50 newest files by modification time; with 53 present, the 3 oldest
                // are deleted.
                dir.listFiles().orEmpty().filter { it.extension == "json" }
                    .sortedByDescending { it.lastModified() }
                    .drop(50)
                    .forEach { it.delete() }
            }
        }
    }

    /**
     * Drops keys outside the allow-list. String values have URLs and bearer, token, cookie,
     * password or api_key values masked, then are cut to 1,000 characters, or 8,000 for frames.
     * Other values pass through unchanged.
     */
    private fun scrub(record: JSONObject): JSONObject {
        val allowed = setOf(
            "time", "title", "itemId", "version", "positionMs", "disc", "code", "renderer",
            "mime", "codecs", "http", "readPosition", "readLength", "readStage", "thread", "types", "frames")
        val scrubbed = JSONObject()
        for (key in record.keys().asSequence().filter { it in allowed }) {
            val value = when (val raw = record.get(key)) {
                is String -> raw
                    .replace(Regex("https?://\\S+"), "[url]")
                    .replace(Regex("(?i)(?:bearer\\s+|(?:token|cookie|password|api_key)\\s*[=:]\\s*)[^\\s,;]+"), "[redacted]")
                    .take(if (key == "frames") 8_000 else 1_000)
                else -> raw
            }
            scrubbed.put(key, value)
        }
        return scrubbed
    }

    internal suspend fun flush(context: Context) {
        val owner = owner(context)
        val files = directory(context).listFiles().orEmpty()
            .filter { it.extension == "json" }
            .sortedBy { it.lastModified() }
        val candidates = files.mapNotNull { file ->
            val stale = System.currentTimeMillis() - file.lastModified() > 7L * 24 * 60 * 60_000
            // Files over 14,000 bytes or older than seven days are deleted unread; unparseable
            // files are skipped but stay on disk.
            if (file.length() > 14_000 || stale) { file.delete(); null } else runCatching { file to JSONObject(file.readText()) }.getOrNull()
        }.filter { it.second.optLong("ownerUid") == owner }.take(2)
        if (candidates.isEmpty()) return
        val api = PortalApi(context)
        val account = api.session().account
        // Re-check the owner just before sending; on mismatch the reports stay queued.
        if (owner(context) != owner || account.hdskyUid != owner) return
        // Copies each report before removing ownerUid, so the upload omits it while candidates
        // keep their ids.
        val body = JSONObject().put("reports", JSONArray(candidates.map { JSONObject(it.second.toString()).apply { remove("ownerUid") } }))
        val response = api.post("/api/portal/client/diagnostics", body)
        // Without acceptedIds nothing is deleted, and the same reports are tried again on a later
        // flush.
        val accepted = response.optJSONArray("acceptedIds") ?: return
        val ids = (0 until accepted.length()).map { accepted.optString(it) }.toSet()
        for ((file, report) in candidates) if (report.optString("id") in ids) file.delete()
    }
}
