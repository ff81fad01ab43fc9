/*
 * Turns a raw Blu-ray ISO playback source into one that plays natively by probing it on a small
 * background pool and attaching a disc index, seek points and chapter markers. prepareNativeIso
 * opens a NativeIsoReader, reads its metadata JSON and builds the index through nativeIsoIndex. It
 * then adds the reader's seek points and resumes the coroutine with a copied source. isNativeIso
 * later recognises such sources by the hdsky-iso: scheme of the stream URL.
 */
package de.brasatra.hdsky.media.iso

import android.content.Context
import de.brasatra.hdsky.model.EmbyDiscIndex
import de.brasatra.hdsky.model.EmbyDiscTrack
import de.brasatra.hdsky.model.EmbyPlaybackMarker
import de.brasatra.hdsky.model.EmbyPlaybackSource
import de.brasatra.hdsky.model.isRawIsoPlayback
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Two worker threads, so at most two discs are probed at once and further requests queue.
 */
private val probes: ExecutorService = Executors.newFixedThreadPool(2)

suspend fun prepareNativeIso(
    context: Context,
    source: EmbyPlaybackSource
): EmbyPlaybackSource = suspendCancellableCoroutine { continuation ->
    val reader = NativeIsoReader(context, source.url)
    // Cancelling the coroutine only cancels the reader's input, which can unblock a probe already
    // running on a worker thread.
    continuation.invokeOnCancellation { reader.cancel() }
    probes.execute {
        // use closes the reader when the block ends, whether it succeeded, failed or returned
        // early.
        reader.use { current ->
            if (!continuation.isActive) return@use
            try {
                val meta = current.open()
                val pseudoUrl =
                    "hdsky-iso://${current.identity}/${meta.getInt(
                        "playlist"
                    )}.ts"
                val index = nativeIsoIndex(meta, pseudoUrl).copy(
                    nativeSeekPoints = current.seekPoints(
                        meta.getLong("durationMs")
                    )
                )
                // Fewer than four seek values is treated as an unusable disc rather than a source
                // without seeking.
                if (index.nativeSeekPoints.size < 4) throw IOException("原盘缺少可用的关键帧定位索引")
                val chapters = meta.optJSONArray("chapterPoints")
                val chapterMarkers = (0 until (chapters?.length() ?: 0)).map { chapterIndex ->
                    val time = chapters!!.getJSONObject(chapterIndex).getLong("timeMs")
                    EmbyPlaybackMarker("Chapter", time, "第 ${chapterIndex + 1} 章")
                }
                val prepared = source.copy(
                    markers = (source.markers + chapterMarkers).distinctBy { it.type to it.startMs },
                    discIndex = index
                )
                // Resuming only while active avoids resuming a coroutine that was cancelled during
                // the probe.
                if (continuation.isActive) continuation.resume(prepared)
            } catch (e: Exception) {
                if (continuation.isActive) continuation.resumeWithException(e)
            }
        }
    }
}

fun isRawIso(source: EmbyPlaybackSource) = isRawIsoPlayback(source)

fun EmbyPlaybackSource.isNativeIso() =
    discIndex?.streamUrl?.startsWith("hdsky-iso:") == true

fun nativeIsoIndex(meta: JSONObject, uri: String): EmbyDiscIndex {
    // Type 0 is video, 1 is audio and any other value is classed as subtitle.
    fun kind(type: Int) = when (type) { 0 -> "video"; 1 -> "audio"; else -> "subtitle" }
    val tracks = meta.getJSONArray("tracks").let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }.map { item ->
        val type = item.getInt("type")
        val coding = item.getInt("coding")
        EmbyDiscTrack(
            kind(type), item.getInt("pid"), coding,
            codecs[coding].orEmpty(), item.optString("lang"),
            isDefault = type == 0
        )
    }.distinctBy { it.kind to it.pid }
    val bytes192 = meta.getLong("streamBytes192")
    // require throws IllegalArgumentException unless the stream length is positive and a whole
    // number of 192-byte packets.
    require(bytes192 > 0L && bytes192 % 192L == 0L)
    return EmbyDiscIndex(
        playlist = meta.getInt("playlist"),
        durationMs = meta.getLong("durationMs"),
        chapterCount = meta.getInt("chapters"), angleCount = meta.getInt("angles"),
        streamUrl = uri,
        streamBytes = 188L * (bytes192 / 192L), tracks = tracks,
        nativeCacheSafe = meta.optBoolean("cacheSafe")
    )
}

private val codecs = mapOf(
    0x24 to "hevc", 0x1B to "h264", 0x80 to "pcm_bluray", 0x81 to "ac3",
    0x82 to "dts", 0x83 to "truehd", 0x84 to "eac3", 0x85 to "dts_hd",
    0x86 to "dts_hd_ma", 0x90 to "pgs"
)
