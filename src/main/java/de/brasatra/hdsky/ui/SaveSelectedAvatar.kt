/*
 * Internal wrapper forwarding to saveAvatarImage and returning its nullable stored path unchanged.
 */
package de.brasatra.hdsky.ui

import android.content.Context
import android.net.Uri

internal suspend fun saveSelectedAvatar(
    context: Context,
    selectedUri: Uri,
    avatarOwnerKey: String,
): String? = saveAvatarImage(context, selectedUri, avatarOwnerKey)
