/*
 * Copies a file into a PackageInstaller session and commits it, with a broadcast PendingIntent as
 * the status callback. StatusReceiver, registered once per process on the first install, turns the
 * system's reply into either the confirmation activity or an error on UpdateInstallEvents.
 * canInstallPackages and openInstallPermissionSettings let a caller check for the unknown-sources
 * permission, and ask the user for it, before calling install.
 */
package de.brasatra.hdsky.update

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Hands a verified APK to the system installer through a PackageInstaller session. The system
 * answers on a broadcast: it asks the user to confirm, or reports a failure on UpdateInstallEvents.
 */
class UpdateInstaller(context: Context) {
    private val appContext = context.applicationContext

    fun canInstallPackages(): Boolean = appContext.packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettings() {
        appContext.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${appContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    fun install(file: File) {
        // The receiver is registered before the commit so that a status broadcast always has
        // somewhere to go.
        registerStatusReceiver(appContext)
        val packageInstaller = appContext.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            .apply { setSize(file.length()) }
        val sessionId = packageInstaller.createSession(params)
        packageInstaller.openSession(sessionId).use { session ->
            try {
                session.openWrite("update.apk", 0, file.length()).use { output ->
                    file.inputStream().use { it.copyTo(output) }
                    // fsync runs before the stream closes, so the written bytes are on disk before
                    // commit.
                    session.fsync(output)
                }
                // sessionId as the request code gives each session its own PendingIntent;
                // FLAG_MUTABLE lets the system add EXTRA_STATUS and the other extras to the intent
                // it sends back.
                val status = PendingIntent.getBroadcast(
                    appContext,
                    sessionId,
                    Intent(ACTION_INSTALL_STATUS).setPackage(appContext.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                session.commit(status.intentSender)
            } catch (error: Exception) {
                // On any failure while writing or committing, the session is abandoned so it does
                // not stay open, and the error still reaches the caller.
                session.abandon()
                throw error
            }
        }
    }

    private class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A reply with no status extra counts as STATUS_FAILURE and ends up as the generic
            // failure message.
            when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm == null) {
                        UpdateInstallEvents.reportError("无法打开系统安装确认")
                    } else {
                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                        // activity; if the start fails, the user hears about it on
                        // UpdateInstallEvents.
                        runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            .onFailure { UpdateInstallEvents.reportError("无法打开系统安装确认") }
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> Unit
                else -> {
                    // A blank status message is treated like a missing one.
                    val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.takeIf(String::isNotBlank)
                    UpdateInstallEvents.reportError(if (detail == null) "安装失败" else "安装失败：$detail")
                }
            }
        }
    }

    companion object {
        private const val ACTION_INSTALL_STATUS = "de.brasatra.hdsky.update.INSTALL_STATUS"
        private var receiverRegistered = false

        @Synchronized
        private fun registerStatusReceiver(appContext: Context) {
            if (receiverRegistered) return
            // Because the receiver is not exported, other apps cannot send it statuses; the
            // PendingIntent is sent on this app's behalf, so the system's reply still arrives.
            ContextCompat.registerReceiver(
                appContext,
                StatusReceiver(),
                IntentFilter(ACTION_INSTALL_STATUS),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            receiverRegistered = true
        }
    }
}
