/*
 * Turns a playback failure into a compact JSON report. The report holds the item and source,
 * renderer format details, HTTP read details and the class names of the failure's causes. A single
 * background thread then saves it as a file, queues it for upload and prunes older reports, so the
 * caller never waits on disk I/O.
 */
package de.brasatra.hdsky.media

import android.content.Context
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONObject

object PlaybackFailureLog {
    /**
     * A single daemon thread runs reports one at a time, in submission order, and does not keep
     * the process alive.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "playback-diagnostics").apply { isDaemon = true }
    }

    fun record(
        context: Context,
        item: EmbyMediaItem,
        source: EmbyPlaybackSource,
        position: Long,
        failure: PlaybackException
    ) {
        val exoFailure = failure as? ExoPlaybackException
        // Lists the failure itself plus up to seven nested causes. The walk stops earlier when a
        // cause is null.
        val causes = generateSequence<Throwable>(failure) { it.cause }.take(8).toList()
        val httpFailure = causes.filterIsInstance<HttpDataSource.HttpDataSourceException>().firstOrNull()
        val invalidResponse = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()
        // Only the simple class names are kept, never the exception messages.
        val sanitizedCauses = causes.joinToString(" > ") { it::class.java.simpleName }
        val payload = JSONObject()
            .put("time", System.currentTimeMillis())
            .put("title", item.name)
            .put("itemId", item.id)
            .put("version", source.selectedVariantName)
            .put("positionMs", position)
            .put("disc", source.discIndex != null)
            .put("code", failure.errorCodeName)
            .put("renderer", exoFailure?.rendererName.orEmpty())
            .put("mime", exoFailure?.rendererFormat?.sampleMimeType.orEmpty())
            .put("codecs", exoFailure?.rendererFormat?.codecs.orEmpty())
            .put("http", invalidResponse?.responseCode ?: 0)
            .put("readPosition", httpFailure?.dataSpec?.position ?: -1L)
            .put("readLength", httpFailure?.dataSpec?.length ?: -1L)
            .put("readStage", httpFailure?.type ?: 0)
            .put("causes", sanitizedCauses)
        writer.execute {
            // Any exception from writing, uploading or pruning is discarded. A failure earlier in
            // the block skips the steps after it, including pruning.
            runCatching {
                val directory = File(context.filesDir, "playback-diagnostics").apply { mkdirs() }
                File(directory, "failure-${System.currentTimeMillis()}.json").writeText(payload.toString())
                ClientDiagnosticsUpload.enqueue(context, "playback", payload)
                // Keep only the 20 newest reports.
                directory.listFiles().orEmpty()
                    .sortedByDescending { it.lastModified() }
                    .drop(20)
                    .forEach { it.delete() }
            }
        }
    }
}
