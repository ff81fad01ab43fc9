package de.brasatra.hdsky.data

import de.brasatra.hdsky.data.directory.TvDirectoryCodec
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under E16: the directory codec, the catalogue's delta merge, the refresh policy. */
@RunWith(RobolectricTestRunner::class)
class TvCatalogRulesTest {
    private fun gzip(raw: ByteArray) = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(raw) } }.toByteArray()

    private fun part(packed: ByteArray, rawBytes: Int) = JSONObject().put("codec", "gzip").put("rawBytes", rawBytes)
        .put("sha256", TvDirectoryCodec.hash(packed)).put("payload", Base64.getEncoder().encodeToString(packed))

    private fun refused(block: () -> Unit) = assertTrue(runCatching(block).exceptionOrNull() is IllegalArgumentException)

    @Test
    fun theCodecUnpacksOnlyAPartThatIsExactlyWhatItDeclares() {
        val raw = "{\"schemaVersion\":1,\"records\":[]}".toByteArray()
        val packed = gzip(raw)
        assertArrayEquals(raw, TvDirectoryCodec.unpack(part(packed, raw.size)))
        // Another digest, a size that is not the inflated one (either way), bytes after the trailer, a reserved flag.
        refused { TvDirectoryCodec.unpack(part(packed, raw.size).put("sha256", TvDirectoryCodec.hash(raw))) }
        refused { TvDirectoryCodec.unpack(part(packed, raw.size + 1)) }
        refused { TvDirectoryCodec.unpack(part(packed, raw.size - 1)) }
        refused { TvDirectoryCodec.unpack(part(packed + byteArrayOf(0), raw.size)) }
        refused { TvDirectoryCodec.unpack(part(packed.copyOf().also { it[3] = 0x20 }, raw.size)) }
        refused { TvDirectoryCodec.unpack(part(packed, raw.size).put("codec", "zstd")) }
        // A body is taken only under its own digest.
        assertArrayEquals("body".toByteArray(), TvDirectoryCodec.verifyBody("body", TvDirectoryCodec.hash("body".toByteArray())))
        refused { TvDirectoryCodec.verifyBody("body!", TvDirectoryCodec.hash("body".toByteArray())) }
    }

    private fun manifest(vararg entries: Pair<String, String>) = JSONObject().put("available", true).put("schemaVersion", 1)
        .put("version", "v2").put("summaryToken", "t").put("notModified", false)
        .put("entries", JSONArray(entries.map { (id, digest) -> JSONObject().put("id", id).put("digest", digest) }))

    private fun entry(id: String, digest: String) = JSONObject().put("id", id).put("digest", digest).put("workKey", "work-$id")
        .put("libraryID", "lib").put("item", JSONObject().put("Id", id))

    @Test
    fun theDeltaFetchesChangedEntriesOnlyAndMergesOnlyWhatMatchesTheManifest() {
        val cached = JSONObject().put("entries", JSONArray(listOf(entry("b", "1"), entry("c", "1"), entry("gone", "1"))))
        val delta = TvHybridDelta(cached, manifest("c" to "2", "b" to "1", "a" to "1"))
        assertEquals(listOf("c", "a"), delta.getChanged())
        // A page of another version, with a wrong digest, or carrying the user's data changes nothing.
        refused { delta.append(JSONObject().put("version", "v1").put("entries", JSONArray().put(entry("c", "2"))), listOf("c")) }
        refused { delta.append(JSONObject().put("version", "v2").put("entries", JSONArray().put(entry("c", "3"))), listOf("c")) }
        val personal = entry("c", "2").also { it.getJSONObject("item").put("UserData", JSONObject()) }
        refused { delta.append(JSONObject().put("version", "v2").put("entries", JSONArray().put(personal)), listOf("c")) }
        delta.append(JSONObject().put("version", "v2").put("entries", JSONArray().put(entry("c", "2"))), listOf("c"))
        refused { delta.finish() }
        delta.append(JSONObject().put("version", "v2").put("entries", JSONArray().put(entry("a", "1"))), listOf("a"))
        val merged = delta.finish()
        // Sorted by id, without the entry the manifest dropped and without the reply's status fields.
        assertEquals(listOf("a" to "1", "b" to "1", "c" to "2"), (0 until 3).map { merged.getJSONArray("entries").getJSONObject(it).let { e -> e.getString("id") to e.getString("digest") } })
        assertFalse(merged.has("summaryToken") || merged.has("available") || merged.has("notModified"))
        assertEquals("v2", merged.getString("version"))
    }

    @Test
    fun theRefreshPolicyBacksOffAfterFailuresAndChecksOftenerWhileTheServerUpdates() {
        val minute = 60_000L
        val policy = TvHybridRefreshPolicy()
        assertTrue(policy.due(0L + 1))
        policy.succeeded(1_000_000L)
        assertFalse(policy.due(1_000_000L + 4 * minute))
        assertTrue(policy.due(1_000_000L + 5 * minute))
        assertTrue(policy.due(1_000_000L + minute, entered = true))
        policy.checked(1_000_000L, serverUpdating = true)
        assertTrue(policy.due(1_000_000L + 30_000L))
        // Failures wait 1, 5, 15, then 30 minutes; the count survives a restart through saved().
        var now = 2_000_000L
        for (wait in listOf(1L, 5L, 15L, 30L, 30L)) {
            policy.failed(now)
            assertFalse(policy.mayAttempt(now + wait * minute - 1))
            assertTrue(policy.mayAttempt(now + wait * minute))
            now += wait * minute
        }
        val restored = TvHybridRefreshPolicy(policy.saved())
        restored.failed(now)
        assertFalse(restored.mayAttempt(now + 29 * minute))
        // A retry time further ahead than the longest wait means the clock went back: it is not waited for.
        assertTrue(TvHybridRefreshPolicy(JSONObject().put("retryAt", now + 31 * minute)).mayAttempt(now))
        // The directory syncs again when the catalogue's version changes, or after 30 minutes.
        restored.directorySucceeded(now, "v1")
        assertFalse(restored.directoryDue(now + 29 * minute, "v1"))
        assertTrue(restored.directoryDue(now + minute, "v2"))
        assertTrue(restored.directoryDue(now + 30 * minute, "v1"))
    }
}
