/*
 * Wraps the portal's HTTP JSON API for the app: each public method builds a path and JSON body,
 * sends it through the private request function, and turns the reply into a model object using the
 * parse helpers. All calls share one cookie jar and the csrfToken field. Session, verify, Telegram
 * and TV login replies fill the token, non-GET requests send it, and reset clears both the token
 * and the cookies. request picks one of three OkHttp clients, accepts a reply only when it is 2xx
 * with ok=true, and refreshes a stale CSRF token once before retrying. Every other failure becomes
 * a PortalApiException.
 */
package de.brasatra.hdsky.data

import android.content.Context
import de.brasatra.hdsky.model.AuthStartResult
import de.brasatra.hdsky.model.ChatSendResult
import de.brasatra.hdsky.model.ChatSnapshot
import de.brasatra.hdsky.model.EmbySilverDropClaimRequest
import de.brasatra.hdsky.model.EmbySilverDropClaimResult
import de.brasatra.hdsky.model.GameChatRoom
import de.brasatra.hdsky.model.GameKind
import de.brasatra.hdsky.model.GameLeaderboardSnapshot
import de.brasatra.hdsky.model.GameSnapshot
import de.brasatra.hdsky.model.HorseSnapshot
import de.brasatra.hdsky.model.LuckySnapshot
import de.brasatra.hdsky.model.MutationResult
import de.brasatra.hdsky.model.PortalProfile
import de.brasatra.hdsky.model.TelegramChallenge
import de.brasatra.hdsky.model.TelegramStatus
import de.brasatra.hdsky.model.TransferPreview
import de.brasatra.hdsky.model.parseChat
import de.brasatra.hdsky.model.parseChatSendResult
import de.brasatra.hdsky.model.parseGame
import de.brasatra.hdsky.model.parseHorse
import de.brasatra.hdsky.model.parseLeaderboards
import de.brasatra.hdsky.model.parseLucky
import de.brasatra.hdsky.model.parseProfile
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * baseUrl only sets the target of each request; the Origin header always comes from ORIGIN, which
 * follows DEFAULT_BASE_URL even when another baseUrl is passed.
 */
class PortalApi(
    appContext: Context,
    internal val baseUrl: String = DEFAULT_BASE_URL,
) {
    /**
     * Uses the application context so the jar does not hold an Activity; the clients derived
     * through newBuilder below reuse this jar, so cookies are shared by all calls.
     */
    private val cookieJar = PortalCookieJar(appContext.applicationContext)
    /**
     * Default client for most calls; the 35 s call timeout caps the whole exchange, including the
     * 20 s long poll that chat can request.
     */
    internal val client = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Used only when the request body's phase is summary-detail or starts with directory-, which
     * allows up to 90 s of read time.
     */
    private val directoryClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .callTimeout(95, TimeUnit.SECONDS)
        .build()
    /**
     * Chosen by path prefix /api/portal/dice/, with the same 90/95 s limits as directoryClient.
     */
    private val diceClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(95, TimeUnit.SECONDS)
        .build()
    /**
     * Volatile because coroutines on IO and Default threads read and write it; request reads it
     * once per call so the header and the later refresh check use the same value.
     */
    @Volatile
    var csrfToken: String = ""
        private set
    /**
     * Serialises refreshCsrfToken so concurrent 403s trigger at most one session fetch at a time.
     */
    private val csrfRefreshMutex = Mutex()

    /**
     * Keeps the current token when the reply has no csrfToken, unlike authVerify, which clears it
     * in that case.
     */
    suspend fun session(): PortalProfile {
        val json = get("/api/portal/session")
        csrfToken = json.optString("csrfToken", csrfToken)
        return parseProfile(json)
    }

    /**
     * expiresIn falls back to 300 when the server omits it.
     */
    suspend fun authStart(uid: String): AuthStartResult {
        val json = post("/api/portal/auth/start", JSONObject().put("hdskyUid", uid))
        return AuthStartResult(
            displayName = json.optString("displayName", ""),
            expiresIn = json.optInt("expiresIn", 300),
        )
    }

    suspend fun authVerify(uid: String, code: String): PortalProfile {
        val json = post(
            "/api/portal/auth/verify",
            JSONObject().put("hdskyUid", uid).put("code", code),
        )
        // A verify reply without csrfToken leaves the token empty, so later non-GET calls send no
        // CSRF header until session() supplies one.
        csrfToken = json.optString("csrfToken", "")
        return parseProfile(json)
    }

    /**
     * Unauthenticated, so no CSRF header is sent and no CSRF recovery is tried for these steps.
     */
    internal suspend fun tvLogin(action: String, body: JSONObject): JSONObject =
        post("/api/portal/auth/tv/$action", body, unauthenticated = true)

    /**
     * parseProfile runs first; if csrfToken is missing, getString throws JSONException and the
     * stored token stays unchanged.
     */
    internal fun acceptTvLogin(response: JSONObject): PortalProfile {
        val profile = parseProfile(response)
        csrfToken = response.getString("csrfToken")
        return profile
    }

    suspend fun telegramStart(): TelegramChallenge {
        val json = post("/api/portal/auth/tg/start", JSONObject())
        return TelegramChallenge(
            challenge = json.optString("challenge"),
            deepLink = json.optString("deepLink"),
            expiresIn = json.optInt("expiresIn", 300),
        )
    }

    suspend fun telegramStatus(challenge: String): TelegramStatus {
        // The challenge is URL-encoded because it becomes a query value.
        val path = "/api/portal/auth/tg/status?challenge=${URLEncoder.encode(challenge, "UTF-8")}"
        val json = get(path)
        // A missing status counts as pending, and a profile and new token are taken only for
        // confirmed.
        val status = json.optString("status", "pending")
        if (status == "confirmed") {
            csrfToken = json.optString("csrfToken", "")
        }
        return TelegramStatus(
            status = status,
            profile = if (status == "confirmed") parseProfile(json) else null,
            error = json.optString("error", ""),
        )
    }

    suspend fun wallet(): PortalProfile = parseProfile(get("/api/portal/wallet"))

    suspend fun claimEmbySilverDrop(request: EmbySilverDropClaimRequest): EmbySilverDropClaimResult {
        val response = post(
            "/api/portal/emby/silver-drop/claim",
            JSONObject()
                .put("dropId", request.dropId)
                .put("watchSessionId", request.watchSessionId)
                .put("dropIndex", request.dropIndex)
                .put("itemId", request.itemId),
        )
        // A reply without a result object, or a result lacking claimed or amount, is rejected
        // rather than treated as a zero claim.
        val result = response.optJSONObject("result")
            ?: throw IllegalStateException("")
        if (!result.has("claimed") || !result.has("amount")) {
            throw IllegalStateException("")
        }
        return EmbySilverDropClaimResult(
            amount = result.optLong("amount", 0).coerceAtLeast(0),
            claimed = result.optBoolean("claimed", false),
        )
    }

    suspend fun leaderboards(): GameLeaderboardSnapshot =
        parseLeaderboards(get("/api/portal/leaderboards"))

    suspend fun chat(
        afterId: Long = 0,
        limit: Int = 80,
        room: GameChatRoom? = null,
        waitForUpdates: Boolean = false,
    ): ChatSnapshot {
        // Out-of-range input is clamped rather than rejected: afterId -5 becomes 0 and limit 200
        // becomes 80.
        val safeAfterId = afterId.coerceAtLeast(0)
        val safeLimit = limit.coerceIn(1, 80)
        // For ZHAJINHUA round 12 this yields "&roomType=game&gameKind=zhajinhua&roundId=12"; it
        // stays empty for the global room.
        val roomQuery = room?.let {
            "&roomType=game&gameKind=${it.gameKind.name.lowercase(Locale.ROOT)}&roundId=${it.roundId.coerceAtLeast(0)}"
        }.orEmpty()
        // waitMs=20000 asks the server to hold the request until updates arrive; 0 answers at
        // once.
        val waitMs = if (waitForUpdates) 20_000 else 0
        val response = get(
            "/api/portal/chat/messages?afterId=$safeAfterId&limit=$safeLimit" +
                "$roomQuery&waitMs=$waitMs",
        )
        return parseChat(response)
    }

    suspend fun setGameChatSubscription(room: GameChatRoom, enabled: Boolean): Boolean {
        val response = post(
            "/api/portal/chat/subscription",
            JSONObject()
                .put("enabled", enabled)
                .put("roomType", "game")
                .put("gameKind", room.gameKind.name.lowercase(Locale.ROOT))
                .put("roundId", room.roundId.coerceAtLeast(0)),
        )
        // Falls back to the requested state when the reply has no subscribed field.
        return response.optBoolean("subscribed", enabled)
    }

    suspend fun sendChat(
        text: String,
        replyToMessageId: Long = 0,
        room: GameChatRoom? = null,
    ): ChatSendResult {
        // A fresh requestKey per call, so each send counts as a distinct request.
        val body = JSONObject()
            .put("text", text)
            .put("requestKey", requestKey())
        // Only positive ids are sent; 0 means no reply target.
        if (replyToMessageId > 0) body.put("replyToMessageId", replyToMessageId)
        room?.let {
            body.put("roomType", "game")
                .put("gameKind", it.gameKind.name.lowercase(Locale.ROOT))
                .put("roundId", it.roundId.coerceAtLeast(0))
        }
        val response = post(
            "/api/portal/chat/messages",
            body,
        )
        return parseChatSendResult(response)
    }

    suspend fun dailyCheckin(): MutationResult {
        val json = post("/api/portal/daily-checkin", JSONObject().put("requestKey", requestKey()))
        // The message comes from result.message and is empty when either is missing.
        return MutationResult(parseProfile(json), json.optJSONObject("result")?.optString("message", "") ?: "")
    }

    suspend fun exchange(direction: String, amount: Long): MutationResult {
        val json = post(
            "/api/portal/exchanges",
            JSONObject()
                .put("direction", direction)
                .put("amount", amount)
                .put("requestKey", requestKey()),
        )
        return MutationResult(parseProfile(json), json.optJSONObject("result")?.optString("text", "") ?: "")
    }

    suspend fun transferPreview(uid: String, amount: Long): TransferPreview {
        val json = post(
            "/api/portal/transfers/preview",
            JSONObject().put("hdskyUid", uid).put("amount", amount),
        )
        // Missing objects become empty ones so every field below takes its fallback.
        val preview = json.optJSONObject("preview") ?: JSONObject()
        val recipient = preview.optJSONObject("recipient") ?: JSONObject()
        return TransferPreview(
            recipientName = recipient.optString("displayName", ""),
            recipientUid = recipient.optLong("hdskyUid", uid.toLongOrNull() ?: 0),
            amount = preview.optLong("amount", amount),
            balanceAfter = preview.optLong("balanceAfter", 0),
            confirmationToken = preview.optString("confirmationToken", ""),
        )
    }

    /**
     * Only the preview's confirmationToken and a new requestKey go to the server; amount and name
     * are used just to build the message.
     */
    suspend fun transfer(preview: TransferPreview): MutationResult {
        val json = post(
            "/api/portal/transfers",
            JSONObject()
                .put("confirmationToken", preview.confirmationToken)
                .put("requestKey", requestKey()),
        )
        val result = json.optJSONObject("result")
        val amount = result?.optLong("amount", preview.amount) ?: preview.amount
        // Prefers the server's recipient name and amount, falling back to the preview's values.
        return MutationResult(parseProfile(json), "已向 " + (result?.optJSONObject("recipient")?.optString("displayName", preview.recipientName) ?: preview.recipientName) + " 转赠 " + formatNumber(amount) + " 银元")
    }

    suspend fun game(kind: GameKind, roundId: Long = 0): GameSnapshot {
        val path = when (kind) {
            GameKind.ZHAJINHUA -> "/api/portal/zhajinhua"
            GameKind.SHOWHAND -> "/api/portal/showhand"
            GameKind.TENHALF -> "/api/portal/tenhalf"
            GameKind.LUCKY -> "/api/portal/lucky"
            // HORSE has no table endpoint; error() throws IllegalStateException.
            GameKind.HORSE -> error("养马不是牌桌游戏")
        }
        // Only ZHAJINHUA and SHOWHAND accept a roundId, and only when it is positive; otherwise
        // the current round is fetched.
        val targetPath = if (
            (kind == GameKind.ZHAJINHUA || kind == GameKind.SHOWHAND) && roundId > 0
        ) {
            "$path?roundId=$roundId"
        } else {
            path
        }
        val response = get(targetPath)
        // Parsing runs on Dispatchers.Default, off the IO thread used for the call.
        return withContext(Dispatchers.Default) {
            parseGame(response, kind)
        }
    }

    suspend fun lucky(): LuckySnapshot = withContext(Dispatchers.Default) {
        parseLucky(get("/api/portal/lucky"))
    }

    suspend fun gameAction(
        kind: GameKind,
        action: String,
        amount: Long = 0,
        roundId: Long = 0,
    ): GameSnapshot {
        // Routes by game kind; LUCKY and HORSE throw because they have their own methods.
        val json = when (kind) {
            GameKind.ZHAJINHUA -> zhaAction(action, amount, roundId)
            GameKind.SHOWHAND -> showhandAction(action, amount, roundId)
            GameKind.TENHALF -> tenhalfAction(action, amount)
            GameKind.LUCKY -> error("幸运轮盘请使用 spinLucky")
            GameKind.HORSE -> error("养马操作请使用 horseAction")
        }
        return withContext(Dispatchers.Default) {
            buildGameActionSnapshot(json, kind)
        }
    }

    suspend fun setGameAutoSignup(
        kind: GameKind,
        enabled: Boolean,
        minAmount: Long,
        maxAmount: Long,
        rounds: Int,
    ): GameSnapshot {
        // The else branch covers LUCKY and HORSE, which throw.
        val path = when (kind) {
            GameKind.ZHAJINHUA -> "/api/portal/zhajinhua/auto-signup"
            GameKind.SHOWHAND -> "/api/portal/showhand/auto-signup"
            GameKind.TENHALF -> "/api/portal/tenhalf/auto-signup"
            else -> error("该游戏不支持自动报名")
        }
        val response = post(
            path,
            JSONObject()
                .put("enabled", enabled)
                .put("minAmount", minAmount)
                .put("maxAmount", maxAmount)
                .put("rounds", rounds),
        )
        return withContext(Dispatchers.Default) {
            buildAutoSignupSnapshot(response, kind)
        }
    }

    /**
     * Unlike game(), this parses on the caller's dispatcher.
     */
    suspend fun sendZhajinhuaEmote(key: String, roundId: Long): GameSnapshot =
        parseGame(
            post(
                "/api/portal/zhajinhua/emote",
                JSONObject().put("key", key).put("roundId", roundId),
            ),
            GameKind.ZHAJINHUA,
        )

    suspend fun spinLucky(count: Int): Pair<LuckySnapshot, String> {
        // The same key goes into the request and into parseLucky so the snapshot can be matched to
        // this spin.
        val requestKey = requestKey()
        val response = post(
            "/api/portal/lucky/spin",
            JSONObject().put("count", count).put("requestKey", requestKey),
        )
        val result = response.optJSONObject("result")
        // silverGain is 0 when result is missing.
        val silverGain = result?.optLong("silverGain", 0) ?: 0
        return parseLucky(response, requestKey) to
            "幸运转盘 " + count + " 抽 · 获得 " + formatNumber(silverGain) + " 银元"
    }

    suspend fun horse(): HorseSnapshot = parseHorse(get("/api/portal/horse"))

    suspend fun horseAction(action: String, value: String = ""): HorseSnapshot {
        val body = JSONObject().put("action", action).put("requestKey", requestKey())
        // The value goes under feedType for feed and under name for any other action; blank values
        // are not sent.
        if (value.isNotBlank()) body.put(if (action == "feed") "feedType" else "name", value)
        return parseHorse(post("/api/portal/horse/action", body))
    }

    suspend fun horseRaceAction(action: String, amount: Long = 0): HorseSnapshot {
        val body = JSONObject().put("action", action).put("requestKey", requestKey())
        // amount is sent only for start.
        if (action == "start") body.put("amount", amount)
        return parseHorse(post("/api/portal/horse/race/action", body))
    }

    suspend fun uploadAvatar(bytes: ByteArray, contentType: String) {
        // Runs on Dispatchers.IO because the upload call blocks.
        withContext(Dispatchers.IO) {
            uploadAvatarBody(contentType, bytes)
        }
    }

    /**
     * Bypasses request(): it sends no CSRF header, has no ok check, and returns raw bytes with
     * their Content-Type, or image/jpeg when that header is absent.
     */
    suspend fun downloadAvatar(): Pair<ByteArray, String>? = withContext(Dispatchers.IO) {
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/portal/avatar")
            .header("Accept", "image/*")
            .header("User-Agent", "")
            .header("X-HDSky-Client", "app")
            .header("X-HDSky-Platform", "android")
            .header("Origin", ORIGIN)
            .get()
        client.newCall(builder.build()).execute().use { response ->
            if (response.code == 404) return@withContext null
            if (!response.isSuccessful) {
                // 401 clears the local session before throwing.
                if (response.code == 401) reset()
                throw PortalApiException("头像同步失败 (${response.code})", response.code)
            }
            val body = response.body ?: throw PortalApiException("头像同步失败：响应为空", response.code)
            val bytes = body.bytes()
            val contentType = response.header("Content-Type") ?: "image/jpeg"
            bytes to contentType
        }
    }

    suspend fun logout() {
        // reset runs only after the logout call succeeds; if post throws, the local session is
        // kept unless request itself reset it.
        post("/api/portal/auth/logout", JSONObject())
        reset()
    }

    /**
     * Clears the token and cookies, so the next calls are anonymous until a login or session()
     * restores them.
     */
    fun reset() {
        csrfToken = ""
        cookieJar.clear()
    }

    /**
     * start sends the ante, join sends the round, and any other action goes to the generic action
     * endpoint with its round.
     */
    private suspend fun zhaAction(action: String, amount: Long, roundId: Long): JSONObject = post(
        when (action) {
            "start" -> "/api/portal/zhajinhua/start"
            "join" -> "/api/portal/zhajinhua/join"
            else -> "/api/portal/zhajinhua/action"
        },
        when (action) {
            "start" -> JSONObject().put("ante", amount)
            "join" -> JSONObject().put("roundId", roundId)
            else -> JSONObject().put("action", action).put("roundId", roundId)
        },
    )

    /**
     * join is sent to the action endpoint and carries an amount; start uses its own endpoint.
     */
    private suspend fun tenhalfAction(action: String, amount: Long): JSONObject {
        val path = if (action == "start") "/api/portal/tenhalf/start" else "/api/portal/tenhalf/action"
        val body = JSONObject().put("requestKey", requestKey())
        if (action == "start") {
            body.put("amount", amount)
        } else {
            body.put("action", action)
            if (action == "join") body.put("amount", amount)
        }
        return post(path, body)
    }

    internal suspend fun get(path: String): JSONObject = request(path, "GET", null, false)

    internal suspend fun getDiceBetStatus(requestKey: String): JSONObject =
        get("/api/portal/dice/bets/status?requestKey=${URLEncoder.encode(requestKey, "UTF-8")}")

    internal suspend fun post(
        path: String,
        body: JSONObject,
        unauthenticated: Boolean = false,
        allowCsrfRecovery: Boolean = true,
    ): JSONObject = request(path, "POST", body, unauthenticated, allowCsrfRecovery)

    /**
     * Sends an empty JSON object as the body.
     */
    internal suspend fun delete(path: String): JSONObject =
        request(path, "DELETE", JSONObject(), false)

    /** Any method; the path may come without its leading slash; csrf sends the token (and allows its refresh). */
    internal suspend fun requestObject(
        method: String,
        path: String,
        body: JSONObject? = null,
        csrf: Boolean = false,
    ): JSONObject = request("/" + path.trimStart('/'), method, body, unauthenticated = !csrf)

    // Action and auto-signup replies carry the game (and the result message) as the snapshot does.
    private fun buildGameActionSnapshot(json: JSONObject, kind: GameKind): GameSnapshot = parseGame(json, kind)

    /**
     * Auto-signup replies are parsed the same way as action replies.
     */
    private fun buildAutoSignupSnapshot(json: JSONObject, kind: GameKind): GameSnapshot = parseGame(json, kind)

    /**
     * Central call path: runs on Dispatchers.IO, reads the body before deciding, then returns the
     * JSON, retries once after a CSRF refresh, or throws.
     */
    private suspend fun request(
        path: String,
        method: String,
        body: JSONObject?,
        unauthenticated: Boolean,
        allowCsrfRecovery: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Captured so refreshCsrfToken can tell whether another coroutine has already replaced the
        // failed token.
        val csrfUsed = csrfToken
        // A null body is passed through, which GET requires.
        val requestBody = body?.toString()?.toRequestBody(JSON_MEDIA_TYPE)
        val builder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Accept", "application/json")
            .header("User-Agent", "")
            .header("X-HDSky-Client", "app")
            .header("X-HDSky-Platform", "android")
            .header("Origin", ORIGIN)
            .method(method, requestBody)
        // GET requests, unauthenticated calls and an empty token send no CSRF header.
        if (!unauthenticated && method != "GET" && csrfUsed.isNotBlank()) {
            builder.header("X-CSRF-Token", csrfUsed)
        }
        val request = builder.build()
        // Filled inside the response callback and read after it closes.
        var statusCode = 0
        var successful = false
        var json = JSONObject()
        // Directory phases use the client with the longer timeouts.
        val isDirectoryPhase = body?.optString("phase")
            .let { it == "summary-detail" || it != null && it.startsWith("directory-") }
        // A body without phase gives "" and a null body gives null; neither matches, so the
        // default or dice client is chosen.
        val call = (
            if (isDirectoryPhase) {
                directoryClient
            } else if (path.startsWith("/api/portal/dice/")) {
                diceClient
            } else {
                client
            }
        ).newCall(request)
        call.useCancellableResponse { response ->
            statusCode = response.code
            successful = response.isSuccessful
            val raw = response.body?.string().orEmpty()
            // Blank or non-JSON bodies become an empty object, which then fails the ok check and
            // goes to the error path.
            json = try {
                JSONObject(raw.ifBlank { "{}" })
            } catch (error: JSONException) {
                JSONObject()
            }
        }

        // A stale CSRF token is refreshed once and the request repeated without further recovery.
        if (allowCsrfRecovery &&
            !unauthenticated &&
            method != "GET" &&
            statusCode == HttpURLConnection.HTTP_FORBIDDEN &&
            json.optString("error") == CSRF_FAILURE_MESSAGE &&
            refreshCsrfToken(csrfUsed)
        ) {
            // The retry turns recovery off, so each call makes at most one extra attempt.
            return@withContext request(
                path = path,
                method = method,
                body = body,
                unauthenticated = unauthenticated,
                allowCsrfRecovery = false,
            )
        }

        // A 2xx status alone is not enough; the body must also contain ok=true.
        if (successful && json.optBoolean("ok", false)) {
            return@withContext json
        }

        // Failures of the catalog-sync call never reset the session.
        if (path != "/api/portal/emby/catalog-sync") {
            val message = json.optString("error")
            val code = json.optString("code")
            if (shouldResetPortalSession(statusCode, message, code)) {
                reset()
            }
        }

        // A 404 on chat paths gets a fixed message instead of the server's text.
        val errorText = if (statusCode == HttpURLConnection.HTTP_NOT_FOUND &&
            path.startsWith("/api/portal/chat/")
        ) {
            SERVER_CHAT_UNAVAILABLE_MESSAGE
        } else {
            json.optString("error", "" + statusCode + ")")
        }
        // The server's code field, or an empty one, is kept so callers can branch on it.
        throw PortalApiException(errorText, statusCode, json.optString("code", ""))
    }

    private suspend fun refreshCsrfToken(failedToken: String): Boolean =
        csrfRefreshMutex.withLock {
            // If the token has already changed since the failing request, the new one is used
            // without fetching again.
            if (csrfToken.isNotBlank() && csrfToken != failedToken) return@withLock true
            // A GET never triggers recovery, so this call cannot re-enter the mutex, which is not
            // reentrant; if it throws, the exception leaves the original request.
            val json = request(
                path = "/api/portal/session",
                method = "GET",
                body = null,
                unauthenticated = false,
                allowCsrfRecovery = false,
            )
            val refreshed = json.optString("csrfToken", "").trim()
            // A blank token reports failure, so the original 403 falls through to the error path.
            if (refreshed.isBlank()) {
                false
            } else {
                csrfToken = refreshed
                true
            }
        }

    /**
     * Yields "android_" followed by the 32 hex digits of a random UUID.
     */
    private fun requestKey(): String = "android_${UUID.randomUUID().toString().replace("-", "")}"

    /**
     * Groups digits using the default locale; in an English locale 1234567 becomes "1,234,567".
     */
    private fun formatNumber(value: Long): String = "%,d".format(value)

    companion object {
        // A getter, so each access asks EndpointSettings again instead of caching the address.
        val DEFAULT_BASE_URL: String get() = EndpointSettings.address("portal", "https://portal.example")
        private const val SERVER_CHAT_UNAVAILABLE_MESSAGE = "聊天室服务接口尚未发布，请更新服务端后重试"
        internal val ORIGIN: String get() = DEFAULT_BASE_URL.trimEnd('/')
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        private const val CSRF_FAILURE_MESSAGE = "页面安全校验已失效，请刷新后重试"
    }
}
