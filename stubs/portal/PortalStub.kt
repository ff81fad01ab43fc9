/*
 * Stand-in for the app's own backend, "portal" (PortalApi, the /api/portal/... paths). That server, its
 * sign-in service and its game server can't be had here, so this is a plain stand-in: a small HTTP server
 * on a free loopback port, started in-process by the tests and by the start (start/), that keeps its
 * state in memory (users from users.json beside it, sessions, sign-in codes, wallets ...) and answers
 * from that state and from what the app sent.
 *
 * Its transport follows PortalApi: JSON replies with "ok" (true on success) or "error" and "code"; the
 * session is the persistent cookie hdsky_portal_session (Max-Age, as PortalCookieJar stores only
 * persistent cookies); the CSRF token is the reply key "csrfToken" and the request header X-CSRF-Token;
 * requests to /api/portal/ carry X-HDSky-Client: app and, when not GET, the Origin that is this server.
 *
 * Routes: each area registers its own in its own file (PortalAuthRoutes.kt, PortalAccountRoutes.kt ...)
 * with route(method, path) { ... }, listed once in AREAS below. A path whose last segment is an asterisk takes any rest.
 */
package stubs.portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

/** A failed request: the reply {ok:false, error, code} with this status. */
class PortalError(val status: Int, message: String, val code: String = "") : RuntimeException(message)

/** A reply that is not JSON (an avatar, a page of the stand-in's own confirmation links). */
class PortalRaw(val status: Int, val bytes: ByteArray, val contentType: String)

class PortalUser(
    val uid: Long,
    var displayName: String,
    val telegramId: Long,
    var balance: Long,
    var magic: Long?,
) {
    val ledger = mutableListOf<JSONObject>()
    val exchanges = mutableListOf<JSONObject>()
    val checkinDates = mutableListOf<String>()
    var avatar: PortalRaw? = null
    var siteCookie: String? = null
    var siteCookieUpdatedAt = 0L
    var freeSpins = 10
    var chatDrops = 3
    var gameDrops = 3
    val telegramLinked get() = telegramId > 0
}

class PortalSession(val id: String, val user: PortalUser, var expiresAt: Long) {
    var csrf = ""
    var csrfExpiresAt = 0L
}

class PortalRequest(val stub: PortalStub, val exchange: HttpExchange, val bytes: ByteArray) {
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = (exchange.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    val body: JSONObject by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes, Charsets.UTF_8)) }
    var session: PortalSession? = null
    /** The signed-in user; only routes with auth = true may read it. */
    val user: PortalUser get() = session!!.user
    /** Set-Cookie headers to send with the reply. */
    val cookies = mutableListOf<String>()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
}

class PortalStub(usersFile: File = File("stubs/portal/users.json")) : AutoCloseable {
    class Route(val auth: Boolean, val handler: PortalRequest.() -> Any)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = HashMap<String, Route>()
    private val random = SecureRandom()
    /** One lock for all state; changed wakes long polls (chat) after every change. */
    val lock = ReentrantLock()
    val changed = lock.newCondition()
    val users = LinkedHashMap<Long, PortalUser>()
    val sessions = HashMap<String, PortalSession>()
    /** Each user's vault of external media servers (PortalMediaRoutes.kt, keepExternalServer). */
    val externalVaults = HashMap<Long, JSONObject>()
    var sessionTtlMs = TimeUnit.DAYS.toMillis(7)
    var csrfTtlMs = TimeUnit.HOURS.toMillis(2)
    /** The server's clock runs this far ahead of the machine's, so a host can let sessions expire. */
    var clockOffsetMs = 0L
    var log: (String) -> Unit = { println("[portal] $it") }
    /** A test's choice of requests whose reply is lost: the request is handled, the connection closed unanswered. */
    var loseReply: (PortalRequest) -> Boolean = { false }
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        val list = JSONArray(usersFile.readText())
        for (index in 0 until list.length()) {
            val item = list.getJSONObject(index)
            val user = PortalUser(item.getLong("uid"), item.getString("displayName"), item.optLong("telegramId"),
                item.optLong("balance"), if (item.has("magic")) item.getLong("magic") else null)
            users[user.uid] = user
        }
        AREAS.forEach { it(this) }
        server.createContext("/") { exchange -> dispatch(exchange) }
        server.executor = Executors.newCachedThreadPool { Thread(it, "portal-stand-in").apply { isDaemon = true } }
    }

    fun start(): PortalStub = apply { server.start(); log("listening on $url") }

    override fun close() = server.stop(0)

    fun route(method: String, path: String, auth: Boolean = true, handler: PortalRequest.() -> Any) {
        routes["$method $path"] = Route(auth, handler)
    }

    fun now(): Long = System.currentTimeMillis() + clockOffsetMs

    fun today(): String = dateOf(now())

    fun dateOf(ms: Long): String = Instant.ofEpochMilli(ms).atZone(SHANGHAI).toLocalDate().toString()

    fun token(bytes: Int = 16): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun randomText(length: Int, alphabet: String = "0123456789"): String =
        (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")

    fun userOf(uid: Any?): PortalUser? = uid?.toString()?.trim()?.toLongOrNull()?.let(users::get)

    /** A new session for the user: the cookie goes with the reply, the token in it, with the profile. */
    fun PortalRequest.signIn(user: PortalUser, reply: JSONObject = JSONObject()): JSONObject {
        val created = PortalSession(token(24), user, now() + sessionTtlMs)
        sessions[created.id] = created
        session = created
        cookies += "$COOKIE=${created.id}; Max-Age=${sessionTtlMs / 1000}; Path=/; HttpOnly; SameSite=Lax"
        log("session for UID ${user.uid} (${user.displayName}) until ${Instant.ofEpochMilli(created.expiresAt)}")
        return withProfile(reply).put("csrfToken", csrf(created))
    }

    /** The session's CSRF token, a new one once the old one has run out. */
    fun csrf(session: PortalSession): String {
        if (session.csrf.isEmpty() || session.csrfExpiresAt < now()) {
            session.csrf = token()
            session.csrfExpiresAt = now() + csrfTtlMs
        }
        return session.csrf
    }

    fun PortalRequest.withProfile(reply: JSONObject = JSONObject()): JSONObject = reply.put("profile", profile(user))

    fun PortalUser.addLedger(label: String, amount: Long, source: String): JSONObject {
        balance += amount
        return JSONObject().put("id", ledgerIds++).put("label", label).put("amount", amount).put("source", source)
            .put("createdAtMs", now()).put("balanceAfter", balance).also { ledger += it }
    }

    private var ledgerIds = 1L

    fun profile(user: PortalUser): JSONObject {
        val today = today()
        val todays = user.ledger.filter { dateOf(it.getLong("createdAtMs")) == today }
        val income = todays.sumOf { it.getLong("amount").coerceAtLeast(0) }
        val expense = -todays.sumOf { it.getLong("amount").coerceAtMost(0) }
        val checkedIn = today in user.checkinDates
        val (base, bonus) = checkinAmounts(user)
        return JSONObject()
            .put("account", JSONObject().put("displayName", user.displayName).put("hdskyUid", user.uid)
                .put("telegramLinked", user.telegramLinked).put("identityType", "hdsky"))
            .put("wallet", JSONObject().put("balance", user.balance).put("magic", user.magic ?: JSONObject.NULL)
                .put("recent", JSONArray(user.ledger.takeLast(5).reversed()))
                .put("exchanges", JSONArray(user.exchanges.takeLast(5).reversed())))
            .put("dailyCheckin", JSONObject().put("date", today).put("checkedIn", checkedIn)
                .put("amount", if (checkedIn) todays.filter { it.getString("source") == "checkin" }.sumOf { it.getLong("amount") } else 0)
                .put("source", "telegram").put("baseAmount", base).put("bonusAmount", bonus).put("estimatedAmount", base + bonus))
            .put("todayInfo", JSONObject().put("income", income).put("expense", expense).put("net", income - expense)
                .put("remainingDrops", "聊天 ${user.chatDrops} · 游戏 ${user.gameDrops}")
                .put("freeSpins", user.freeSpins).put("freeSpinLimit", 10)
                .put("randomDropTotal", expense).put("randomDropThreshold", 2_000).put("medalDurations", "无"))
    }

    /** Base 100 silver; 20 more for each day of the run before today, at most 100. */
    fun checkinAmounts(user: PortalUser): Pair<Long, Long> {
        var run = 0
        while (run < 5 && dateOf(now() - TimeUnit.DAYS.toMillis(run + 1L)) in user.checkinDates) run++
        return 100L to 20L * run
    }

    private fun dispatch(exchange: HttpExchange) {
        val request = PortalRequest(this, exchange, exchange.requestBody.readBytes())
        val raw = try {
            lock.withLock {
                val key = "${request.method} ${request.path}"
                val route = routes[key]
                    ?: routes.entries.firstOrNull { it.key.endsWith("/*") && key.startsWith(it.key.dropLast(1)) }?.value
                    ?: throw PortalError(404, "接口不存在：$key", "not_found")
                admit(request, route)
                val result = route.handler(request)
                if (request.method != "GET") changed.signalAll()
                when (result) {
                    is PortalRaw -> result
                    is JSONObject -> json(200, if (result.has("ok")) result else result.put("ok", true))
                    else -> PortalRaw(200, result.toString().toByteArray(), "text/plain; charset=utf-8")
                }
            }
        } catch (error: PortalError) {
            json(error.status, JSONObject().put("ok", false).put("error", error.message).put("code", error.code))
        } catch (error: Exception) {
            log("${request.method} ${request.path} failed: $error")
            json(500, JSONObject().put("ok", false).put("error", "服务端错误：$error"))
        }
        if (loseReply(request)) return exchange.close()
        request.cookies.forEach { exchange.responseHeaders.add("Set-Cookie", it) }
        exchange.responseHeaders.add("Content-Type", raw.contentType)
        exchange.sendResponseHeaders(raw.status, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
        exchange.responseBody.use { it.write(raw.bytes) }
    }

    private fun json(status: Int, body: JSONObject) =
        PortalRaw(status, body.toString().toByteArray(), "application/json; charset=utf-8")

    /** Client header, Origin, session and CSRF token, as the portal checks them. */
    private fun admit(request: PortalRequest, route: Route) {
        if (!request.path.startsWith("/api/portal/") || request.path.startsWith("/api/portal/media-artwork/")) return
        if (request.header("X-HDSky-Client") != "app") throw PortalError(400, "不支持的客户端", "client_required")
        val origin = request.header("Origin")
        if (request.method != "GET" && origin != null && origin != url) throw PortalError(403, "请求来源无效", "origin_rejected")
        val id = request.header("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        request.session = id?.let(sessions::get)?.takeIf { it.expiresAt >= now() }
        if (!route.auth) return
        val session = request.session
        if (session == null) {
            if (id != null) sessions.remove(id)
            throw PortalError(401, if (id == null) "请先使用 HDSky UID 登录" else "登录已过期，请重新登录", "portal_auth_required")
        }
        if (request.method != "GET" && (session.csrfExpiresAt < now() || request.header("X-CSRF-Token") != session.csrf)) {
            throw PortalError(403, CSRF_FAILURE, "csrf_failed")
        }
    }

    companion object {
        const val COOKIE = "hdsky_portal_session"
        const val CSRF_FAILURE = "页面安全校验已失效，请刷新后重试"
        val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

        /** Each area's routes; an area adds its register function here. */
        val AREAS: List<PortalStub.() -> Unit> = listOf(
            PortalStub::authRoutes,
            PortalStub::accountRoutes,
            PortalStub::walletRoutes,
            PortalStub::chatRoutes,
            PortalStub::gameRoutes,
            PortalStub::miniGameRoutes,
            PortalStub::siteRoutes,
            PortalStub::mediaRoutes,
            PortalStub::catalogRoutes,
        )
    }
}
