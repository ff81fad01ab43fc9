/*
 * Decides whether a portal error should reset the session. Only a 401 counts, and then only with
 * code portal_auth_required or a known login message, compared after trimming.
 */
package de.brasatra.hdsky.data

private val PORTAL_AUTH_ERRORS =
    setOf(
        "请先使用 HDSky UID 登录",
        "登录已过期，请重新登录",
        "登录状态已失效，请重新登录",
        "请先登录社区",
    )

fun shouldResetPortalSession(
    statusCode: Int,
    errorMessage: String,
    errorCode: String,
): Boolean =
    statusCode == 401 &&
        (errorCode == "portal_auth_required" || PORTAL_AUTH_ERRORS.contains(errorMessage.trim()))
