/*
 * Saves a picked avatar image locally on the IO dispatcher, then uploads it to the portal and
 * reports each outcome by snackbar. The public function reads its result from a MutableState that
 * the private worker fills in.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.brasatra.hdsky.data.PortalApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stores the picked image for [avatarOwnerKey] and uploads it; returns the stored path, or null
 * when nothing was stored.
 */
suspend fun saveAvatar(
    context: Context,
    snackbarHostState: SnackbarHostState,
    selectedUri: Uri,
    avatarOwnerKey: String?,
): String? {
    val avatarPath = mutableStateOf<String?>(null)
    uploadPickedAvatar(context, snackbarHostState, selectedUri, avatarOwnerKey, avatarPath)
    return avatarPath.value
}

// Stores the picked image locally first, then tries to upload it to the portal.
private suspend fun uploadPickedAvatar(
    context: Context,
    snackbarHostState: SnackbarHostState,
    selectedUri: Uri,
    avatarOwnerKey: String?,
    avatarPath: MutableState<String?>,
) {
    val storedPath = withContext(Dispatchers.IO) {
        saveAvatarImage(context, selectedUri, avatarOwnerKey)
    }
    // Nothing was stored, so show the failure and leave avatarPath null.
    if (storedPath == null) {
        snackbarHostState.showAppSnackbar("头像保存失败，请重试")
        return
    }
    // Set before the upload attempt, so a failed upload still returns the local path.
    avatarPath.value = storedPath
    val api = PortalApi(context)
    try {
        // Any throw from the session call, the file read or the upload lands in the catch below.
        api.session()
        val bytes = withContext(Dispatchers.IO) {
            readAvatarBytes(storedPath)
        }
        val mimeType = loadAvatarMimeType(context)
        api.uploadAvatar(bytes, mimeType)
        snackbarHostState.showAppSnackbar("头像已上传并同步")
    } catch (error: Throwable) {
        Log.e("PortalAvatar", "avatar upload failed", error)
        snackbarHostState.showAppSnackbar("头像已保存本机，但云端上传失败")
    }
}
