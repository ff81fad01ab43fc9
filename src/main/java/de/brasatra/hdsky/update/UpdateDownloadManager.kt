/*
 * Hands an update APK download to the system DownloadManager, with the target under the app's
 * external Downloads "updates" folder. The download id and target path are saved in private
 * preferences so the download can be found again later. enqueue empties that folder first. cancel
 * removes the system entry, the saved keys and the files. query reads the row for an id into an
 * UpdateDownloadStatus, using the cursor's local URI when it is a file URI and the saved path
 * otherwise.
 */
package de.brasatra.hdsky.update

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import java.io.File

class UpdateDownloadManager(context: Context) {
    private val appContext = context.applicationContext
    private val manager = appContext.getSystemService(DownloadManager::class.java)!!
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun enqueue(artifact: UpdateArtifact, versionName: String): Long {
        // Deletes any earlier APKs in the folder before a new download starts.
        cleanupFiles()
        // For example, versionName "2.1.0" and abi "arm64-v8a" give "HDSKY-2.1.0-arm64-v8a.apk".
        val fileName = "HDSKY-$versionName-${artifact.abi}.apk"
        val directory = appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: error("无法访问应用下载目录")
        val file = File(directory, "updates/$fileName")
        // Throws IllegalArgumentException if the parent folder neither exists nor can be created.
        require(file.parentFile?.let { it.isDirectory || it.mkdirs() } == true) { "无法创建更新下载目录" }
        // Only the primary URL is used here, and primary throws for a URL it rejects.
        val request = DownloadManager.Request(Uri.parse(UpdateDownloadUrls.primary(artifact.url)))
            .setMimeType(APK_MIME_TYPE)
            .setTitle("HDSky $versionName")
            .setDescription("正在下载安全更新")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(false)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, "updates/$fileName")
        val downloadId = manager.enqueue(request)
        preferences.edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putString(KEY_DOWNLOAD_PATH, file.absolutePath)
            .apply()
        return downloadId
    }

    /**
     * Returns -1 when nothing is saved, and query and cancel treat a negative id as no download.
     */
    fun savedDownloadId(): Long = preferences.getLong(KEY_DOWNLOAD_ID, -1L)

    fun clearSavedDownload() {
        preferences.edit().remove(KEY_DOWNLOAD_ID).remove(KEY_DOWNLOAD_PATH).apply()
    }

    fun cancel(downloadId: Long) {
        if (downloadId >= 0) manager.remove(downloadId)
        clearSavedDownload()
        cleanupFiles()
    }

    /**
     * Returns null for a negative id, a null cursor or an id with no row.
     */
    fun query(downloadId: Long): UpdateDownloadStatus? {
        if (downloadId < 0) return null
        return manager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            val uriValue = cursor.stringValue(DownloadManager.COLUMN_LOCAL_URI)
            val filePathFromUri = uriValue
                ?.let(Uri::parse)
                ?.takeIf { it.scheme == "file" }
                ?.path
            // Falls back to the path saved at enqueue time when the local URI is not a file URI.
            val file = filePathFromUri
                ?.let(::File)
                ?: preferences.getString(KEY_DOWNLOAD_PATH, null)?.let(::File)
            // The byte counts are clamped to zero, so an unknown total size shows as 0.
            UpdateDownloadStatus(
                status = cursor.intValue(DownloadManager.COLUMN_STATUS),
                downloadedBytes = cursor.longValue(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR).coerceAtLeast(0),
                totalBytes = cursor.longValue(DownloadManager.COLUMN_TOTAL_SIZE_BYTES).coerceAtLeast(0),
                file = file,
                reason = cursor.intValue(DownloadManager.COLUMN_REASON),
            )
        }
    }

    /**
     * A missing column gives null here, and 0 in the helpers below.
     */
    private fun Cursor.stringValue(column: String): String? {
        val index = getColumnIndex(column)
        return if (index < 0) null else getString(index)
    }

    private fun Cursor.intValue(column: String): Int {
        val index = getColumnIndex(column)
        return if (index < 0) 0 else getInt(index)
    }

    private fun Cursor.longValue(column: String): Long {
        val index = getColumnIndex(column)
        return if (index < 0) 0L else getLong(index)
    }

    private fun cleanupFiles() {
        appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { directory ->
            File(directory, "updates").listFiles()?.forEach { it.delete() }
        }
    }

    companion object {
        private const val PREFERENCES = "hdsky_update_download"
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_DOWNLOAD_PATH = "download_path"
        private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }
}
