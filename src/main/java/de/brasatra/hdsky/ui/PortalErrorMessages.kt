/*
 * Turns a request failure into a user-facing Chinese message. Portal errors keep their own text,
 * unresolved hosts, timeouts and refused connections get fixed hints, and anything else uses its
 * message or a generic fallback.
 */
package de.brasatra.hdsky.ui

import de.brasatra.hdsky.data.PortalApiException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

fun portalErrorMessage(error: Throwable): String =
    when (error) {
        is PortalApiException -> error.message
        is UnknownHostException -> "无法解析服务器地址，请检查设备网络或 DNS 后重试"
        is SocketTimeoutException -> "服务器连接超时，请稍后重试"
        is ConnectException -> "无法连接服务器，请检查设备网络后重试"
        else -> error.message ?: "网络请求失败，请稍后重试"
    }
