/*
 * Portal stand-in (see PortalStub.kt): the session, the profile with wallet, daily check-in, the avatar
 * and the client diagnostics upload.
 */
package stubs.portal

import org.json.JSONArray
import org.json.JSONObject

private val AVATAR_TYPES = setOf("image/jpeg", "image/png", "image/avif", "image/gif")
private const val AVATAR_MAX_BYTES = 2 * 1024 * 1024

fun PortalStub.accountRoutes() {
    val diagnostics = LinkedHashMap<String, JSONObject>()

    route("GET", "/api/portal/session") { withProfile().put("csrfToken", csrf(session!!)) }

    route("GET", "/api/portal/wallet") { withProfile() }

    route("POST", "/api/portal/daily-checkin") {
        val today = today()
        if (!user.telegramLinked) throw PortalError(403, "请先关联 Telegram 后签到", "telegram_required")
        if (today in user.checkinDates) throw PortalError(409, "今天已经签到过了", "already_checked_in")
        val (base, bonus) = checkinAmounts(user)
        user.checkinDates += today
        user.addLedger("每日签到", base + bonus, "checkin")
        val message = if (bonus > 0) "签到成功，获得 ${base + bonus} 银元（连签加成 $bonus）" else "签到成功，获得 $base 银元"
        withProfile().put("result", JSONObject().put("message", message).put("amount", base + bonus))
    }

    route("POST", "/api/portal/avatar") {
        val type = header("Content-Type").orEmpty().substringBefore(';').trim().lowercase()
        if (type !in AVATAR_TYPES) throw PortalError(415, "头像只支持 JPEG、PNG、AVIF 或 GIF", "avatar_type")
        if (bytes.isEmpty()) throw PortalError(400, "头像为空", "avatar_empty")
        if (bytes.size > AVATAR_MAX_BYTES) throw PortalError(413, "头像不能超过 2 MB", "avatar_too_large")
        user.avatar = PortalRaw(200, bytes, type)
        JSONObject().put("avatarUrl", "/api/portal/avatar")
    }

    route("GET", "/api/portal/avatar") { user.avatar ?: throw PortalError(404, "尚未上传头像", "avatar_not_found") }

    route("POST", "/api/portal/client/diagnostics") {
        val accepted = JSONArray()
        val reports = body.optJSONArray("reports") ?: JSONArray()
        for (index in 0 until reports.length()) {
            val report = reports.optJSONObject(index) ?: continue
            val id = report.optString("id").takeIf { it.isNotBlank() } ?: continue
            diagnostics.getOrPut("${user.uid}/$id") {
                log("诊断报告 ← UID ${user.uid}：${report.optString("kind")} ${report.optString("title")}${report.optString("types")} ${report.optString("code")}")
                report.put("receivedAtMs", now())
            }
            accepted.put(id)
        }
        JSONObject().put("acceptedIds", accepted)
    }
}
