/*
 * Bridges a disc read over IsoHttpInput to a native library that parses the disc and yields
 * 192-byte M2TS packets. open must succeed exactly once before seekPoints, readM2ts or seek192 are
 * used, because they depend on the handle it sets. readBlocks records the first IOException in
 * failure and returns null from then on. open, readM2ts and seek192 rethrow that failure after
 * each native call.
 */
package de.brasatra.hdsky.media.iso

import android.content.Context
import java.io.Closeable
import java.io.IOException
import org.json.JSONObject

class NativeIsoReader(
    context: Context,
    url: String,
    token: String = ""
) : Closeable {
    private val input = IsoHttpInput(context, url, token)
    /**
     * Zero means not opened or already closed.
     */
    private var handle = 0L
    private var failure: IOException? = null
    private var closed = false
    /**
     * True until open succeeds; while true, readBlocks applies the probe timeout measured from
     * probeStarted.
     */
    private var probing = true
    private var probeStarted = 0L
    val downloaded get() = input.downloaded
    val cachePeak get() = input.cachePeak
    val identity get() = input.identity

    @Synchronized
    fun seekPoints(durationMs: Long) =
        seekPointsNative(handle, durationMs)
            ?: throw IOException("原盘缺少有效定位索引")

    @Synchronized
    fun open(): JSONObject {
        check(!closed && handle == 0L)
        if (!NativeIsoLibrary.available) throw IOException("此设备暂不支持内置原盘播放")
        probeStarted = System.nanoTime()
        input.authorize()
        handle = openNative()
        // A recorded input failure is thrown before the zero-handle check, so the real read error
        // wins over the generic message.
        failure?.let { throw it }
        if (handle == 0L) throw IOException("无法读取此蓝光原盘，请确认文件完整、未加密且线路支持分段读取")
        val meta = JSONObject(metadataNative(handle) ?: throw IOException("原盘结构读取失败"))
        // Only single-clip, single-angle discs are accepted.
        if (meta.getInt("clips") != 1 || meta.getInt("angles") != 1) {
            throw IOException("此多片段或多角度原盘暂需使用外部播放器")
        }
        probing = false
        input.setStructure(false)
        meta.put("cacheSafe", input.cacheSafe)
        return meta
    }

    @Synchronized
    fun readM2ts(buffer: ByteArray): Int {
        check(handle != 0L && !closed)
        val read = readNative(handle, buffer)
        failure?.let { throw it }
        // A result must be whole 192-byte packets. Zero passes and is returned as an empty read.
        if (read < 0 || read % 192 != 0) {
            throw IOException("原盘媒体数据不完整")
        }
        // Each 192-byte packet has a 4-byte header followed by the 0x47 TS sync byte.
        if (!(0 until read step 192).all { buffer[it + 4] == 0x47.toByte() }) {
            throw IOException("原盘媒体包无效")
        }
        return read
    }

    @Synchronized
    fun seek192(position: Long) {
        check(handle != 0L && !closed)
        // The position must be packet-aligned and the native seek must land exactly on it.
        if (position < 0 || position % 192 != 0L || seekNative(handle, position) != position) {
            throw IOException("原盘定位失败，请重新打开")
        }
        failure?.let { throw it }
    }

    // 读取失败会被记录下来，之后的读取直接返回 null；结构探测超过 90 秒视为失败。
    fun readBlocks(lba: Int, blocks: Int): ByteArray? {
        if (failure != null) return null
        return try {
            if (probing && System.nanoTime() - probeStarted > 90_000_000_000L) {
                throw IOException("原盘结构读取超时，请重试或切换线路")
            }
            input.read(lba, blocks)
        } catch (e: IOException) {
            failure = e
            null
        }
    }

    /**
     * Not synchronized, so it can run while open or a read holds the lock.
     */
    fun cancel() = input.cancel()

    @Synchronized
    override fun close() {
        input.cancel()
        // The native handle is freed only once, and later calls only see a zero handle and closed
        // set.
        if (handle != 0L) closeNative(handle)
        handle = 0L
        closed = true
        input.close()
    }

    private external fun openNative(): Long
    private external fun metadataNative(handle: Long): String?
    private external fun seekPointsNative(handle: Long, durationMs: Long): LongArray?
    private external fun readNative(handle: Long, out: ByteArray): Int
    private external fun seekNative(handle: Long, position: Long): Long
    private external fun closeNative(handle: Long)
}
