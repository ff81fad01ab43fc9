/*
 * Keeps one custom avatar image as a private file in the app's files directory, with its absolute
 * path, MIME type and optional owner stored in shared preferences. Each save writes a new,
 * uniquely named file. commitAvatar then points the preferences at that file and deletes the
 * previous one. clearAvatar removes the file and all three keys.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri
import java.io.File

private const val AVATAR_FILE_PREFIX = "custom_avatar_"
private const val AVATAR_MIME_KEY = "custom_avatar_mime"
private const val AVATAR_OWNER_KEY = "custom_avatar_owner"
private const val AVATAR_PATH_KEY = "custom_avatar_path"
private const val AVATAR_PREFERENCES = "profile_preferences"

fun loadAvatarPath(context: Context): String? {
    val path = context.getSharedPreferences(AVATAR_PREFERENCES, Context.MODE_PRIVATE).getString(AVATAR_PATH_KEY, null)
    // Returns null when the stored path no longer names an existing regular file, even though the
    // preference still holds it.
    return path?.takeIf { File(it).isFile }
}

fun loadAvatarMimeType(context: Context): String {
    // Falls back to image/jpeg both when the key is absent and when the stored value is blank.
    return context.getSharedPreferences(AVATAR_PREFERENCES, Context.MODE_PRIVATE)
        .getString(AVATAR_MIME_KEY, "image/jpeg")
        .orEmpty()
        .ifBlank { "image/jpeg" }
}

fun loadAvatarOwner(context: Context): String? {
    return context.getSharedPreferences(AVATAR_PREFERENCES, Context.MODE_PRIVATE).getString(AVATAR_OWNER_KEY, null)
}

fun saveAvatarImage(context: Context, source: Uri, ownerKey: String? = null): String? {
    // The old path is read before writing so commitAvatar can delete it; the new file has a
    // different name, so the old one survives until then.
    val oldPath = loadAvatarPath(context)
    val mimeType = context.contentResolver.getType(source).orEmpty().ifBlank { "image/jpeg" }
    val target = newAvatarFile(context)
    return try {
        // Returning null here happens before anything is written, because newAvatarFile only
        // builds a File object without creating it.
        val input = context.contentResolver.openInputStream(source) ?: return null
        input.use { stream ->
            target.outputStream().use { output ->
                stream.copyTo(output)
            }
        }
        commitAvatar(context, target, oldPath, mimeType, ownerKey)
    } catch (_: Exception) {
        target.delete()
        null
    }
}

fun saveAvatarBytes(context: Context, bytes: ByteArray, mimeType: String, ownerKey: String? = null): String? {
    val oldPath = loadAvatarPath(context)
    val target = newAvatarFile(context)
    return try {
        target.outputStream().use { output -> output.write(bytes) }
        commitAvatar(context, target, oldPath, mimeType, ownerKey)
    } catch (_: Exception) {
        target.delete()
        null
    }
}

/**
 * Throws if the path is missing or unreadable, so pass a path obtained from loadAvatarPath.
 */
fun readAvatarBytes(path: String): ByteArray = File(path).readBytes()

fun clearAvatar(context: Context) {
    loadAvatarPath(context)?.let { File(it).delete() }
    context.getSharedPreferences(AVATAR_PREFERENCES, Context.MODE_PRIVATE).edit()
        .remove(AVATAR_PATH_KEY)
        .remove(AVATAR_MIME_KEY)
        .remove(AVATAR_OWNER_KEY)
        .apply()
}

private fun newAvatarFile(context: Context): File {
    // The name joins wall-clock milliseconds and nanoTime, giving custom_avatar_<millis>_<nanos>,
    // so consecutive saves get distinct files.
    return File(context.filesDir, "$AVATAR_FILE_PREFIX${System.currentTimeMillis()}_${System.nanoTime()}")
}

private fun commitAvatar(
    context: Context,
    target: File,
    previousPath: String?,
    mimeType: String,
    ownerKey: String?,
): String {
    context.getSharedPreferences(AVATAR_PREFERENCES, Context.MODE_PRIVATE).edit()
        .putString(AVATAR_PATH_KEY, target.absolutePath)
        .putString(AVATAR_MIME_KEY, mimeType)
        .apply {
            // A null or blank owner removes the owner key, so a save without an owner does not
            // inherit the previous one.
            if (ownerKey.isNullOrBlank()) remove(AVATAR_OWNER_KEY) else putString(AVATAR_OWNER_KEY, ownerKey)
        }
        .apply()
    // Drop the previous avatar file once the new one is stored.
    if (previousPath != null && previousPath != target.absolutePath) {
        File(previousPath).delete()
    }
    return target.absolutePath
}
