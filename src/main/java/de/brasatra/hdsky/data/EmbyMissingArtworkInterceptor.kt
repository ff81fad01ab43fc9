/*
 * Coil interceptor that remembers failed http(s) image loads and fails repeat requests for the
 * same URL without calling the chain until a stored expiry time passes. Each URL is keyed by its
 * SHA-256 hex digest in SharedPreferences, holding an expiry timestamp in milliseconds. Failures
 * set that expiry and successes remove it.
 */
package de.brasatra.hdsky.data

import android.content.Context
import coil.intercept.Interceptor
import coil.network.HttpException
import coil.request.ErrorResult
import coil.request.ImageResult
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException

class EmbyMissingArtworkInterceptor(context: Context) : Interceptor {
    private val misses = context.getSharedPreferences("emby_artwork_misses_v1", Context.MODE_PRIVATE)

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val data = chain.request.data as? String
        if (data == null || (!data.startsWith("https://") && !data.startsWith("http://"))) {
            return chain.proceed(chain.request)
        }

        val key = sha256(data)
        val now = System.currentTimeMillis()
        // A missing key reads as 0, so it never blocks. An expired entry stays stored until it is
        // overwritten, pruned or cleared by a success.
        if (misses.getLong(key, 0L) > now) {
            return ErrorResult(null, chain.request, IOException("Artwork temporarily unavailable"))
        }

        val result = chain.proceed(chain.request)
        if (result is ErrorResult) {
            val error = result.throwable
            // Rethrown so that cancelled loads are not recorded as misses.
            if (error is CancellationException) {
                throw error
            }
            val statusCode = (error as? HttpException)?.response?.code
            val ttl = if (statusCode == 404 || statusCode == 410) {
                // 24 h is 86,400,000 ms; any other failure is retried after 60,000 ms.
                24 * 60 * 60 * 1_000L
            } else {
                60 * 1_000L
            }
            val editor = misses.edit().putLong(key, System.currentTimeMillis() + ttl)
            // Keep the store bounded by dropping the entries that expire first
            if (misses.all.size >= 3000) {
                // The pending put is not counted in misses.all. With 3000 stored entries, the one
                // with the earliest expiry is removed, and any non-Long value sorts first as 0.
                misses.all.entries
                    .sortedBy { it.value as? Long ?: 0L }
                    .take(misses.all.size - 2_999)
                    .forEach { editor.remove(it.key) }
            }
            editor.apply()
        } else if (misses.contains(key)) {
            // Only an expired entry can remain here, because a live one returned early.
            misses.edit().remove(key).apply()
        }
        return result
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray())
            .joinToString("") { "%02x".format(it) }
}
