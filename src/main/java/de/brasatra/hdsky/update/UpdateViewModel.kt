/*
 * Runs the app's self-update flow and publishes it to the UI as one StateFlow of UpdateUiState,
 * whose phase moves through checking, available, downloading, verifying, ready to install,
 * installing, or error. A check fetches a manifest, picks an artifact matching the device ABIs,
 * and may resume an earlier download. Downloads start in the system DownloadManager and are
 * polled. On an enqueue failure, a failed query, a failed status or a stall, the flow switches to
 * a direct in-app download. Every finished file is verified before its path is exposed for
 * install. pollJob and currentDownloadId are shared so only one polling or direct-download job
 * runs at a time.
 */
package de.brasatra.hdsky.update

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UpdateViewModel @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class) constructor(
    application: Application
) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    private val repository = UpdateRepository()
    private val downloads = UpdateDownloadManager(application)
    private val direct = UpdateDirectDownloader(application)
    private val verifier = ApkVerifier(application)
    private val installer = UpdateInstaller(application)
    /**
     * The single source of UI state; every method changes it through update or by replacing the
     * value, and the UI sees only the read-only state view.
     */
    private val mutableState = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = mutableState.asStateFlow()
    /**
     * Holds either the DownloadManager polling job or the direct-download job, so cancelling it
     * stops whichever is active.
     */
    private var pollJob: Job? = null
    /**
     * -1 means no DownloadManager download is tracked; cancel calls on it are wrapped in
     * runCatching.
     */
    private var currentDownloadId = -1L

    init {
        // Install errors delivered through UpdateInstallEvents force the ERROR phase and reopen
        // the dialog for as long as viewModelScope lives.
        viewModelScope.launch {
            UpdateInstallEvents.errors.collect { message ->
                mutableState.update { it.copy(phase = UpdatePhase.ERROR, dialogVisible = true, message = message) }
            }
        }
    }

    fun checkAutomatically() {
        // The timestamp is written only after a successful fetch, and the default 0 makes the
        // first run always check. A success 23 hours ago is below the 24-hour interval, so no
        // check runs.
        val lastSuccess = preferences.getLong(KEY_LAST_CHECK, 0L)
        if (System.currentTimeMillis() - lastSuccess >= AUTO_CHECK_INTERVAL_MS) check(manual = false)
    }

    fun checkManually() = check(manual = true)

    fun showDialog() {
        mutableState.update { it.copy(dialogVisible = true) }
    }

    fun dismissDialog() {
        // Dialogs for required updates cannot be dismissed.
        if (!mutableState.value.required) mutableState.update { it.copy(dialogVisible = false, message = null) }
    }

    fun download() {
        val state = mutableState.value
        // Does nothing until handleManifest has stored both a manifest and an artifact.
        val manifest = state.manifest ?: return
        val artifact = state.artifact ?: return
        pollJob?.cancel()
        // A failed enqueue falls back to the direct download instead of showing an error.
        runCatching { downloads.enqueue(artifact, manifest.versionName) }
            .onSuccess { id ->
                currentDownloadId = id
                mutableState.update {
                    it.copy(
                        phase = UpdatePhase.DOWNLOADING,
                        progress = 0f,
                        downloadedBytes = 0L,
                        totalBytes = artifact.size,
                        dialogVisible = true,
                        message = null
                    )
                }
                pollDownload(id)
            }
            .onFailure { startDirectDownload() }
    }

    fun cancelDownload() {
        pollJob?.cancel()
        runCatching { downloads.cancel(currentDownloadId) }
        currentDownloadId = -1L
        // Back to AVAILABLE so the user can start the download again; the direct download stops
        // too, because it lives in pollJob.
        mutableState.update { it.copy(phase = UpdatePhase.AVAILABLE, progress = 0f, downloadedPath = null) }
    }

    fun install() {
        // downloadedPath is set only after verification succeeds.
        val path = mutableState.value.downloadedPath ?: return
        // Without the install permission, the flow parks in AWAITING_INSTALL_PERMISSION and opens
        // the settings; resumeAfterInstallPermission picks it up afterwards.
        if (!installer.canInstallPackages()) {
            mutableState.update { it.copy(phase = UpdatePhase.AWAITING_INSTALL_PERMISSION, message = null) }
            runCatching { installer.openInstallPermissionSettings() }
                .onFailure { showError(it) }
            return
        }
        mutableState.update { it.copy(phase = UpdatePhase.INSTALLING, message = null) }
        // Install on the IO dispatcher; failures are reported back on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            // On success the phase stays INSTALLING; later errors can still arrive through the
            // collector in init.
            val result = runCatching { installer.install(File(path)) }
            result.exceptionOrNull()?.let { error ->
                withContext(Dispatchers.Main) { showError(error) }
            }
        }
    }

    fun resumeAfterInstallPermission() {
        // Acts only if the flow is still waiting and the permission has since been granted.
        if (mutableState.value.phase == UpdatePhase.AWAITING_INSTALL_PERMISSION && installer.canInstallPackages()) {
            install()
        }
    }

    private fun check(manual: Boolean) {
        // Prevents overlapping fetches.
        if (mutableState.value.phase == UpdatePhase.CHECKING) return
        mutableState.update { it.copy(phase = UpdatePhase.CHECKING, dialogVisible = manual, message = null) }
        viewModelScope.launch {
            runCatching { repository.fetchManifest() }
                .onSuccess { handleManifest(it, manual) }
                .onFailure { error ->
                    if (manual) showError(error) else mutableState.update { it.copy(phase = UpdatePhase.IDLE) }
                }
        }
    }

    private fun handleManifest(manifest: UpdateManifest, manual: Boolean) {
        // Recorded on every successful fetch, even when the update is later rejected for SDK or
        // ABI reasons.
        preferences.edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
        // Replacing the whole state rather than copying it discards any earlier manifest, artifact
        // and download path.
        if (manifest.versionCode <= 28L) {
            mutableState.value = UpdateUiState(
                phase = UpdatePhase.UP_TO_DATE,
                dialogVisible = manual,
                message = "当前已是最新版本"
            )
            return
        }
        if (Build.VERSION.SDK_INT < manifest.minSdk) {
            showError(IllegalStateException("此更新不支持当前 Android 版本"))
            return
        }
        // A null result means no artifact in the manifest matches the device's ABI list.
        val artifact = manifest.artifactFor(DeviceAbiCompatibility.updateAbis(getApplication<Application>()))
        if (artifact == null) {
            showError(IllegalStateException("没有适合此设备架构的更新包"))
            return
        }
        // The dialog is forced open when manifest.isRequired(28L) is true, even for automatic
        // checks.
        mutableState.value = UpdateUiState(
            phase = UpdatePhase.AVAILABLE,
            manifest = manifest,
            artifact = artifact,
            totalBytes = artifact.size,
            dialogVisible = manual || manifest.isRequired(28L)
        )
        restoreDownloadIfPresent()
    }

    private fun restoreDownloadIfPresent() {
        val artifact = mutableState.value.artifact
        if (artifact != null) {
            // A cached direct download takes priority; it is verified and the DownloadManager is
            // not consulted.
            direct.cached(artifact)?.let { verifyDownloadedFile(it); return }
        }
        val saved = downloads.savedDownloadId()
        // A null status or a failing query means there is nothing to resume.
        val status = runCatching { downloads.query(saved) }.getOrNull() ?: return
        currentDownloadId = saved
        // Pending, running or paused downloads resume polling, a successful one is verified, and
        // any other status drops the saved id.
        when (status.status) {
            DownloadManager.STATUS_PENDING,
            DownloadManager.STATUS_RUNNING,
            DownloadManager.STATUS_PAUSED -> pollDownload(saved)
            DownloadManager.STATUS_SUCCESSFUL -> status.file?.let(::verifyDownloadedFile)
            else -> downloads.clearSavedDownload()
        }
    }

    private fun pollDownload(id: Long) {
        pollJob?.cancel()
        pollJob = viewModelScope.launch {
            // Starting at -1 means the first query, even with 0 bytes, counts as progress and
            // starts the stall timer.
            var lastBytes = -1L
            var progressAt = SystemClock.elapsedRealtime()
            while (true) {
                val status = try {
                    downloads.query(id)
                } catch (e: Exception) {
                    startDirectDownload()
                    return@launch
                } ?: run {
                    startDirectDownload()
                    return@launch
                }
                val now = SystemClock.elapsedRealtime()
                if (status.downloadedBytes > lastBytes) {
                    lastBytes = status.downloadedBytes
                    progressAt = now
                }
                // A download that has not succeeded is abandoned if it failed or if its byte count
                // has not grown for over 20 s. For example, bytes stuck since t=10 s give 20.6 s
                // at t=30.6 s, which triggers the direct download.
                if (status.status != DownloadManager.STATUS_SUCCESSFUL &&
                    (status.status == DownloadManager.STATUS_FAILED || now - progressAt > 20_000L)
                ) {
                    startDirectDownload()
                    return@launch
                }
                // When the DownloadManager reports no positive total, the artifact size from the
                // state is used instead.
                val total = status.totalBytes.takeIf { it > 0L } ?: mutableState.value.totalBytes
                // For example, 3,000,000 of 12,000,000 bytes gives 0.25; coerceIn keeps the value
                // within 0..1 if the reported bytes exceed the total.
                val progress = if (total > 0L) status.downloadedBytes.toFloat() / total else 0f
                mutableState.update {
                    it.copy(
                        phase = UpdatePhase.DOWNLOADING,
                        progress = progress.coerceIn(0f, 1f),
                        downloadedBytes = status.downloadedBytes,
                        totalBytes = total
                    )
                }
                when (status.status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // A successful download without a file turns into an error rather than
                        // polling forever.
                        status.file?.let(::verifyDownloadedFile) ?: showError(IllegalStateException("找不到已下载的 APK"))
                        return@launch
                    }
                    DownloadManager.STATUS_FAILED -> {
                        startDirectDownload()
                        return@launch
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun startDirectDownload() {
        val artifact = mutableState.value.artifact ?: return
        pollJob?.cancel()
        // Cancels any DownloadManager download so two downloads never run side by side.
        runCatching { downloads.cancel(currentDownloadId) }
        currentDownloadId = -1L
        // Stored in pollJob so that cancelDownload and onCleared also stop the direct download.
        pollJob = viewModelScope.launch {
            try {
                mutableState.update { it.copy(phase = UpdatePhase.DOWNLOADING, dialogVisible = true, message = "使用应用内下载") }
                val file = direct.download(artifact) { received ->
                    mutableState.update {
                        // Progress is measured against the manifest size; 6,000,000 received of
                        // 8,000,000 gives 0.75.
                        it.copy(progress = (received.toFloat() / artifact.size).coerceIn(0f, 1f), downloadedBytes = received, totalBytes = artifact.size)
                    }
                }
                verifyDownloadedFile(file)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                showError(e)
            }
        }
    }

    private fun verifyDownloadedFile(file: File) {
        // Verification needs the manifest and artifact currently in the state.
        val manifest = mutableState.value.manifest ?: return
        val artifact = mutableState.value.artifact ?: return
        mutableState.update { it.copy(phase = UpdatePhase.VERIFYING, progress = 1f) }
        // Runs on IO; MutableStateFlow.update is thread-safe, so the state can be updated from
        // here.
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { verifier.verify(file, manifest, artifact) }
                .onSuccess {
                    downloads.clearSavedDownload()
                    mutableState.update {
                        it.copy(phase = UpdatePhase.READY_TO_INSTALL, downloadedPath = file.absolutePath, message = null)
                    }
                }
                .onFailure {
                    // A file that fails verification is deleted and its saved id cleared, so a
                    // later check does not resume it.
                    file.delete()
                    downloads.clearSavedDownload()
                    showError(it)
                }
        }
    }

    private fun showError(error: Throwable) {
        // A null or blank exception message falls back to the generic failure text.
        val message = error.message?.takeIf(String::isNotBlank) ?: "更新失败，请稍后重试"
        mutableState.update { it.copy(phase = UpdatePhase.ERROR, dialogVisible = true, message = message) }
    }

    override fun onCleared() {
        // Stops any polling or direct download still running when the ViewModel is destroyed.
        pollJob?.cancel()
        super.onCleared()
    }

    companion object {
        private const val PREFERENCES = "hdsky_update_check"
        private const val KEY_LAST_CHECK = "last_success_at"
        /**
         * 24 hours expressed in milliseconds: 86,400,000.
         */
        private const val AUTO_CHECK_INTERVAL_MS = 24L * 60L * 60L * 1000L
        private const val POLL_INTERVAL_MS = 600L
    }
}
