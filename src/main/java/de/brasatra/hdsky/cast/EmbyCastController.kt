/*
 * Hands the local player's current Emby item off to a Google Cast session or a DLNA renderer, and
 * hands playback back when casting ends. The host reports local state through updateLocalPlayback,
 * which stores the snapshot and prepared media that every load reads. Cast sessions arrive through
 * the SessionManagerListener callbacks and are tracked by RemoteMediaClient callbacks, while DLNA
 * progress comes from a polling coroutine. Both paths write one observable EmbyCastUiState, call
 * onHandoffToCast after a successful load, forward progress only while handoffActive is set, and
 * call onRestoreLocal with the last remote position when a session ends. start must run before
 * Cast sessions are seen, and release cancels the coroutine scope.
 */
package de.brasatra.hdsky.cast

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.images.WebImage
import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbyPlaybackSource
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

private const val TAG = "HDSkyCast"
/**
 * With MAX_DLNA_STATUS_FAILURES at 3, an unreachable renderer is dropped after three poll cycles,
 * each cycle being this delay plus the failing request.
 */
private const val DLNA_PROGRESS_INTERVAL_MS = 1_500L
private const val MAX_DLNA_STATUS_FAILURES = 3
/**
 * Passed to addProgressListener, so progressListener fires about once a second while Cast media
 * plays.
 */
private const val CAST_PROGRESS_INTERVAL_MS = 1_000L

class EmbyCastController(
    context: Context,
    private val onHandoffToCast: () -> Unit,
    private val onRemoteProgress: (positionMs: Long, durationMs: Long, isPlaying: Boolean) -> Unit,
    private val onRestoreLocal: (positionMs: Long, wasPlaying: Boolean) -> Unit
) : SessionManagerListener<CastSession> {

    /**
     * The local player's last reported state. Its position and isPlaying seed the remote load, so
     * the device starts where the phone stood.
     */
    data class LocalPlaybackSnapshot(
        val item: EmbyMediaItem,
        val source: EmbyPlaybackSource,
        val positionMs: Long,
        val durationMs: Long,
        val isPlaying: Boolean,
        val audioStreamIndex: Int,
        val subtitleStreamIndex: Int
    ) {
        /**
         * Position, duration and play state are left out, so plain progress updates keep the key
         * unchanged. Switching the subtitle index from 2 to 3 changes the key and, while
         * connected, reloads the remote media.
         */
        val mediaKey: String =
            "${item.id}:${source.mediaSourceId}:${source.url}:$audioStreamIndex:$subtitleStreamIndex"
    }

    private val appContext = context.applicationContext

    /**
     * Every write uses copy, so fields a step does not name keep their earlier values.
     */
    private val mutableUiState: MutableState<EmbyCastUiState> = mutableStateOf(EmbyCastUiState())
    val uiState: State<EmbyCastUiState> = mutableUiState

    /**
     * One client with short timeouts and redirects turned off, shared by discovery and DLNA
     * control.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    private val dlnaDiscovery = DlnaDiscovery(appContext, httpClient)
    /**
     * Internal so that the extension functions in this package can reach the DLNA client.
     */
    internal val dlnaClient = DlnaControlClient(httpClient)
    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate keeps all
     * state writes on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private var sessionManager: SessionManager? = null
    private var castContext: CastContext? = null
    private var remoteClient: RemoteMediaClient? = null
    private var dlnaDevice: DlnaDevice? = null
    private var dlnaDiscoveryJob: Job? = null
    private var dlnaPollingJob: Job? = null
    private var snapshot: LocalPlaybackSnapshot? = null
    /**
     * Starts with no media and only an error. Each updateLocalPlayback call replaces it.
     */
    private var preparation = EmbyCastMediaPreparation(error = "尚未准备播放内容")
    /**
     * Set only after a remote load succeeds. It gates onRemoteProgress and onRestoreLocal, so a
     * failed attempt never moves the local player.
     */
    private var handoffActive = false
    /**
     * Cast only. The session end arrives later through onSessionEnded, so stopAndDisconnect stores
     * its choice here, and finishSession reads it and resets it to true.
     */
    private var restoreLocalWhenEnding = true
    /**
     * Carries a message from endWithError or sessionFailed into finishSession, which shows it and
     * then clears it.
     */
    private var pendingEndError = ""
    private var started = false

    private val remoteCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() = publishRemoteState()

        override fun onMetadataUpdated() = publishRemoteState()

        override fun onMediaError(mediaError: MediaError) {
            endWithError("投屏设备无法播放当前媒体，已返回本机")
        }
    }

    /**
     * The listener's exact progress and duration override the client's approximate reads.
     */
    private val progressListener = RemoteMediaClient.ProgressListener { progressMs, durationMs ->
        publishRemoteState(positionOverride = progressMs, durationOverride = durationMs)
    }

    /**
     * Runs once until release. Each check in turn returns early with a message and leaves DLNA
     * usable: Play services, then CastContext, then session manager, then listener registration.
     */
    fun start() {
        if (started) return
        started = true
        // An exception from the check is treated as SERVICE_INVALID, so it counts as unavailable.
        val availability = runCatching {
            GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(appContext)
        }.getOrDefault(ConnectionResult.SERVICE_INVALID)
        if (availability != ConnectionResult.SUCCESS) {
            publishGoogleCastUnavailable(googleCastAvailabilityMessage(availability))
            return
        }
        val initializedCastContext = runCatching {
            CastContext.getSharedInstance(appContext)
        }.onFailure {
            Log.w(TAG, "Google Cast initialization failed", it)
        }.getOrNull()
        if (initializedCastContext == null) {
            publishGoogleCastUnavailable("Google Cast 初始化失败，仍可使用 DLNA 投屏")
            return
        }
        castContext = initializedCastContext
        val manager = runCatching {
            initializedCastContext.sessionManager
        }.onFailure {
            Log.w(TAG, "Google Cast session manager unavailable", it)
        }.getOrNull()
        if (manager == null) {
            publishGoogleCastUnavailable("Google Cast 会话服务不可用，仍可使用 DLNA 投屏")
            return
        }
        sessionManager = manager
        runCatching {
            manager.addSessionManagerListener(this, CastSession::class.java)
        }.onFailure {
            Log.w(TAG, "Google Cast listener registration failed", it)
            publishGoogleCastUnavailable("Google Cast 服务异常，仍可使用 DLNA 投屏")
            return
        }
        mutableUiState.value = mutableUiState.value.copy(
            googleCastChecked = true,
            sdkAvailable = true,
            googleCastMessage = ""
        )

        // Attaches a session that is already connected when registration happens, and loads the
        // current media onto it.
        manager.currentCastSession
            ?.takeIf { it.isConnected }
            ?.let { attach(it, loadMedia = true) }
    }

    /**
     * Does not call onRestoreLocal and leaves uiState as it is. After the scope is cancelled,
     * later launches from this instance do no work.
     */
    fun release() {
        dlnaDiscoveryJob?.cancel()
        dlnaPollingJob?.cancel()
        detachRemoteClient()
        runCatching { sessionManager?.removeSessionManagerListener(this, CastSession::class.java) }
        sessionManager = null
        castContext = null
        scope.cancel()
        started = false
    }

    fun reportGoogleCastButtonFailure(error: Throwable) {
        Log.w(TAG, "Google Cast button setup failed", error)
        publishGoogleCastUnavailable("Google Cast 按钮初始化失败，仍可使用 DLNA 投屏")
    }

    /**
     * Cancels any search in progress. A failure is shown as an empty list with the failure
     * message, which wins over the no-devices message.
     */
    fun discoverDlnaDevices() {
        dlnaDiscoveryJob?.cancel()
        mutableUiState.value = mutableUiState.value.copy(
            dlnaDiscovering = true,
            dlnaMessage = ""
        )
        dlnaDiscoveryJob = scope.launch {
            val result = runCatching { dlnaDiscovery.discover() }
            val devices = result.getOrElse { emptyList() }
            mutableUiState.value = mutableUiState.value.copy(
                dlnaDevices = devices,
                dlnaDiscovering = false,
                dlnaMessage = when {
                    result.isFailure -> "DLNA 搜索失败，请检查 Wi-Fi 和局域网权限"
                    devices.isEmpty() -> "没有发现 DLNA 设备，请确认手机和电视在同一局域网"
                    else -> ""
                }
            )
            result.exceptionOrNull()?.let { Log.w(TAG, "DLNA discovery failed", it) }
        }
    }

    /**
     * Needs both a snapshot and prepared media. dlnaDevice is set before the launch, so choosing
     * another device in the meantime makes this load's result ignored.
     */
    fun connectDlna(device: DlnaDevice) {
        val currentSnapshot = snapshot
        if (currentSnapshot == null) {
            setLoadError("播放器尚未准备完成")
            return
        }
        val media = preparation.media
        if (media == null) {
            setLoadError(preparation.error)
            return
        }

        // Stops progress polling of any earlier device before switching.
        dlnaPollingJob?.cancel()
        dlnaDevice = device
        mutableUiState.value = mutableUiState.value.copy(
            protocol = EmbyCastProtocol.DLNA,
            loading = true,
            connected = false,
            deviceName = device.name,
            error = ""
        )

        scope.launch {
            val result = runCatching {
                // The load is network work, so it runs on the IO dispatcher. Its result is handled
                // back on the main dispatcher.
                withContext(Dispatchers.IO) {
                    dlnaClient.load(device, media, currentSnapshot)
                }
            }
            // A newer device selection supersedes this load.
            if (dlnaDevice?.id != device.id) return@launch
            result.onSuccess {
                // The UI is seeded from the snapshot until the first status poll, which comes one
                // interval later.
                handoffActive = true
                mutableUiState.value = mutableUiState.value.copy(
                    loading = false,
                    connected = true,
                    isPlaying = currentSnapshot.isPlaying,
                    positionMs = currentSnapshot.positionMs,
                    durationMs = currentSnapshot.durationMs,
                    transport = media.transport
                )
                onHandoffToCast()
                startDlnaPolling(device)
            }.onFailure {
                Log.w(TAG, "DLNA media load failed", it)
                // Shows the failure without handing playback back, so the local player keeps
                // running.
                finishDlnaSession(
                    errorMessage = "DLNA 设备加载失败，请检查电视是否能访问当前 Emby 地址",
                    restoreLocal = false
                )
            }
        }
    }

    /**
     * Called repeatedly by the host. It rebuilds the snapshot and the prepared media every time,
     * and reloads remote media only when the media key changed while connected. The first call
     * never reloads, because there is no previous key.
     */
    fun updateLocalPlayback(
        item: EmbyMediaItem,
        source: EmbyPlaybackSource,
        positionMs: Long,
        durationMs: Long,
        isPlaying: Boolean,
        audioStreamIndex: Int,
        subtitleStreamIndex: Int
    ) {
        val previousMediaKey = snapshot?.mediaKey
        snapshot = LocalPlaybackSnapshot(
            item = item,
            source = source,
            positionMs = positionMs,
            durationMs = durationMs,
            isPlaying = isPlaying,
            audioStreamIndex = audioStreamIndex,
            subtitleStreamIndex = subtitleStreamIndex
        )
        preparation = prepareEmbyCastMedia(item, source, audioStreamIndex, subtitleStreamIndex)
        mutableUiState.value = mutableUiState.value.copy(
            mediaSupported = preparation.supported,
            mediaSupportMessage = preparation.error
        )
        // Example: a position update alone keeps the key, so nothing reloads. A new audio stream
        // index changes the key and reloads on the active protocol.
        if (previousMediaKey != null &&
            previousMediaKey != snapshot?.mediaKey &&
            mutableUiState.value.connected
        ) {
            if (mutableUiState.value.protocol == EmbyCastProtocol.DLNA) {
                reloadDlnaMedia()
            } else {
                loadGoogleMedia()
            }
        }
    }

    /**
     * For DLNA, the shown isPlaying decides between pause and play, and the state flips only after
     * the command succeeds. For Cast, the new state comes back through remoteCallback.
     */
    fun togglePlayback() {
        val dlna = dlnaDevice
        if (mutableUiState.value.protocol == EmbyCastProtocol.DLNA && dlna != null) {
            val wasPlaying = mutableUiState.value.isPlaying
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        if (wasPlaying) dlnaClient.pause(dlna)
                        else dlnaClient.play(dlna)
                    }
                }.onSuccess {
                    mutableUiState.value = mutableUiState.value.copy(
                        loading = false,
                        isPlaying = !wasPlaying
                    )
                }.onFailure {
                    setLoadError("DLNA 播放控制失败")
                }
            }
            return
        }
        runCatching { remoteClient?.togglePlayback() }
            .onFailure { setLoadError("Google Cast 播放控制失败") }
    }

    /**
     * Negative targets clamp to 0, so -500 seeks to 0. The UI and onRemoteProgress get the target
     * before the device confirms it. On DLNA, the next successful poll overwrites it with the
     * device's real position.
     */
    fun seekTo(positionMs: Long) {
        val targetMs = positionMs.coerceAtLeast(0L)
        mutableUiState.value = mutableUiState.value.copy(positionMs = targetMs)
        onRemoteProgress(targetMs, mutableUiState.value.durationMs, mutableUiState.value.isPlaying)

        val dlna = dlnaDevice
        if (mutableUiState.value.protocol == EmbyCastProtocol.DLNA && dlna != null) {
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        dlnaClient.seek(dlna, targetMs)
                    }
                }.onFailure {
                    setLoadError("DLNA 设备不支持当前进度跳转")
                }
            }
            return
        }
        runCatching {
            remoteClient?.seek(
                MediaSeekOptions.Builder()
                    .setPosition(targetMs)
                    .build()
            )
        }.onFailure { setLoadError("Google Cast 进度跳转失败") }
    }

    /**
     * DLNA ends at once after the stop attempt, even if the stop failed. Cast teardown happens
     * later in onSessionEnded, so the restore choice is stored first.
     */
    fun stopAndDisconnect(restoreLocal: Boolean = true) {
        val dlna = dlnaDevice
        if (mutableUiState.value.protocol == EmbyCastProtocol.DLNA && dlna != null) {
            scope.launch {
                runCatching { withContext(Dispatchers.IO) { dlnaClient.stop(dlna) } }
                finishDlnaSession(restoreLocal = restoreLocal)
            }
            return
        }
        restoreLocalWhenEnding = restoreLocal
        runCatching { remoteClient?.stop() }
        runCatching { sessionManager?.endCurrentSession(true) }
    }

    /**
     * 断开投屏 (and the player's close button): casting ends and the local player goes on where the
     * device stood. The player's disposal stops casting without handing back.
     */
    fun disconnect() = stopAndDisconnect()

    /**
     * Clears only the error text. It does not touch the connection or loading flags.
     */
    fun clearError() {
        mutableUiState.value = mutableUiState.value.copy(
            error = ""
        )
    }

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        attach(session, loadMedia = true)
    }

    override fun onSessionStarting(session: CastSession) = Unit

    /**
     * Ends with a message. The local player is restored only if a load had already succeeded.
     */
    override fun onSessionStartFailed(session: CastSession, error: Int) {
        sessionFailed("连接投屏设备失败")
    }

    override fun onSessionEnding(session: CastSession) = Unit

    /**
     * Reached for every end, including the ones that stopAndDisconnect and endWithError start.
     */
    override fun onSessionEnded(session: CastSession, error: Int) {
        finishSession()
    }

    /**
     * Reattaches and loads the media again from the current snapshot.
     */
    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        attach(session, loadMedia = true)
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) = Unit

    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        sessionFailed("恢复投屏连接失败")
    }

    /**
     * The state stays connected with loading set. Recovery arrives through onSessionResumed or
     * onSessionResumeFailed.
     */
    override fun onSessionSuspended(session: CastSession, reason: Int) {
        mutableUiState.value = mutableUiState.value.copy(
            loading = true,
            error = "投屏连接暂时中断，正在恢复"
        )
    }

    /**
     * Both protocols share one state, so any DLNA session is dropped. The old client is detached
     * first so callbacks are not registered twice. If the session has no remoteMediaClient, the
     * state still reads connected, and loadGoogleMedia reports that the device is not connected.
     */
    private fun attach(session: CastSession, loadMedia: Boolean) {
        dlnaPollingJob?.cancel()
        dlnaDevice = null
        detachRemoteClient()
        val client = session.remoteMediaClient
        client?.registerCallback(remoteCallback)
        client?.addProgressListener(progressListener, CAST_PROGRESS_INTERVAL_MS)
        remoteClient = client

        mutableUiState.value = mutableUiState.value.copy(
            protocol = EmbyCastProtocol.GOOGLE_CAST,
            connected = true,
            deviceName = session.castDevice
                ?.friendlyName
                .orEmpty()
                .ifBlank { "投屏设备" },
            loading = loadMedia,
            error = ""
        )

        if (loadMedia) loadGoogleMedia() else publishRemoteState()
    }

    /**
     * Same preconditions as connectDlna, plus a client. Autoplay mirrors the local play state. A
     * failed load ends the whole Cast session through endWithError.
     */
    private fun loadGoogleMedia() {
        val currentSnapshot = snapshot
        if (currentSnapshot == null) {
            setLoadError("播放器尚未准备完成")
            return
        }
        val media = preparation.media
        if (media == null) {
            setLoadError(preparation.error)
            return
        }
        val client = remoteClient
        if (client == null) {
            setLoadError("投屏设备尚未连接")
            return
        }

        val mediaInfo = buildMediaInfo(media)
        mutableUiState.value = mutableUiState.value.copy(
            loading = true,
            error = "",
            transport = media.transport
        )
        client.load(
            MediaLoadRequestData.Builder()
                .setMediaInfo(mediaInfo)
                .setAutoplay(currentSnapshot.isPlaying)
                .setCurrentTime(currentSnapshot.positionMs.coerceAtLeast(0L))
                .build()
        ).setResultCallback { result ->
            if (result.status.isSuccess) {
                handoffActive = true
                onHandoffToCast()
                publishRemoteState()
            } else {
                endWithError("投屏设备加载失败，已保留本机播放；请检查电视与 Emby 线路是否互通")
            }
        }
    }

    /**
     * A blank poster URL adds no image. The stream is sent as buffered, with the spec's content
     * type.
     */
    private fun buildMediaInfo(spec: EmbyCastMediaSpec): MediaInfo {
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE).apply {
            putString(MediaMetadata.KEY_TITLE, spec.title)
            putString(MediaMetadata.KEY_SUBTITLE, spec.subtitle)
            spec.posterUrl.takeIf { it.isNotBlank() }?.let { posterUrl ->
                addImage(WebImage(Uri.parse(posterUrl)))
            }
        }
        return MediaInfo.Builder(spec.contentUrl)
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(spec.contentType)
            .setMetadata(metadata)
            .build()
    }

    /**
     * The first poll comes one interval after the load. The loop stops on cancellation or when
     * dlnaDevice no longer has this device's id.
     */
    private fun startDlnaPolling(device: DlnaDevice) {
        dlnaPollingJob?.cancel()
        dlnaPollingJob = scope.launch {
            var failureCount = 0
            while (isActive && dlnaDevice?.id == device.id) {
                delay(DLNA_PROGRESS_INTERVAL_MS)
                runCatching { withContext(Dispatchers.IO) { dlnaClient.status(device) } }
                    .onSuccess { status ->
                        failureCount = 0
                        // A duration of 0 or less keeps the earlier value. If a status reports 0
                        // while the UI holds 7200000, 7200000 stays.
                        mutableUiState.value = mutableUiState.value.copy(
                            connected = true,
                            loading = false,
                            isPlaying = status.isPlaying,
                            positionMs = status.positionMs,
                            durationMs = status.durationMs.takeIf { it > 0L }
                                ?: mutableUiState.value.durationMs,
                            error = ""
                        )
                        // Progress goes to the host only after a successful handoff.
                        if (handoffActive) {
                            onRemoteProgress(
                                status.positionMs,
                                status.durationMs.takeIf { it > 0L } ?: mutableUiState.value.durationMs,
                                status.isPlaying
                            )
                        }
                    }
                    .onFailure {
                        // Give up after three consecutive failed status polls.
                        failureCount++
                        if (failureCount >= MAX_DLNA_STATUS_FAILURES) {
                            Log.w(TAG, "DLNA status polling stopped", it)
                            finishDlnaSession(
                                errorMessage = "DLNA 设备连接已中断"
                            )
                            return@launch
                        }
                    }
            }
        }
    }

    /**
     * Starts the new media at the remote position shown in the UI, not at the snapshot's. A device
     * at 600000 ms resumes there even if the snapshot says 595000.
     */
    private fun reloadDlnaMedia() {
        val device = dlnaDevice ?: return
        val currentSnapshot = snapshot
        if (currentSnapshot == null) {
            setLoadError("播放器尚未准备完成")
            return
        }
        val media = preparation.media
        if (media == null) {
            setLoadError(preparation.error)
            return
        }
        mutableUiState.value = mutableUiState.value.copy(
            loading = true,
            error = "",
            transport = media.transport
        )
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    dlnaClient.load(
                        device = device,
                        media = media,
                        snapshot = currentSnapshot.copy(positionMs = mutableUiState.value.positionMs)
                    )
                }
            }.onSuccess {
                mutableUiState.value = mutableUiState.value.copy(loading = false)
            }.onFailure {
                // Ends with the default restoreLocal, so the local player takes over again at the
                // last polled position.
                finishDlnaSession("DLNA 设备无法加载新的播放内容")
            }
        }
    }

    /**
     * Captures position and play state before the reset zeroes them, then resets the per-session
     * flags for the next session.
     */
    private fun finishSession() {
        val endPosition = mutableUiState.value.positionMs
        val endIsPlaying = mutableUiState.value.isPlaying
        val message = pendingEndError
        detachRemoteClient()
        mutableUiState.value = mutableUiState.value.copy(
            protocol = null,
            connected = false,
            loading = false,
            deviceName = "",
            isPlaying = false,
            positionMs = 0L,
            durationMs = 0L,
            transport = null,
            error = message
        )
        if (handoffActive && restoreLocalWhenEnding) {
            onRestoreLocal(endPosition, endIsPlaying)
        }
        handoffActive = false
        restoreLocalWhenEnding = true
        pendingEndError = ""
    }

    private fun sessionFailed(message: String) {
        pendingEndError = message
        finishSession()
    }

    /**
     * When a Cast session exists, ending it leads to onSessionEnded and then finishSession, which
     * shows pendingEndError. Without a session, it finishes directly.
     */
    private fun endWithError(message: String) {
        pendingEndError = message
        restoreLocalWhenEnding = true
        val manager = sessionManager
        if (manager?.currentCastSession != null) {
            manager.endCurrentSession(true)
        } else {
            finishSession()
        }
    }

    /**
     * Leaves the connected and protocol fields untouched, so a failed command keeps the session
     * open.
     */
    private fun setLoadError(message: String) {
        mutableUiState.value = mutableUiState.value.copy(loading = false, error = message)
    }

    /**
     * DLNA counterpart of finishSession. It takes restoreLocal as an argument and does not use
     * restoreLocalWhenEnding or pendingEndError.
     */
    private fun finishDlnaSession(
        errorMessage: String = "",
        restoreLocal: Boolean = true
    ) {
        val endPosition = mutableUiState.value.positionMs
        val endIsPlaying = mutableUiState.value.isPlaying
        dlnaPollingJob?.cancel()
        dlnaPollingJob = null
        dlnaDevice = null
        mutableUiState.value = mutableUiState.value.copy(
            protocol = null,
            connected = false,
            loading = false,
            deviceName = "",
            isPlaying = false,
            positionMs = 0L,
            durationMs = 0L,
            transport = null,
            error = errorMessage
        )
        if (handoffActive && restoreLocal) {
            onRestoreLocal(endPosition, endIsPlaying)
        }
        handoffActive = false
    }

    /**
     * googleCastChecked is also set on failure, which tells the UI the check has finished.
     */
    private fun publishGoogleCastUnavailable(message: String) {
        mutableUiState.value = mutableUiState.value.copy(
            googleCastChecked = true,
            sdkAvailable = false,
            googleCastMessage = message
        )
    }

    private fun detachRemoteClient() {
        remoteClient?.unregisterCallback(remoteCallback)
        remoteClient?.removeProgressListener(progressListener)
        remoteClient = null
    }

    /**
     * Does nothing without a client. Buffering counts as playing, and negative client values clamp
     * to 0.
     */
    private fun publishRemoteState(
        positionOverride: Long? = null,
        durationOverride: Long? = null
    ) {
        val client = remoteClient ?: return
        val position = positionOverride ?: client.approximateStreamPosition.coerceAtLeast(0L)
        val duration = (durationOverride ?: client.streamDuration).coerceAtLeast(0L)
        val playing = client.isPlaying || client.isBuffering
        mutableUiState.value = mutableUiState.value.copy(
            connected = true,
            loading = false,
            isPlaying = playing,
            positionMs = position,
            durationMs = duration,
            error = ""
        )
        if (handoffActive) onRemoteProgress(position, duration, playing)
    }
}
