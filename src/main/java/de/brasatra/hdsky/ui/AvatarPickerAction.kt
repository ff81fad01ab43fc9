/*
 * A no-argument callable that starts the supplied activity-result launcher for choosing an avatar.
 */
package de.brasatra.hdsky.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

class AvatarPickerAction(
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        avatarPicker.launch("image/*")
    }
}
