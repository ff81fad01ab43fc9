/*
 * Serves a Blu-ray playlist from a native reader as a plain TS stream by dropping the 4-byte
 * prefix of each 192-byte M2TS packet. open checks that the disc still matches the prepared index,
 * then seeks to the packet that holds the requested position and skips into it. read drains a
 * buffer that fill refills one batch at a time, until remaining reaches zero. close cancels and
 * releases the native reader.
 */
package de.brasatra.hdsky.media.iso

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.io.IOException

internal class NativeIsoDataSource(
    private val context: Context,
    private val source: EmbyPlaybackSource,
) : BaseDataSource(true) {
    private var reader: NativeIsoReader? = null
    private var uri: Uri? = null
    /**
     * Holds 256 packets of 192 bytes; ts holds the same 256 packets at 188 bytes each.
     */
    private val m2ts = ByteArray(49152)
    private val ts = ByteArray(48128)
    private var at = 0
    private var available = 0
    private var remaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val native = NativeIsoReader(context, source.url).also { reader = it }
        try {
            val info = native.open()
            val preparedIndex = source.discIndex ?: throw IOException("原盘尚未准备")
            // Stream size in TS terms: 1,920 bytes of M2TS become 1,880.
            val discBytes = info.getLong("streamBytes192") / 192 * 188
            if (discBytes != preparedIndex.streamBytes ||
                info.getInt("playlist") != preparedIndex.playlist ||
                "hdsky-iso://${native.identity}/${preparedIndex.playlist}.ts" != preparedIndex.streamUrl) {
                throw IOException("原盘版本已变化，请重新打开")
            }
            if (dataSpec.position !in 0..discBytes) throw IOException("原盘定位超出范围")
            val playable = discBytes - dataSpec.position
            remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) playable else minOf(playable, dataSpec.length)
            available = 0
            at = 0
            if (remaining > 0L) {
                // Maps the TS position to its packet's start in M2TS. Position 400 is packet 2, so
                // the seek goes to 384 and 24 bytes are skipped below.
                native.seek192(dataSpec.position / 188 * 192)
                val skip = (dataSpec.position % 188).toInt()
                if (skip > 0) {
                    if (!fill() || available <= skip) throw IOException("原盘定位处没有完整数据")
                    at = skip
                }
            }
            uri = dataSpec.uri
            opened = true
            transferStarted(dataSpec)
            return remaining
        } catch (exception: Exception) {
            // Any failure releases the native reader before the exception is rethrown.
            native.close()
            reader = null
            throw exception as? IOException ?: IOException("原盘读取失败", exception)
        }
    }

    private fun fill(): Boolean {
        val native = reader ?: throw IOException("原盘会话已关闭")
        val count = native.readM2ts(m2ts)
        // A zero count is treated as the end of data.
        if (count == 0) return false
        var output = 0
        // Strip the 4-byte timestamp prefix from each 192-byte M2TS packet.
        (0 until count step 192).forEach { offset ->
            m2ts.copyInto(
                ts,
                output,
                offset + 4,
                offset + 192,
            )
            output += 188
        }
        at = 0
        available = output
        return true
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        if (at == available && !fill()) {
            // Running out while bytes remain means the stream ended before the size checked in
            // open.
            if (remaining > 0L) throw IOException("原盘播放流提前结束")
            return C.RESULT_END_OF_INPUT
        }
        // Bounded by the caller's length, the unread bytes in ts, and remaining clamped to Int
        // range.
        val copy = minOf(length, minOf(available - at, remaining.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()))
        ts.copyInto(buffer, offset, at, at + copy)
        at += copy
        remaining -= copy
        bytesTransferred(copy)
        return copy
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        // Cancel first so a read blocked in native readM2ts unwinds before the
        // handle is closed.
        reader?.cancel()
        reader?.close()
        reader = null
        uri = null
        remaining = 0L
        at = 0
        available = 0
        // transferEnded fires only after a successful open, and once per open.
        if (opened) {
            opened = false
            transferEnded()
        }
    }

    class Factory(private val context: Context, private val source: EmbyPlaybackSource) : DataSource.Factory {
        override fun createDataSource(): DataSource = NativeIsoDataSource(context, source)
    }
}
