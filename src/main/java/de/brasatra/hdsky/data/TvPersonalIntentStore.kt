/*
 * Keeps a small list of intent entries for each signed-in session as a JSON file, one file per
 * server, user and token. put and remove each read the whole list, change it in memory and rewrite
 * the file through AtomicFile, all under the instance lock. read turns a missing, oversized or
 * unreadable file into an empty list.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.util.AtomicFile
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

class TvPersonalIntentStore(context: Context) {
    private val root = File(context.filesDir, "tv-personal-intents-v1")

    // One file per server, user and token, named by the SHA-256 of that identity.
    private fun file(owner: EmbySession): AtomicFile {
        // Masking with 0xff makes negative bytes print as two hex digits, giving 64 characters; a
        // new token gives a new file, so entries saved under an old token are no longer found.
        val hash =
            MessageDigest.getInstance("SHA-256")
                .digest("${owner.serverUrl}|${owner.userId}|${owner.accessToken}".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return AtomicFile(File(root, "$hash.json"))
    }

    @Synchronized
    fun read(owner: EmbySession): List<Intent> =
        runCatching {
            val file = file(owner)
            if (!file.baseFile.exists()) {
                // return leaves read itself, since the runCatching lambda is inlined.
                return emptyList()
            }
            // A file over 256 KiB fails here and, like a parse error or a missing field, ends up
            // as an empty list through runCatching.
            require(file.baseFile.length() <= 256 * 1024)
            val root = file.openRead().bufferedReader().use(TvHybridJson::read)
            root.getJSONArray("intents").objects().map { value ->
                Intent(
                    id = value.getString("id"),
                    name = value.getString("name"),
                    favorite = value.getBoolean("favorite"),
                    value = value.getBoolean("value"),
                )
            }
        }.getOrDefault(emptyList())

    @Synchronized
    fun put(owner: EmbySession, intent: Intent) {
        // Any entry with the same key is dropped and the new one is appended, so a repeated put
        // moves it last. Because read yields an empty list on any failure, a put over an
        // unreadable file rewrites it holding this entry alone.
        val next = read(owner).filterNot { it.key == intent.key } + intent
        write(owner, next)
    }

    @Synchronized
    fun remove(owner: EmbySession, key: String) {
        write(owner, read(owner).filterNot { it.key == key })
    }

    private fun write(owner: EmbySession, entries: List<Intent>) {
        // A put that would go past 1,000 entries throws here before the file is touched.
        require(entries.size <= 1_000)
        root.mkdirs()
        val file = file(owner)
        val output = file.startWrite()
        try {
            output.bufferedWriter().also { writer ->
                TvHybridJson.write(
                    writer,
                    JSONObject().put(
                        "intents",
                        JSONArray(entries.map { intent ->
                            JSONObject()
                                .put("id", intent.id)
                                .put("name", intent.name)
                                .put("favorite", intent.favorite)
                                .put("value", intent.value)
                        }),
                    ),
                )
            }
            file.finishWrite(output)
        } catch (error: Throwable) {
            // failWrite drops the partial new file so the old contents stay, then the error
            // reaches the caller of put or remove.
            file.failWrite(output)
            throw error
        }
    }

    data class Intent(
        val id: String,
        val name: String,
        val favorite: Boolean,
        val value: Boolean,
    ) {
        /**
         * id "42" with favorite true gives "42:true", so one id can be stored twice, once per
         * favorite value.
         */
        val key: String
            get() = "$id:$favorite"
    }
}
