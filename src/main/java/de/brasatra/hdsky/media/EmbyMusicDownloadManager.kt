/*
 * Downloads Emby music tracks through the Android system DownloadManager into the app's external
 * Music folder and tracks each one as an EmbyMusicDownload record. enqueue builds the request from
 * the session's stream URL. It returns a pending record that holds the system download id and the
 * expected file path. query, isComplete, remove and localUri take that record back later, so the
 * id and the path are what link the system download to the file on disk.
 */
package de.brasatra.hdsky.media

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment

import de.brasatra.hdsky.data.EmbyMusicApi
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyMusicDownload
import de.brasatra.hdsky.model.EmbySession

import java.io.File
import java.util.Locale

class EmbyMusicDownloadManager(context: Context) {
    private val appContext = context.applicationContext
    private val downloadManager = appContext.getSystemService(DownloadManager::class.java)!!
    private val api = EmbyMusicApi()

    fun enqueue(session: EmbySession, item: EmbyMediaItem): EmbyMusicDownload {
        val target = targetFile(item)
        // Creates the hdsky-music folder up front; the destination given to the request below
        // points into this same folder.
        target.parentFile?.mkdirs()
        // The destination subpath set on this request must match targetFile, because the returned
        // filePath is computed there rather than read back from DownloadManager.
        val request = DownloadManager.Request(Uri.parse(api.streamUrl(session, item)))
            .setTitle(item.name)
            .setDescription(item.albumArtist.orEmpty().ifBlank { item.album.orEmpty().ifBlank { "HDSky 音乐库" } })
            .setMimeType(mimeType(item))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_MUSIC,
                "hdsky-music/${target.name}",
            )

        val id = downloadManager.enqueue(request)
        // Status always starts as STATUS_PENDING; real progress and the final outcome come only
        // from query.
        return EmbyMusicDownload(
            item = item,
            downloadId = id,
            filePath = target.absolutePath,
            status = DownloadManager.STATUS_PENDING,
        )
    }

    fun query(download: EmbyMusicDownload): EmbyMusicDownload {
        val query = DownloadManager.Query().setFilterById(download.downloadId)
        // An id with no row, such as one already removed, is reported as STATUS_FAILED instead of
        // keeping the old status.
        downloadManager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) return download.copy(status = DownloadManager.STATUS_FAILED)
            val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            val soFar = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            // DownloadManager reports -1 here until the total size is known.
            val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            return download.copy(status = status, bytesDownloaded = soFar, totalBytes = total)
        }
    }

    fun remove(download: EmbyMusicDownload) {
        downloadManager.remove(download.downloadId)
        val file = File(download.filePath)
        // Deletes the file directly too, whether or not the system removal already did.
        if (file.exists()) file.delete()
    }

    fun localUri(download: EmbyMusicDownload): Uri? {
        val file = File(download.filePath)
        return if (file.isFile) Uri.fromFile(file) else null
    }

    fun isComplete(download: EmbyMusicDownload): Boolean {
        // Both must hold: a successful system status and a file still on disk, so a file deleted
        // afterwards makes this false.
        return query(download).status == DownloadManager.STATUS_SUCCESSFUL && File(download.filePath).isFile
    }

    private fun targetFile(item: EmbyMediaItem): File {
        val base = File(appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "hdsky-music")
        // Example: id "a/b c" becomes "a_b_c". Ids longer than 80 characters are cut, and distinct
        // ids that clean to the same text share one file.
        val safeId = item.id.replace(Regex("[^A-Za-z0-9._-]"), "_").take(80).ifBlank { "track" }
        // Example: container "MP3" gives "mp3", "m4a;x" gives "m4ax", and an empty container gives
        // "audio".
        val extension = item.container.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9]"), "")
            .take(8)
            .ifBlank { "audio" }
        return File(base, "$safeId.$extension")
    }

    private fun mimeType(item: EmbyMediaItem): String = when (item.container.lowercase(Locale.ROOT)) {
        "flac" -> "audio/flac"
        "mp3" -> "audio/mpeg"
        "m4a", "mp4" -> "audio/mp4"
        "aac" -> "audio/mp4"
        "ogg", "oga" -> "audio/ogg"
        "wav" -> "audio/wav"
        else -> "audio/*"
    }
}
