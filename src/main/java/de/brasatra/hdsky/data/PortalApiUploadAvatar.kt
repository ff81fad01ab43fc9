/*
 * Uploads raw avatar bytes to the portal with a blocking OkHttp call run on Dispatchers.IO. The
 * public function derives the content type from the file name; the internal one builds the POST
 * with client headers and the CSRF token, and throws PortalApiException on any non-success status.
 */
package de.brasatra.hdsky.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun PortalApi.uploadAvatar(bytes: ByteArray, fileName: String = "android-avatar.jpg") {
    // Matching ignores case, and unknown extensions fall back to image/jpeg, including the default
    // name; photo.PNG gives image/png.
    val contentType = when {
        fileName.endsWith(".png", ignoreCase = true) -> "image/png"
        fileName.endsWith(".avif", ignoreCase = true) -> "image/avif"
        fileName.endsWith(".gif", ignoreCase = true) -> "image/gif"
        else -> "image/jpeg"
    }
    withContext(Dispatchers.IO) { uploadAvatarBody(contentType, bytes) }
}

internal fun PortalApi.uploadAvatarBody(contentType: String, bytes: ByteArray) {
        val type = contentType.toMediaType()
        // Trimming trailing slashes keeps a single slash before the path.
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/portal/avatar")
            .header("Accept", "application/json")
            .header("User-Agent", "HDSkyAndroid/0.3.0")
            .header("X-HDSky-Client", "app")
            .header("X-HDSky-Platform", "android")
            .header("Origin", PortalApi.ORIGIN)
            .header("X-CSRF-Token", csrfToken)
            .header("Content-Type", contentType)
            .post(bytes.toRequestBody(type))
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // On 401, reset() runs before the exception is thrown.
                if (response.code == 401) reset()
                throw PortalApiException("头像上传失败 (${response.code})", response.code)
            }
        }
}
