/*
 * Immutable snapshot of the cast screen: Google Cast availability, DLNA discovery, the chosen
 * protocol and session, playback progress and media support. The defaults describe the state
 * before any check finishes.
 */
package de.brasatra.hdsky.cast

/**
 * As a data class it is changed with copy, and both millisecond fields start at zero.
 */
data class EmbyCastUiState(
    val googleCastChecked: Boolean = false,
    val sdkAvailable: Boolean = false,
    val googleCastMessage: String = "正在检测 Google Cast 服务",
    val dlnaDevices: List<DlnaDevice> = emptyList(),
    val dlnaDiscovering: Boolean = false,
    val dlnaMessage: String = "",
    val protocol: EmbyCastProtocol? = null,
    val connected: Boolean = false,
    val loading: Boolean = false,
    val deviceName: String = "",
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val transport: EmbyCastTransport? = null,
    val mediaSupported: Boolean = false,
    val mediaSupportMessage: String = "",
    val error: String = ""
)
