/*
 * Sends the user to grant file access to the app. On API 30 and later it opens this app's
 * all-files-access settings page, and on older versions it requests read-storage permission. If
 * neither can be launched, a long toast is shown instead.
 */
package de.brasatra.hdsky.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

private fun openStorageSettings(
    settings: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    permission: ManagedActivityResultLauncher<String, Boolean>,
) {
    try {
        // From API 30, broad file access is granted only on a settings screen, not through a
        // runtime permission dialog.
        if (Build.VERSION.SDK_INT >= 30) {
            settings.launch(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")))
        } else {
            permission.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    } catch (_: Exception) {
        // Some systems have no such settings activity, so the launch throws and the toast is shown
        // instead of a crash.
        Toast.makeText(context, "此系统未提供存储授权页面，请使用系统选择或应用字幕目录", Toast.LENGTH_LONG).show()
    }
}
