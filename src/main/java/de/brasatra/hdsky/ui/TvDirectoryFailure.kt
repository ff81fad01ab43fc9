/*
 * Turns a directory-sync exception into a user-facing message and queues a diagnostics record for
 * upload. The message comes from the first matching exception type in the cause chain. The record
 * carries that chain's class names and a capped stack-frame dump, and the upload is started after
 * queueing.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.database.sqlite.SQLiteFullException
import de.brasatra.hdsky.media.ClientDiagnosticsUpload
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import org.json.JSONObject

fun reportTvDirectoryFailure(context: Context, error: Exception): String {
  // Walks the cause chain from the error itself and stops at the first null cause or after 8
  // entries, so a cyclic chain cannot loop forever.
  val causes = generateSequence<Throwable>(error) { it.cause }.take(8).toList()
  // The first true branch wins, so a chain holding both an SSLException and a
  // SocketTimeoutException gets the timeout message.
  val message = when {
    causes.any { it is UnknownHostException } -> "目录服务器域名解析失败，请检查网络或更换网络后重试"
    causes.any { it is SocketTimeoutException || it is InterruptedIOException } -> "目录下载连接超时，请稍后重试"
    causes.any { it is SSLException } -> "目录服务器安全连接失败，请检查设备时间和系统证书"
    causes.any { it is SQLiteFullException } -> "目录存储空间不足，请清理应用所在存储后重试"
    causes.any { it is SecurityException } -> "目录访问被系统拒绝，请检查应用联网限制"
    // Only the outer error's message is compared here, and it must match exactly; causes are not
    // checked.
    error.message == "目录缓存空间不足" -> "目录缓存空间不足，请清理应用所在存储后重试"
    else -> "目录同步未完成，具体故障已记录；可重试，已有资料仍可使用"
  }
  // Frames come from every cause in chain order, and only the first 70 are kept in total.
  ClientDiagnosticsUpload.enqueue(
    context,
    "error",
    JSONObject()
      .put("time", System.currentTimeMillis())
      .put("title", "观影目录同步")
      .put("readStage", "directory-sync")
      .put("thread", Thread.currentThread().name)
      .put("types", causes.joinToString(" > ") { it::class.java.name })
      .put(
        "frames",
        causes.flatMap { it.stackTrace.asSequence() }.take(70).joinToString("\n") { it.toString() }
      )
  )
  ClientDiagnosticsUpload.start(context)
  return message
}
