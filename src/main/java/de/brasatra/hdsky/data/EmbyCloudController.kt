/*
 * Keeps one user's Emby configuration in step with a cloud copy held by the portal, restoring it
 * locally or uploading it, running each network step as a coroutine in the given scope. sync binds
 * the session store to a uid, downloads the cloud state and then restores, auto-backs up or does
 * nothing. backup and download are explicit user actions that cancel any running sync first. The
 * three job fields, the synced and syncing uids, the cloud-availability flag and the pending
 * password are shared by all these paths, and callbacks report status, completion and errors.
 */
package de.brasatra.hdsky.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * True only for a valid local login with no cloud copy yet; for example local present, session
 * valid and no cloud copy gives true, while a cloud copy gives false.
 */
fun shouldAutoBackupEmbyCloud(
    localExists: Boolean,
    localSessionValid: Boolean,
    cloudExists: Boolean,
): Boolean = localExists && localSessionValid && !cloudExists

/**
 * Restoring only fills an empty local slot, so an existing local config is never overwritten by
 * this check.
 */
fun shouldRestoreEmbyCloud(localExists: Boolean, cloudExists: Boolean): Boolean =
    cloudExists && !localExists

class EmbyCloudController(
    private val scope: CoroutineScope,
    private val portalApi: PortalApi,
    private val sessionStore: EmbySessionStore,
    private val configProvider: () -> EmbyCloudConfig?,
    private val localSessionIsValid: suspend () -> Boolean,
    private val clearForOwner: (uid: Long) -> Unit,
    private val restoreConfig: suspend (config: EmbyCloudConfig, updatedAtMs: Long) -> Boolean,
    private val onError: (Throwable) -> Unit,
    private val onStatus: (available: Boolean, updatedAtMs: Long) -> Unit,
    private val onBackupComplete: (updatedAtMs: Long) -> Unit,
) {

    private var syncJob: Job? = null
    private var backupJob: Job? = null
    private var downloadJob: Job? = null
    /**
     * Zero means no uid has finished a sync.
     */
    private var syncedUid: Long = 0L
    private var syncingUid: Long = 0L
    private var cloudConfigAvailable: Boolean = false
    /**
     * Held until an upload that read it completes, so a debounced or failed backup still uploads
     * the password later.
     */
    private var pendingPassword: String = ""

    fun sync(uid: Long, force: Boolean = false) {
        if (uid <= 0L) return
        // A uid already synced is skipped unless forced; the syncing check below does the same for
        // a sync still running.
        if (!force && syncedUid == uid) return
        if (!force && syncJob?.isActive == true && syncingUid == uid) return
        // A running sync for another uid, or any forced call, is cancelled so only the newest sync
        // writes the shared state.
        if (syncJob?.isActive == true && (syncingUid != uid || force)) syncJob?.cancel()
        syncingUid = uid
        // A failed sync (the portal unreachable, the session run out) goes to onError as a backup's does.
        syncJob = scope.launch {
            try {
                syncNow(uid)
                // Checks for cancellation before marking the uid synced, so a cancelled sync stays
                // eligible to run again.
                ensureActive()
                syncedUid = uid
            } catch (error: CancellationException) {
                // Cancellation is passed on instead of being reported as an error.
                throw error
            } catch (error: Throwable) {
                onError(error)
            }
        }
    }

    fun suppressRestore() {
        syncJob?.cancel()
        backupJob?.cancel()
        downloadJob?.cancel()
        // Zeroing both uids lets the next sync run even for the same uid.
        syncedUid = 0L
        syncingUid = 0L
        cloudConfigAvailable = false
        sessionStore.ownerUid().takeIf { it > 0L }?.let(sessionStore::suppressRestore)
    }

    private suspend fun syncNow(uid: Long) {
        val currentOwner = sessionStore.ownerUid()
        // When the store is bound to another owner, clearForOwner runs with the incoming uid
        // before the store is rebound to it.
        if (currentOwner > 0L && currentOwner != uid) {
            clearForOwner(uid)
        }
        sessionStore.bindOwner(uid)
        val cloud = portalApi.downloadEmbyConfig()
        cloudConfigAvailable = cloud.hasConfig && cloud.config != null
        // Status is reported before the suppression check, so availability is known even when
        // restoring is suppressed.
        onStatus(cloudConfigAvailable, cloud.updatedAtMs)
        if (sessionStore.isRestoreSuppressed(uid)) {
            return
        }
        val localConfig = configProvider()
        val localValid = localConfig != null && localSessionIsValid()
        val cloudHasConfig = cloud.hasConfig && cloud.config != null
        if (shouldRestoreEmbyCloud(
                localExists = localConfig != null,
                cloudExists = cloudHasConfig,
            )
        ) {
            // Suppression is cleared only when the restore reports success; a failed restore
            // leaves the stored state as it was.
            if (restoreConfig(requireNotNull(cloud.config), cloud.updatedAtMs)) {
                sessionStore.setCloudUpdatedAt(cloud.updatedAtMs)
                sessionStore.clearRestoreSuppression()
            }
        } else if (
            shouldAutoBackupEmbyCloud(
                localExists = localConfig != null,
                localSessionValid = localValid,
                cloudExists = cloudHasConfig,
            )
        ) {
            uploadNow(includeAccessToken = true)
        }
    }

    fun backup(
        ownerUid: Long = 0L,
        password: String = "",
        immediate: Boolean = false,
        onFailure: ((Throwable) -> Unit)? = null,
    ): Boolean {
        val uid = ownerUid.takeIf { it > 0L } ?: sessionStore.ownerUid()
        // Returns false without starting a job when no owner is bound or no local config exists;
        // immediate calls get an error, others only an unavailable status.
        if (uid <= 0L || configProvider() == null) {
            if (immediate) {
                (onFailure ?: onError)(
                    IllegalStateException(if (uid <= 0L) "HDSky 账号尚未绑定" else "请先登录 Emby")
                )
            } else {
                onStatus(false, 0L)
            }
            return false
        }
        sessionStore.bindOwner(uid)
        if (password.isNotBlank()) pendingPassword = password
        sessionStore.markChanged()
        // The sync is cancelled so a restore it might start cannot race this backup; resetting
        // syncingUid keeps a later sync for the same uid from being skipped as already running.
        syncJob?.cancel()
        syncingUid = 0L
        backupJob?.cancel()
        val failureHandler = onFailure ?: onError
        backupJob = scope.launch {
            try {
                // Debounce non-immediate backups so rapid changes collapse into one upload
                if (!immediate) {
                    delay(BACKUP_DEBOUNCE_MS)
                }
                // The token is sent when a new password is waiting or no cloud copy is known to
                // exist.
                val includeToken = pendingPassword.isNotBlank() || !cloudConfigAvailable
                uploadNow(includeAccessToken = includeToken, manual = true)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                failureHandler(error)
            }
        }
        return true
    }

    fun download(
        ownerUid: Long,
        onFailure: ((Throwable) -> Unit)? = null,
    ) {
        val uid = ownerUid.takeIf { it > 0L } ?: sessionStore.ownerUid()
        if (uid <= 0L) {
            (onFailure ?: onError)(IllegalStateException("HDSky 账号尚未绑定"))
            return
        }
        syncJob?.cancel()
        backupJob?.cancel()
        downloadJob?.cancel()
        val failureHandler = onFailure ?: onError
        downloadJob = scope.launch {
            runCatching {
                sessionStore.bindOwner(uid)
                val cloud = portalApi.downloadEmbyConfig()
                cloudConfigAvailable = cloud.hasConfig && cloud.config != null
                onStatus(cloudConfigAvailable, cloud.updatedAtMs)
                // An answer with no config becomes an error for failureHandler, after the status
                // has been reported.
                val config = cloud.config ?: throw IllegalStateException("当前没有 Emby 云端备份")
                if (restoreConfig(config, cloud.updatedAtMs)) {
                    sessionStore.setCloudUpdatedAt(cloud.updatedAtMs)
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                failureHandler(error)
            }
        }
    }

    private suspend fun uploadNow(
        includeAccessToken: Boolean = pendingPassword.isNotBlank(),
        manual: Boolean = false,
    ): Long {
        // The password is read once before the upload suspends.
        val password = pendingPassword
        // Returns 0 without uploading when there is no local config.
        val config = configProvider()?.withPassword(password) ?: return 0L
        // Without the access token, the session credentials are blanked before upload
        val uploadConfig = if (includeAccessToken) config else config.copy(accessToken = "", userId = "")
        val updatedAtMs = portalApi.backupEmbyConfig(uploadConfig)
        cloudConfigAvailable = true
        sessionStore.setCloudUpdatedAt(updatedAtMs)
        onStatus(true, updatedAtMs)
        if (manual) onBackupComplete(updatedAtMs)
        // Cleared only if unchanged, so a password set by a backup call during the upload is kept
        // for the next one.
        if (pendingPassword == password) pendingPassword = ""
        return updatedAtMs
    }

    private companion object {
        const val SYNC_ATTEMPTS = 3
        const val RETRY_DELAY_MS = 1500L
        const val BACKUP_DEBOUNCE_MS = 350L
    }
}
