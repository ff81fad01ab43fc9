/*
 * Synchronizes a local directory cache with a server. `sync` fetches a manifest, validates its
 * shape and limits, then downloads either whole chunks (when the database has no version yet) or
 * one delta per changed work. Each downloaded part goes through `importPart`, which streams the
 * unpacked JSON, checks every record against the manifest's id, digest and size, and stages the
 * body in the database. After staging, `verifyScope` runs and `db.activate` switches to the new
 * works, using `aliases` to pull item ids from each body. Cancellation is checked between steps
 * through the captured coroutine context.
 */
package de.brasatra.hdsky.data.directory

import android.content.Context
import android.os.StatFs
import android.util.JsonReader
import android.util.JsonToken
import de.brasatra.hdsky.data.TvHybridJson
import de.brasatra.hdsky.data.TvHybridScope
import de.brasatra.hdsky.data.objects
import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONArray
import org.json.JSONObject

internal class TvDirectorySyncCoordinator(
    private val context: Context,
    private val progress: (String, Int, Int) -> Unit = { _, _, _ -> },
    private val verifyScope: suspend () -> Unit = {},
    private val exchange: suspend (JSONObject) -> JSONObject,
) {
    suspend fun sync(token: String, scope: TvHybridScope, db: TvDirectoryDatabase) {
        // Captured once so that non-suspending callbacks passed to the database can still check
        // for cancellation.
        val syncContext = currentCoroutineContext()
        val manifest = exchange(JSONObject().put("phase", "directory-manifest").put("summaryToken", token))
        // Only schema 1 with this scope's server key, gzip codec and an empty fallback list is
        // accepted; anything else fails with IllegalArgumentException.
        require(manifest.getInt("schemaVersion") == 1 && manifest.getString("serverKey") == scope.serverKey && manifest.getString("codec") == "gzip" && manifest.getJSONArray("fallbackWorkIDs").length() == 0)
        val works = manifest.getJSONArray("works").objects().map {
            DirectoryWork(it.getString("id"), it.getString("digest"), it.getJSONArray("itemIDs").run { (0 until length()).map { index -> getString(index) } }.toSet(), it.getInt("bytes"))
        }
        // The manifest must list at least one and at most 20,000 works, with no repeated id.
        require(works.isNotEmpty() && works.size <= MAX_WORKS && works.map { it.id }.toSet().size == works.size)
        require(works.all { it.id.isNotBlank() && DIGEST_PATTERN.matches(it.digest) && it.bytes in 1..MAX_SOURCE_BODY_BYTES })
        val worksByID = works.associateBy { it.id }
        // A work counts as changed when its digest is not already in the database.
        val changed = works.filterNot { db.contains(it.digest) }
        // Returns early only when nothing changed and the stored version matches. A new version
        // whose digests are all cached still goes through activation.
        if (changed.isEmpty() && db.version() == manifest.getString("version")) return
        // Cached works count as done, so with 100 works and 3 changed, progress starts at 97 of
        // 100.
        var completed = works.size - changed.size
        val changedIDs = changed.map { it.id }.toSet()
        progress("下载公共资料", completed, works.size)
        // Reserve five times the download size plus 64 MiB of headroom.
        val requiredBytes = changed.sumOf { it.bytes.toLong() } * 5 + 64L * 1024 * 1024
        // For example, 10 MiB of changed works needs more than 50 + 64 = 114 MiB free; equality is
        // rejected.
        if (StatFs(context.filesDir.path).availableBytes <= requiredBytes) throw IllegalArgumentException("目录缓存空间不足")
        val version = manifest.getString("version")
        val chunkDescriptions = manifest.getJSONArray("chunks").objects()
        val chunkIDs = chunkDescriptions.flatMap { chunk ->
            chunk.getJSONArray("workIDs").run { (0 until length()).map { index -> getString(index) } }
        }
        // Equal length plus equal sets means each work appears in exactly one chunk, and chunk ids
        // must be unique.
        require(
            chunkIDs.size == works.size &&
                chunkIDs.toSet() == worksByID.keys &&
                chunkDescriptions.map { it.getString("id") }.toSet().size == chunkDescriptions.size &&
                chunkDescriptions.all { it.getLong("bytes") in 1..MAX_CHUNK_BYTES && it.getLong("rawBytes") in 1..MAX_RAW_BYTES },
        )
        // No item id may belong to more than one work.
        require(works.flatMap { it.itemIDs }.let { ids -> ids.size == ids.toSet().size })
        // Passes the full set of current digests, so stages outside it can be pruned before
        // downloading.
        db.pruneStages(works.mapTo(linkedSetOf()) { it.digest }) { syncContext.ensureActive() }
        // An empty database takes the chunk path; one with a version fetches only changed works.
        if (db.version() == null) {
            chunkDescriptions.forEach { chunk ->
                syncContext.ensureActive()
                val downloadIDs = chunk.getJSONArray("workIDs").run { (0 until length()).map { index -> getString(index) }.toSet() }
                // Chunks whose works are all cached are skipped entirely.
                if (downloadIDs.any { !db.contains(worksByID.getValue(it).digest) }) {
                    val part = exchange(
                        JSONObject().put("phase", "directory-chunk").put("summaryToken", token).put("version", version).put("chunk", chunk.getString("id")),
                    )
                    // The decoded base64 payload length must match the announced chunk size.
                    require(part.getString("version") == version && part.getString("sha256") == chunk.getString("sha256") && part.getLong("rawBytes") == chunk.getLong("rawBytes") && (part.getString("payload").length.toLong() / 4 * 3) - part.getString("payload").takeLast(2).count { it == '=' } == chunk.getLong("bytes"))
                    importPart(part, downloadIDs, worksByID, db, { syncContext.ensureActive() })
                    // Only changed ids are added, because cached works in the same chunk were
                    // already counted at the start.
                    completed += downloadIDs.count { it in changedIDs }
                    progress("下载公共资料", completed, works.size)
                }
            }
        } else {
            changed.forEach { work ->
                syncContext.ensureActive()
                val delta = exchange(
                    JSONObject().put("phase", "directory-delta").put("summaryToken", token).put("version", version).put("ids", JSONArray().put(work.id)),
                )
                require(delta.getString("version") == version)
                val parts = delta.getJSONArray("parts")
                // A request for a single id must return exactly one part.
                require(parts.length() == 1)
                importPart(parts.getJSONObject(0), setOf(work.id), worksByID, db, { syncContext.ensureActive() })
                completed += 1
                progress("下载变更作品", completed, works.size)
            }
        }
        // Cancellation is checked on both sides of `verifyScope`, so activation does not begin
        // after a cancel.
        syncContext.ensureActive()
        verifyScope()
        syncContext.ensureActive()
        progress("校验并激活目录", completed, works.size)
        // The metadata stores the roots sorted, so the same scope produces the same JSON. The
        // final lambda decodes each body as UTF-8 JSON and collects its aliases.
        db.activate(
            works,
            JSONObject()
                .put("serverKey", scope.serverKey)
                .put("rootIDs", JSONArray(scope.roots.sorted()))
                .put("version", version)
                .put("revision", manifest.getString("revision"))
                .put("schema", 1)
                .put("resourceCount", manifest.getLong("resourceCount")),
            { syncContext.ensureActive() },
            true,
        ) { syncContext.ensureActive(); JSONObject(String(it, Charsets.UTF_8)).aliases() }
        progress("已完成", works.size, works.size)
    }

    // Every record must match `expectedIDs` exactly once and agree with its manifest entry before
    // it is staged. Any mismatch throws, and records staged earlier in the same part stay staged.
    private fun importPart(part: JSONObject, expectedIDs: Set<String>, expectedWorks: Map<String, DirectoryWork>, db: TvDirectoryDatabase, checkpoint: () -> Unit) {
        val bytes = TvDirectoryCodec.unpack(part)
        val ids = mutableSetOf<String>()
        var schemaVersion = 0
        var sawRecords = false
        JsonReader(InputStreamReader(ByteArrayInputStream(bytes), Charsets.UTF_8)).use { reader ->
            reader.beginObject()
            val names = mutableSetOf<String>()
            while (reader.hasNext()) {
                val name = reader.nextName()
                // Repeated top-level keys are rejected rather than letting the later one win.
                require(names.add(name))
                when (name) {
                    "schemaVersion" -> schemaVersion = reader.nextInt()
                    "records" -> {
                        // Guarded by the duplicate-key check as well; records are only accepted
                        // once per part.
                        require(!sawRecords)
                        sawRecords = true
                        reader.beginArray()
                        while (reader.hasNext()) {
                            checkpoint()
                            reader.beginObject()
                            val recordNames = mutableSetOf<String>()
                            // An id that is missing stays empty. That fails the membership check
                            // below, because manifest ids are non-blank.
                            var id = ""
                            var digest = ""
                            var body: String? = null
                            while (reader.hasNext()) {
                                val name = reader.nextName()
                                require(recordNames.add(name))
                                when (name) {
                                    "id" -> id = reader.nextString()
                                    "digest" -> digest = reader.nextString()
                                    "body" -> body = reader.nextString()
                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // `ids.add` rejects a record that repeats an id within this part.
                            require(id in expectedIDs && ids.add(id))
                            val expected = expectedWorks.getValue(id)
                            require(digest == expected.digest)
                            // A record without a body throws IllegalStateException from
                            // `checkNotNull` instead of IllegalArgumentException.
                            val source = TvDirectoryCodec.verifyBody(checkNotNull(body), digest)
                            // The verified source must be exactly the byte count the manifest
                            // announced.
                            require(source.size == expected.bytes)
                            val metadata = TvHybridJson.read(InputStreamReader(ByteArrayInputStream(source), Charsets.UTF_8))
                            // The body's own directory id must match the record id, so a body
                            // cannot be filed under another work.
                            require(metadata.getJSONObject("directory").getString("id") == id)
                            TvDirectoryPublicBody.requirePublic(metadata)
                            db.stage(digest, source)
                        }
                        reader.endArray()
                    }
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            // The part must have schema 1, contain a records array covering exactly the expected
            // ids, and have nothing after the closing object.
            require(schemaVersion == 1 && sawRecords && ids == expectedIDs && reader.peek() == JsonToken.END_DOCUMENT)
        }
    }

    // Collects the "Id" of related items, of every episode in every season, and of the optional
    // unassigned items. Blank ids throw; duplicates collapse in the set.
    internal fun JSONObject.aliases(): Set<String> = buildSet {
        getJSONArray("relatedItems").objects().forEach { item -> add(item.getString("Id")) }
        getJSONArray("seasons").objects().forEach { season -> season.getJSONArray("episodes").objects().forEach { episode -> add(episode.getString("Id")) } }
        optJSONArray("unassignedItems").objects().forEach { item -> add(item.getString("Id")) }
    }.onEach { require(it.isNotBlank()) }

    private companion object {
        /**
         * Exactly 64 lowercase hexadecimal characters; uppercase digests fail validation.
         */
        val DIGEST_PATTERN = Regex("[0-9a-f]{64}")
        const val MAX_WORKS = 20_000
        const val MAX_CHUNK_BYTES = 8L * 1024 * 1024
        const val MAX_RAW_BYTES = 32L * 1024 * 1024
        const val MAX_SOURCE_BODY_BYTES = 8L * 1024 * 1024
    }
}
