/*
 * Maps a Google Play services status code to Chinese text explaining why Google Cast is
 * unavailable. Most cases point to DLNA, the outdated-version case suggests updating, and unknown
 * codes get a generic DLNA hint.
 */
package de.brasatra.hdsky.cast

import com.google.android.gms.common.ConnectionResult

fun googleCastAvailabilityMessage(status: Int): String = when (status) {
    ConnectionResult.SERVICE_MISSING -> "当前手机未安装 Google Play 服务，可使用 DLNA 投屏"
    ConnectionResult.SERVICE_UPDATING -> "Google Play 服务正在更新，当前可使用 DLNA 投屏"
    ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "Google Play 服务版本过低，可更新后使用 Google Cast"
    ConnectionResult.SERVICE_DISABLED -> "Google Play 服务已停用，可使用 DLNA 投屏"
    ConnectionResult.SERVICE_INVALID -> "当前系统的 Google Play 服务无效，可使用 DLNA 投屏"
    else -> "当前设备无法使用 Google Cast，可使用 DLNA 投屏"
}
