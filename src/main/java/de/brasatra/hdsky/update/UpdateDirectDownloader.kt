/*
 * Downloads an update APK into app-private storage and names it by its lowercase SHA-256, so a
 * file that already has the expected size is reused instead of fetched again. download tries the
 * normalized primary URL and then the raw artifact URL, dropping one if both are equal. It streams
 * each response into a ".part" file while enforcing the manifest size, then renames the file once
 * complete. A failure on one URL is kept and the next URL is tried, while cancellation deletes the
 * partial file and is rethrown.
 */
package de.brasatra.hdsky.update

import android.content.Context
import android.os.SystemClock
import de.brasatra.hdsky.data.useCancellableResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateDirectDownloader(
    context: Context,
) {
    private val root: File = File(context.filesDir, "updates")
    /**
     * Redirects are not followed, so a 3xx response fails the isSuccessful check and moves on to
     * the next URL. The whole call is capped at three minutes.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.MINUTES)
        .followRedirects(false)
        .build()

    /**
     * Returns the file only if it is a regular file whose length equals the manifest size, and
     * null otherwise.
     */
    fun cached(artifact: UpdateArtifact): File? {
        val file = File(root, "${artifact.sha256.lowercase()}.apk")
        return file.takeIf { it.isFile && it.length() == artifact.size }
    }

    suspend fun download(
        artifact: UpdateArtifact,
        progress: (Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        cached(artifact)?.let { return@withContext it }
        root.mkdirs()
        val destination = File(root, "${artifact.sha256.lowercase()}.apk")
        // Data is staged in a ".part" file and only renamed once complete.
        val temporary = File(root, "${destination.name}.part")
        // Remembers the most recent URL failure so it can be thrown once every URL has failed.
        var lastError: Exception? = null
        // primary runs before the try block, so a URL it rejects makes the whole call fail instead
        // of falling back to the raw URL.
        for (url in listOf(UpdateDownloadUrls.primary(artifact.url), artifact.url).distinct()) {
            coroutineContext.ensureActive()
            try {
                val request = Request.Builder().url(url).build()
                client.newCall(request).useCancellableResponse { response ->
                    require(response.isSuccessful) { "更新下载失败（HTTP ${response.code}）" }
                    val body = response.body ?: error("更新文件为空")
                    val contentLength = body.contentLength()
                    // A length of -1 means the server sent none, so the check is skipped and the
                    // size is enforced while reading.
                    require(contentLength < 0 || body.contentLength() == artifact.size) { "更新文件大小与清单不符" }
                    var downloaded = 0L
                    var lastProgress = 0L
                    FileOutputStream(temporary).use { output ->
                        body.byteStream().use { input ->
                            val buffer = ByteArray(64 * 1024)
                            while (true) {
                                coroutineContext.ensureActive()
                                val count = input.read(buffer)
                                if (count < 0) break
                                downloaded += count
                                // The check runs before the write, so a chunk that would exceed
                                // the manifest size never reaches the file.
                                require(downloaded <= artifact.size) { "更新文件超过清单大小" }
                                output.write(buffer, 0, count)
                                val now = SystemClock.uptimeMillis()
                                // Reports at most every 200 ms, but always reports the final byte.
                                // For a size of 1000, the read that brings downloaded to 1000
                                // reports even if only 50 ms have passed.
                                if (now - lastProgress >= 200 || downloaded == artifact.size) {
                                    progress(downloaded)
                                    lastProgress = now
                                }
                            }
                            require(downloaded == artifact.size) { "更新下载未完成" }
                        }
                        // Flushes the data to disk before the rename, so the final name never
                        // points at unwritten data.
                        output.fd.sync()
                    }
                }
                if (!temporary.renameTo(destination)) error("无法保存更新文件")
                return@withContext destination
            } catch (error: CancellationException) {
                temporary.delete()
                throw error
            } catch (error: Exception) {
                lastError = error
                temporary.delete()
            }
        }
        throw lastError ?: IOException("无法下载更新")
    }
}
