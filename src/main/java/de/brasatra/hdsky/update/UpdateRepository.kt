/*
 * Downloads the update manifest over HTTP and hands its text to UpdateManifestVerifier.
 * fetchManifest runs the blocking OkHttp call on Dispatchers.IO and rejects unsuccessful
 * responses. It caps the body at MAX_BODY_BYTES while streaming it and returns whatever the
 * verifier produces. Verification failures propagate to the caller as exceptions.
 */
package de.brasatra.hdsky.update

import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

class UpdateRepository(
    private val verifier: UpdateManifestVerifier = UpdateManifestVerifier(),
) {
    /**
     * Redirects that switch between http and https are not followed, and callTimeout bounds the
     * whole call at 20 seconds, including the body read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .followSslRedirects(false)
        .build()

    suspend fun fetchManifest(): UpdateManifest = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(UpdateTrust.MANIFEST_URL)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .header("Accept", "application/json")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            require(response.isSuccessful) { "检查更新失败（HTTP ${response.code}）" }
            val body = response.body ?: throw IllegalStateException("更新服务器未返回内容")
            // An unknown length (-1) passes; the read loop below still enforces the limit.
            require(body.contentLength() <= MAX_BODY_BYTES) { "更新清单过大" }
            val text = body.byteStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The limit is checked after every read and before appending, so a body that
                    // streams past 131072 bytes fails even when no length was declared.
                    require(total <= MAX_BODY_BYTES) { "更新清单过大" }
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }
            verifier.verify(text)
        }
    }

    companion object {
        /**
         * Same byte count as the verifier's own MAX_MANIFEST_BYTES.
         */
        private const val MAX_BODY_BYTES = 128L * 1024L
    }
}
