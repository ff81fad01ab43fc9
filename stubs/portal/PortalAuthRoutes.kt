/*
 * Portal stand-in (see PortalStub.kt): sign-in. The UID + code sign-in sends its code as a site message,
 * which this stand-in prints; TV QR sign-in and Telegram sign-in are confirmed on another device (the
 * signed-in phone app, the Telegram bot), which the stand-in's links /tv-login and /tg-login play: the
 * printed link, opened with the user's UID or Telegram id, confirms. /sign-out-all plays the portal web's
 * "sign out on all devices" from another device: the user's sessions end, as when they run out.
 */
package stubs.portal

import java.util.concurrent.TimeUnit
import org.json.JSONObject

private class SignInCode(val code: String, val expiresAt: Long, var attempts: Int = 0)

private class Challenge(val secret: String, val expiresAt: Long) {
    var user: PortalUser? = null
    var rejected = false
}

fun PortalStub.authRoutes() {
    val codes = HashMap<Long, SignInCode>()
    val tvLogins = HashMap<String, Challenge>()
    val tvCodes = HashMap<String, String>()
    val telegramLogins = HashMap<String, Challenge>()
    val codeTtl = TimeUnit.MINUTES.toMillis(5)
    val qrTtl = TimeUnit.MINUTES.toMillis(2)

    route("POST", "/api/portal/auth/start", auth = false) {
        val text = body.optString("hdskyUid").trim()
        if (text.isEmpty() || text.any { !it.isDigit() }) throw PortalError(400, "请输入有效的 HDSky UID", "invalid_uid")
        val user = userOf(text) ?: throw PortalError(404, "未找到该 HDSky UID 对应的站点用户", "user_not_found")
        val code = randomText(6)
        codes[user.uid] = SignInCode(code, now() + codeTtl)
        log("站内信 → UID ${user.uid}（${user.displayName}）：您的社区登录验证码是 $code，${codeTtl / 60_000} 分钟内有效。")
        JSONObject().put("displayName", user.displayName).put("expiresIn", codeTtl / 1000)
    }

    route("POST", "/api/portal/auth/verify", auth = false) {
        val user = userOf(body.optString("hdskyUid")) ?: throw PortalError(404, "未找到该 HDSky UID 对应的站点用户", "user_not_found")
        val issued = codes[user.uid]
        if (issued == null || issued.expiresAt < now()) {
            codes.remove(user.uid)
            throw PortalError(400, "验证码已过期，请重新获取", "code_expired")
        }
        if (issued.code != body.optString("code").trim()) {
            if (++issued.attempts >= 5) codes.remove(user.uid)
            throw PortalError(400, "验证码错误", "code_invalid")
        }
        codes.remove(user.uid)
        signIn(user)
    }

    route("POST", "/api/portal/auth/logout") {
        sessions.remove(session!!.id)
        cookies += "${PortalStub.COOKIE}=; Max-Age=0; Path=/"
        JSONObject()
    }

    route("POST", "/api/portal/auth/tv/start", auth = false) {
        tvLogins.entries.removeAll { it.value.expiresAt < now() }
        val challenge = token()
        var code: String
        do code = randomText(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789") while (code in tvCodes)
        tvLogins[challenge] = Challenge(token(), now() + qrTtl)
        tvCodes[code] = challenge
        val link = "$url/tv-login?code=$code"
        log("TV 扫码登录 $code：手机确认 → $link&uid=<HDSky UID>")
        JSONObject().put("challenge", challenge).put("claimSecret", tvLogins.getValue(challenge).secret)
            .put("expiresIn", qrTtl / 1000).put("code", code).put("url", link)
    }

    fun PortalRequest.claimed(): Pair<String, Challenge> {
        val challenge = body.optString("challenge")
        val login = tvLogins[challenge]?.takeIf { it.secret == body.optString("claimSecret") }
            ?: throw PortalError(404, "扫码登录请求不存在", "tv_login_not_found")
        return challenge to login
    }

    route("POST", "/api/portal/auth/tv/claim", auth = false) {
        val (challenge, login) = claimed()
        if (login.expiresAt < now()) {
            tvLogins.remove(challenge)
            throw PortalError(410, "二维码已过期", "tv_login_expired")
        }
        val user = login.user ?: return@route JSONObject().put("status", "pending")
        tvLogins.remove(challenge)
        tvCodes.values.remove(challenge)
        signIn(user, JSONObject().put("status", "confirmed"))
    }

    route("POST", "/api/portal/auth/tv/release", auth = false) {
        val (challenge, _) = claimed()
        tvLogins.remove(challenge)
        tvCodes.values.remove(challenge)
        JSONObject()
    }

    // The signed-in phone app's confirmation of a TV code, played by the stand-in.
    route("GET", "/tv-login", auth = false) {
        val login = tvCodes[query["code"].orEmpty().uppercase()]?.let(tvLogins::get)?.takeIf { it.expiresAt >= now() }
            ?: throw PortalError(404, "二维码无效或已过期")
        val uid = query["uid"] ?: throw PortalError(400, "请用 &uid=<HDSky UID> 指明确认的用户")
        val user = userOf(uid) ?: throw PortalError(404, "用户不存在：UID $uid")
        login.user = user
        log("TV 扫码登录已由 UID ${user.uid} 确认")
        "已确认：TV 将以 ${user.displayName}（UID ${user.uid}）登录"
    }

    route("POST", "/api/portal/auth/tg/start", auth = false) {
        telegramLogins.entries.removeAll { it.value.expiresAt < now() - codeTtl }
        val challenge = token()
        telegramLogins[challenge] = Challenge("", now() + codeTtl)
        val link = "$url/tg-login?challenge=$challenge"
        log("Telegram 登录请求：在 Telegram 中确认 → $link&telegramId=<Telegram ID>")
        JSONObject().put("challenge", challenge).put("deepLink", link).put("expiresIn", codeTtl / 1000)
    }

    route("GET", "/api/portal/auth/tg/status", auth = false) {
        val challenge = query["challenge"].orEmpty()
        val login = telegramLogins[challenge] ?: throw PortalError(404, "Telegram 登录请求不存在", "tg_login_not_found")
        val user = login.user
        when {
            login.rejected -> JSONObject().put("status", "rejected").put("error", "该 Telegram 账号尚未关联 HDSky UID")
            user != null -> {
                telegramLogins.remove(challenge)
                signIn(user, JSONObject().put("status", "confirmed"))
            }
            login.expiresAt < now() -> JSONObject().put("status", "expired").put("error", "Telegram 登录请求已过期")
            else -> JSONObject().put("status", "pending")
        }
    }

    // The Telegram bot's confirmation, played by the stand-in: the Telegram account must be linked to a UID.
    route("GET", "/tg-login", auth = false) {
        val login = telegramLogins[query["challenge"].orEmpty()]?.takeIf { it.expiresAt >= now() }
            ?: throw PortalError(404, "登录请求无效或已过期")
        val telegramId = query["telegramId"]?.toLongOrNull() ?: throw PortalError(400, "请用 &telegramId=<Telegram ID> 指明 Telegram 账号")
        val user = users.values.firstOrNull { it.telegramLinked && it.telegramId == telegramId }
        if (user == null) login.rejected = true else login.user = user
        if (user == null) "已拒绝：该 Telegram 账号未关联 HDSky UID" else "已确认：以 ${user.displayName}（UID ${user.uid}）登录"
    }

    // The portal web's "sign out on all devices", on another device, played by the stand-in.
    route("GET", "/sign-out-all", auth = false) {
        val user = userOf(query["uid"]) ?: throw PortalError(400, "请用 ?uid=<HDSky UID> 指明用户")
        sessions.values.removeAll { it.user == user }
        log("UID ${user.uid} 的所有会话已结束")
        "已退出 ${user.displayName}（UID ${user.uid}）的所有设备"
    }
}
