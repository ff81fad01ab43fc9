/*
 * Searches an Emby server for remote subtitles and downloads a chosen one into app storage. Each
 * call loads the session from the "emby_preferences" store and fails with an exception when none
 * is signed in; every request sends the token as X-Emby-Token. search keeps only text subtitle
 * formats that have an id and drops duplicate ids; download streams the body into a temp file
 * under a size cap, prunes the folder to the newest five files and returns a file Uri. Both switch
 * to the IO dispatcher because execute blocks the thread.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.net.Uri
import de.brasatra.hdsky.model.EmbySession
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

class EmbyOnlineSubtitles(private val context: Context) {
    /**
     * callTimeout bounds the whole call, including reading the body, at 45 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .build()

    /**
     * The session is reloaded on every call, so a later sign-in or sign-out applies without a new
     * instance.
     */
    private fun session(): EmbySession {
        val store = EmbySessionStore(context.getSharedPreferences("emby_preferences", Context.MODE_PRIVATE))
        return store.restoreSession() ?: throw IllegalStateException("请先登录 Emby")
    }

    /**
     * Trimming trailing slashes avoids a double slash; path must therefore not start with one.
     */
    private fun request(session: EmbySession, path: String): Request {
        return Request.Builder()
            .url("${session.serverUrl.trimEnd('/')}/$path")
            .header("X-Emby-Token", session.accessToken)
            .build()
    }

    suspend fun search(itemId: String, mediaSourceId: String, language: String): List<OnlineSubtitle> =
        withContext(Dispatchers.IO) {
            val session = session()
            // Item id, language and media source id are URI-encoded, so reserved characters cannot
            // split the path or query.
            val path = "Items/${Uri.encode(itemId)}/RemoteSearch/Subtitles/${Uri.encode(language)}" +
                "?MediaSourceId=${Uri.encode(mediaSourceId)}&IsPerfectMatch=false"
            client.newCall(request(session, path)).execute().use { response ->
                if (!response.isSuccessful) {
                    // A 403 gets its own permission message; any other failure shows its status
                    // code.
                    throw IllegalStateException(
                        if (response.code == 403) "账号没有在线字幕搜索权限"
                        else "字幕服务暂不可用 (${response.code})"
                    )
                }
                // A missing body is read as an empty array; a body that is not a JSON array throws
                // and ends the search.
                val array = JSONArray(response.body?.string() ?: "[]")
                val items = buildList {
                    for (index in 0 until array.length()) {
                        val item = array.optJSONObject(index) ?: continue
                        val format = item.optString("Format").lowercase()
                        // Format is lowercased first, so "SRT" passes; it is later used as the
                        // downloaded file's extension.
                        if (format !in setOf("srt", "ass", "ssa", "vtt")) continue
                        val id = item.optString("Id")
                        if (id.isBlank()) continue
                        add(
                            OnlineSubtitle(
                                id = id,
                                name = item.optString("Name"),
                                provider = item.optString("ProviderName"),
                                format = format
                            )
                        )
                    }
                }
                // Duplicate ids keep only their first entry.
                items.distinctBy { it.id }
            }
        }

    suspend fun download(subtitle: OnlineSubtitle): Uri = withContext(Dispatchers.IO) {
        val session = session()
        client.newCall(request(session, "Providers/Subtitles/Subtitles/${Uri.encode(subtitle.id)}"))
            .execute()
            .use { response ->
                if (!response.isSuccessful) throw IllegalStateException("字幕下载失败 (${response.code})")
                val contentType = response.header("Content-Type").orEmpty()
                // A JSON content type is taken as an error reply rather than subtitle text.
                if (contentType.contains("json", ignoreCase = true)) {
                    throw IllegalStateException("字幕服务未返回文本文件")
                }
                val directory = File(context.filesDir, "selected-subtitles").apply { mkdirs() }
                // A unique temp name keeps parallel downloads from overwriting each other; if the
                // folder could not be made this throws.
                val file = File.createTempFile("online-", ".${subtitle.format}", directory)
                // Any failure below deletes the partial file and rethrows the same exception.
                try {
                    val body = response.body ?: throw IllegalStateException("字幕内容为空")
                    var size = 0L
                    body.byteStream().use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(8 * 1024)
                            while (true) {
                                val count = input.read(buffer)
                                if (count < 0) break
                                size += count
                                // The 8 MiB cap (8,388,608 bytes) is checked before each write, so
                                // the file never grows past it.
                                if (size > 8L * 1024 * 1024) throw IllegalArgumentException("字幕文件过大")
                                output.write(buffer, 0, count)
                            }
                            if (size <= 0L) throw IllegalArgumentException("字幕内容为空")
                        }
                    }
                    // Files are sorted newest first and all but five are deleted; this counts
                    // every file in the folder, and the just-written file normally survives as the
                    // newest.
                    directory.listFiles().orEmpty()
                        .sortedByDescending { it.lastModified() }
                        .drop(5)
                        .forEach { it.delete() }
                    Uri.fromFile(file)
                } catch (error: Exception) {
                    file.delete()
                    throw error
                }
            }
    }
}
