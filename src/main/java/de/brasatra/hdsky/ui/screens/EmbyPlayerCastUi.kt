/*
 * Renders the casting controls for the player: a cast button, a device picker dialog for DLNA and
 * Google Cast, a status overlay, and a seek bar that switches between local and remote playback.
 * Every composable reads the same controller.uiState and sends user actions back to controller
 * methods: discovery, connect, disconnect, seek and clearing errors. The usual path runs from the
 * button to the dialog to connectDlna. After that, the connected state closes the dialog and
 * drives the overlay and the progress row.
 */
package de.brasatra.hdsky.ui.screens

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cast
import androidx.compose.material.icons.filled.CastConnected
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.cast.framework.CastButtonFactory
import de.brasatra.hdsky.R
import de.brasatra.hdsky.cast.DlnaDevice
import de.brasatra.hdsky.cast.EmbyCastController
import de.brasatra.hdsky.ui.HDSkyCyan
import de.brasatra.hdsky.ui.HDSkyMuted
import de.brasatra.hdsky.ui.HDSkyText
import de.brasatra.hdsky.ui.tv.TvAlertDialog
import de.brasatra.hdsky.ui.tv.TvIconButton
import de.brasatra.hdsky.ui.tv.TvSlider
import de.brasatra.hdsky.ui.tv.TvTextButton
import de.brasatra.hdsky.ui.tv.tvClickable
import kotlinx.coroutines.delay

/**
 * A tap opens the dialog and starts DLNA discovery at once, so devices can appear while the picker
 * is open. When media is not supported, the tap only shows mediaSupportMessage as a long toast.
 * Whether the dialog is visible is remembered local state, not controller state.
 */
@Composable
fun EmbyCastRouteButton(controller: EmbyCastController) {
    val state by controller.uiState
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }

    // The effect is keyed on connected and protocol, so it reruns as a connection completes. It
    // closes the dialog once a connection with a known protocol exists, including connections that
    // did not go through onSelectDlna.
    LaunchedEffect(state.connected, state.protocol) {
        if (state.connected && state.protocol != null) showDialog = false
    }

    TvIconButton(onClick = {
        if (state.mediaSupported) {
            showDialog = true
            controller.discoverDlnaDevices()
        } else {
            Toast.makeText(
                context,
                state.mediaSupportMessage,
                Toast.LENGTH_LONG
            ).show()
        }
    }) {
        // The tint is muted when media is unsupported, but the button stays clickable so the toast
        // can explain why.
        Icon(
            imageVector = if (state.connected) Icons.Default.CastConnected else Icons.Default.Cast,
            contentDescription = if (state.connected) "管理投屏" else "选择投屏设备",
            tint = if (state.mediaSupported) HDSkyText else HDSkyMuted
        )
    }

    // onSelectDlna hides the dialog before calling connectDlna, so the picker does not stay open
    // while connecting.
    if (showDialog) {
        CastDeviceDialog(
            controller = controller,
            onDismiss = { showDialog = false },
            onSelectDlna = { device ->
                showDialog = false
                controller.connectDlna(device)
            }
        )
    }
}

@Composable
private fun CastDeviceDialog(
    controller: EmbyCastController,
    onDismiss: () -> Unit,
    onSelectDlna: (DlnaDevice) -> Unit
) {
    val state by controller.uiState

    TvAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TvTextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("选择投屏设备") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Shows the current device and a disconnect action instead of the picker while
                // connected, or while loading with a protocol already chosen. For example,
                // loading=true with protocol=null still falls through to the picker branch.
                if (state.connected || (state.loading && state.protocol != null)) {
                    CastDialogRow(
                        title = state.deviceName.ifBlank { "投屏设备" },
                        subtitle = "${state.protocol?.label ?: ""} · ${if (state.loading) "正在连接" else "已连接"}",
                        onClick = null
                    )
                    TvTextButton(onClick = controller::disconnect) { Text("断开投屏") }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Text("DLNA / UPnP", color = HDSkyText, modifier = Modifier.weight(1f))
                        // The refresh button is disabled during discovery, so a second run cannot
                        // start on top of one in progress. A spinner replaces the refresh icon
                        // meanwhile.
                        TvIconButton(
                            onClick = controller::discoverDlnaDevices,
                            enabled = !state.dlnaDiscovering
                        ) {
                            if (state.dlnaDiscovering) {
                                CircularProgressIndicator(
                                    color = HDSkyCyan,
                                    strokeWidth = 2.dp,
                                    modifier = Modifier.size(24.dp)
                                )
                            } else {
                                Icon(
                                    Icons.Default.Refresh,
                                    contentDescription = "刷新设备",
                                    tint = HDSkyText
                                )
                            }
                        }
                    }
                    // The subtitle joins only the non-blank manufacturer and model. For example,
                    // manufacturer "" and model "X" give "X". When both are blank, the generic
                    // DLNA label is shown.
                    state.dlnaDevices.forEach { device ->
                        CastDialogRow(
                            title = device.name,
                            subtitle = listOf(device.manufacturer, device.modelName)
                                .filter { it.isNotBlank() }
                                .joinToString(" · ")
                                .ifBlank { "DLNA 播放设备" }
                        ) { onSelectDlna(device) }
                    }
                    // With no devices listed, the hint follows a fixed order: the searching text
                    // during discovery, then the controller's dlnaMessage, then a prompt to press
                    // refresh.
                    if (state.dlnaDevices.isEmpty()) {
                        Text(
                            if (state.dlnaDiscovering) {
                                "正在搜索同一局域网内的电视和盒子…"
                            } else {
                                state.dlnaMessage.ifBlank { "点击刷新开始搜索 DLNA 设备" }
                            },
                            color = HDSkyMuted,
                            fontSize = 12.sp
                        )
                    }
                    Divider()
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.weight(1f)) {
                            Text("Google Cast", color = HDSkyText)
                            Text(
                                if (state.sdkAvailable) "使用 Google Cast 设备选择器" else state.googleCastMessage,
                                color = HDSkyMuted,
                                fontSize = 12.sp
                            )
                        }
                        // The route button appears only when sdkAvailable is true; otherwise
                        // googleCastMessage explains why Google Cast is unavailable.
                        if (state.sdkAvailable) {
                            SafeGoogleCastButton(controller)
                        }
                    }
                }
            }
        }
    )
}

/**
 * A null onClick leaves the row non-clickable; the dialog uses this for the already-connected
 * device row.
 */
@Composable
private fun CastDialogRow(title: String, subtitle: String, onClick: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .let { if (onClick != null) it.tvClickable(onClick = onClick) else it }
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Default.Cast, contentDescription = null, tint = HDSkyCyan, modifier = Modifier.padding(end = 12.dp))
        Column(Modifier.weight(1f)) { Text(title, color = HDSkyText); Text(subtitle, color = HDSkyMuted, fontSize = 12.sp) }
    }
}

/**
 * Builds a MediaRouteButton inside a themed context wrapper and registers it with the Cast
 * framework through CastButtonFactory. Any Throwable thrown during creation yields a blank View in
 * the same 48dp box, so the dialog still composes.
 */
@Composable
private fun SafeGoogleCastButton(controller: EmbyCastController) {
    Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
        AndroidView(
            factory = { context ->
                try {
                    val themed = ContextThemeWrapper(context, R.style.Theme_HDSky_Cast)
                    MediaRouteButton(themed).apply {
                        contentDescription = "选择 Google Cast 设备"
                        // Registration uses the application context, while the button itself is
                        // inflated with the themed wrapper.
                        CastButtonFactory.setUpMediaRouteButton(context.applicationContext, this)
                    }
                } catch (tr: Throwable) {
                    // Fall back to an empty view and report the failure once the view is attached
                    View(context).also { placeholder ->
                        placeholder.post { controller.reportGoogleCastButtonFailure(tr) }
                    }
                }
            },
            modifier = Modifier.size(48.dp)
        )
    }
}

/**
 * Nothing is drawn unless the controller is connected, loading, or holding a non-blank error.
 */
@Composable
fun EmbyCastPlaybackOverlay(
    controller: EmbyCastController,
    modifier: Modifier = Modifier
) {
    val state by controller.uiState
    if (!state.connected && !state.loading && state.error.isBlank()) return

    // Keyed on the error text, so each new non-blank error is shown for 4 seconds and then
    // cleared. A different error arriving restarts the timer. If the state is neither connected
    // nor loading, clearing the error hides the overlay through the early return.
    LaunchedEffect(state.error) {
        if (state.error.isNotBlank()) {
            delay(4_000)
            controller.clearError()
        }
    }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.Black.copy(alpha = 0.84f)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(
                imageVector = if (state.connected) Icons.Default.CastConnected else Icons.Default.Cast,
                contentDescription = "投屏状态",
                tint = HDSkyCyan,
                modifier = Modifier.size(34.dp)
            )
            // The title checks loading first. The not-connected text is reachable only when an
            // error keeps the overlay visible. Otherwise the device is connected.
            Text(
                if (state.loading) "正在发送到 ${state.deviceName}"
                else if (!state.connected) "投屏未继续"
                else "正在投放至 ${state.deviceName}",
                color = HDSkyText
            )
            // A non-blank error replaces the subtitle and is drawn in amber. Without an error,
            // listOfNotNull drops a null protocol label, and the transport is compared by its name
            // string. Only "HLS_COMPATIBILITY" gets the compatibility label; any other or null
            // transport shows the direct-stream label.
            Text(
                text = state.error.ifBlank {
                    listOfNotNull(
                        state.protocol?.label,
                        if (state.transport?.name == "HLS_COMPATIBILITY") "HLS 兼容模式" else "原画直投"
                    ).joinToString(" · ")
                },
                color = if (state.error.isBlank()) HDSkyMuted else Color(0xFFFFC857),
                fontSize = 12.sp
            )
        }
    }
}

/**
 * When connected, position and duration come from the remote state. A drag is buffered locally and
 * sent as a single seekTo when the drag finishes. When not connected, every value change goes
 * straight to onLocalSeek.
 */
@Composable
fun CastAwarePlaybackProgress(
    controller: EmbyCastController,
    localPositionMs: Long,
    localDurationMs: Long,
    onLocalSeek: (Float) -> Unit,
    onLocalSeekFinished: () -> Unit
) {
    val state by controller.uiState
    val remote = state.connected
    val durationMs = if (remote) state.durationMs else localDurationMs
    val corePositionMs = if (remote) state.positionMs else localPositionMs
    // The drag fraction is reset whenever remote or deviceName changes, so a half-finished drag
    // does not carry over to another target.
    var remoteDragFraction by remember(remote, state.deviceName) {
        mutableStateOf<Float?>(null)
    }
    // The ratio is clamped to 0..1, and a zero duration gives 0 instead of dividing by zero. For
    // example, 30000 ms of 120000 ms gives 0.25.
    val coreProgress = if (durationMs > 0L) {
        (corePositionMs.toFloat() / durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }
    val shownProgress = remoteDragFraction ?: coreProgress
    // While dragging, the time label follows the thumb: a 120000 ms duration at 0.5 shows 60000
    // ms.
    val shownPositionMs = if (remoteDragFraction != null) (durationMs * shownProgress).toLong() else corePositionMs

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            formatPlayerTime(shownPositionMs),
            color = HDSkyText,
            fontSize = 11.sp
        )
        // The slider is enabled only when the duration is positive, so an unknown length cannot be
        // seeked.
        TvSlider(
            value = shownProgress,
            onValueChange = { fraction ->
                if (remote) remoteDragFraction = fraction
                else onLocalSeek(fraction)
            },
            enabled = durationMs > 0L,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp),
            onValueChangeFinished = {
                if (remote) {
                    // The seek target in milliseconds is duration times fraction. The fraction is
                    // then cleared, so the slider goes back to following the reported remote
                    // position.
                    remoteDragFraction?.let { controller.seekTo((durationMs * it).toLong()) }
                    remoteDragFraction = null
                } else {
                    onLocalSeekFinished()
                }
            }
        )
        Text(
            formatPlayerTime(durationMs),
            color = HDSkyMuted,
            fontSize = 11.sp
        )
    }
}
