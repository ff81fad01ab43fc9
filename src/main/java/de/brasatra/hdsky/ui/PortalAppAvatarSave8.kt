/*
 * Wraps one avatar save as a suspend callable: invoking it hands the stored context, bytes, MIME
 * type and owner key to saveAvatarBytes and returns its nullable string.
 */
package de.brasatra.hdsky.ui

import android.content.Context

internal class PortalAppAvatarSave8(
    private val context: Context,
    private val bytes: ByteArray,
    private val mimeType: String,
    private val avatarOwnerKey: String
) {
    suspend operator fun invoke(): String? {
        return saveAvatarBytes(
            context = context,
            bytes = bytes,
            mimeType = mimeType,
            ownerKey = avatarOwnerKey
        )
    }
}
