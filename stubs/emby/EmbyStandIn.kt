/*
 * Stand-in for the media server (an Emby server) that the app's media client talks to (EmbyApi,
 * EmbyPlaybackApi, EmbyMusicApi, EmbyOnlineSubtitles, EmbyRouteTester, the cloud session check): a small
 * working replacement, an in-process HTTP server (JDK com.sun.net.httpserver) under `/emby`. It serves the
 * library of library.json beside it (StandInLibrary.kt) and streams the real short media files of media/
 * with byte ranges; sign-in by name and password gives a token that each other call must carry. Favourites,
 * played state, resume positions (kept from the playback reports) and playlists live in memory while it runs.
 * Start: `EmbyStandIn().start()`, then sign in at `baseUrl(host)`; `startTls(host)` serves HTTPS instead (a server
 * of the portal's vault must be HTTPS), with a fresh self-signed key whose certificate `trustStore` holds.
 */
package stubs.emby

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

const val TLS_PASSWORD = "stand-in"

class EmbyStandIn(root: File = File("stubs/emby")) {
    private val library = StandInLibrary(root)
    private val tokens = ConcurrentHashMap<String, StandInUser>()
    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: 0

    /** The access tokens signed in for a user, as a server beside this one (the disc index) checks them. */
    fun tokensOf(userId: String): List<String> = tokens.filterValues { it.id == userId }.keys.toList()

    /** With [startTls]: a trust store (PKCS12, password [TLS_PASSWORD]) that holds this server's certificate, for the client. */
    var trustStore: File? = null
        private set
    private var tls: SSLContext? = null

    /** The address to sign in at; [host] must reach this machine (an allowed domain in the hosts file, or 127.0.0.1 for music). */
    fun baseUrl(host: String = "127.0.0.1") = "${if (tls != null) "https" else "http"}://$host:$port"

    /** Starts over HTTPS, as a server that the portal's vault names must be: a fresh self-signed key for [host] (made with the JDK's keytool). */
    fun startTls(host: String): EmbyStandIn {
        val dir = kotlin.io.path.createTempDirectory("emby-tls").toFile()
        val keys = File(dir, "keys.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "emby", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=$host", "-ext", "SAN=dns:$host", "-storetype", "PKCS12", "-keystore", keys.path,
            "-storepass", TLS_PASSWORD, "-keypass", TLS_PASSWORD).redirectErrorStream(true).start()
        check(made.waitFor() == 0) { made.inputStream.bufferedReader().readText() }
        val store = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, TLS_PASSWORD.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance("SunX509").apply { init(store, TLS_PASSWORD.toCharArray()) }.keyManagers
        // The first provider's TLS: under Robolectric, Conscrypt (with the JDK's own there, the handshake never completes).
        tls = SSLContext.getInstance("TLS").apply { init(managers, null, null) }
        trustStore = File(dir, "trust.p12").also { file ->
            val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("emby", store.getCertificate("emby")) }
            file.outputStream().use { trust.store(it, TLS_PASSWORD.toCharArray()) }
        }
        return start()
    }

    /** With [startTls]: sockets that trust this server, for HttpsURLConnection (the player's stream reads), whose default the trust-store properties don't reach under Robolectric. */
    fun trustingSocketFactory(): SSLSocketFactory = SSLContext.getInstance("TLS").apply {
        val trusted = KeyStore.getInstance("PKCS12").apply { trustStore!!.inputStream().use { load(it, TLS_PASSWORD.toCharArray()) } }
        init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }.trustManagers, null)
    }.socketFactory

    fun start(port: Int = 0): EmbyStandIn {
        val address = InetSocketAddress("127.0.0.1", port)
        val http = tls?.let { context -> HttpsServer.create(address, 0).apply { httpsConfigurator = HttpsConfigurator(context) } } ?: HttpServer.create(address, 0)
        http.executor = Executors.newCachedThreadPool { task -> Thread(task, "emby-stand-in").apply { isDaemon = true } }
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (error: ApiError) {
                send(exchange, error.code, JSONObject().put("Message", error.message))
            } catch (error: Exception) {
                send(exchange, 500, JSONObject().put("Message", error.toString()))
            } finally {
                exchange.close()
            }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private class ApiError(val code: Int, message: String) : Exception(message)

    private class Call(val exchange: HttpExchange, val method: String, val path: List<String>, val query: Map<String, String>) {
        val body: JSONObject by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) } }
        fun param(name: String) = query.entries.firstOrNull { it.key.equals(name, true) }?.value.orEmpty()
        fun at(vararg pattern: String): Boolean =
            path.size == pattern.size && pattern.indices.all { pattern[it] == "*" || pattern[it].equals(path[it], true) }
    }

    private fun handle(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        val path = if (segments.firstOrNull().equals("emby", true)) segments.drop(1) else segments
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val call = Call(exchange, exchange.requestMethod.uppercase(), path, query)
        val method = call.method
        // Calls that need no token.
        when {
            method == "POST" && call.at("Users", "AuthenticateByName") -> return authenticate(call)
            method == "GET" && call.at("System", "Info", "Public") -> return send(exchange, 200, serverInfo())
            method == "GET" && path.size in 4..5 && call.at(*Array(path.size) { if (it == 0) "Items" else if (it == 2) "Images" else "*" }) -> return image(call)
        }
        val user = authorize(call)
        fun ownUser() { if (!path[1].equals(user.id, true)) throw ApiError(403, "User is not allowed to access this user's data.") }
        fun item(id: String) = library.items[id]?.takeIf { library.visible(it, user) } ?: throw ApiError(404, "Item not found: $id")
        // Streams are sent outside the lock, so a slow reader holds up no other call.
        if ((call.at("Videos", "*", "*") || call.at("Audio", "*", "*")) && path[2].substringBefore('.').equals("stream", true) && method in setOf("GET", "HEAD")) {
            return stream(call, synchronized(library) { item(path[1]) })
        }
        synchronized(library) {
            when {
                method == "GET" && call.at("Users", "*") -> { ownUser(); send(exchange, 200, userDto(user)) }
                method == "GET" && call.at("Users", "*", "Views") -> {
                    ownUser()
                    val libraries = library.libraries().let { all -> call.param("Limit").toIntOrNull()?.let { all.take(it) } ?: all }
                    send(exchange, 200, JSONObject().put("Items", JSONArray(libraries.map { library.dto(it, user) })).put("TotalRecordCount", libraries.size))
                }
                method == "GET" && call.at("Library", "VirtualFolders") -> send(exchange, 200, JSONArray(library.libraries().map {
                    JSONObject().put("Name", it.name).put("ItemId", it.id).put("CollectionType", it.spec.optString("collectionType"))
                        .put("Locations", JSONArray(listOf(it.spec.optString("path"))))
                }))
                method == "GET" && call.at("Users", "*", "Items", "Resume") -> { ownUser(); send(exchange, 200, library.resume(user, call.query)) }
                method == "GET" && call.at("Users", "*", "Items") -> { ownUser(); send(exchange, 200, library.query(user, call.query)) }
                method == "GET" && call.at("Users", "*", "Items", "*") -> { ownUser(); send(exchange, 200, library.dto(item(path[3]), user)) }
                method == "POST" && call.at("Users", "*", "Items", "*", "HideFromResume") -> {
                    ownUser()
                    val target = item(path[3])
                    library.state(user, target).hiddenFromResume = call.param("Hide").ifBlank { "true" }.toBoolean()
                    send(exchange, 200, library.userData(user, target))
                }
                call.at("Users", "*", "FavoriteItems", "*") && method in setOf("POST", "DELETE") -> {
                    ownUser()
                    val target = item(path[3])
                    library.state(user, target).favorite = method == "POST"
                    send(exchange, 200, library.userData(user, target))
                }
                call.at("Users", "*", "PlayedItems", "*") && method in setOf("POST", "DELETE") -> {
                    ownUser()
                    val target = item(path[3])
                    library.markPlayed(user, target, method == "POST")
                    send(exchange, 200, library.userData(user, target))
                }
                call.at("Items", "*", "PlaybackInfo") && method in setOf("GET", "POST") -> send(exchange, 200, playbackInfo(call, user, item(path[1])))
                method == "GET" && call.at("Audio", "*", "Lyrics") -> {
                    val lyrics = item(path[1]).spec.optJSONArray("lyrics").objects().ifEmpty { throw ApiError(404, "No lyrics for this item") }
                    send(exchange, 200, JSONObject().put("Lyrics", JSONArray(lyrics.map { JSONObject().put("Text", it.getString("text")).put("Start", it.getLong("ms")) })))
                }
                method == "POST" && call.at("Sessions", "Playing") -> report(call, user, "start")
                method == "POST" && call.at("Sessions", "Playing", "Progress") -> report(call, user, "progress")
                method == "POST" && call.at("Sessions", "Playing", "Stopped") -> report(call, user, "stopped")
                method == "GET" && call.at("Items", "*", "RemoteSearch", "Subtitles", "*") -> {
                    val language = languageCode(path[4])
                    // Results come only from the subtitles listed for the item in library.json,
                    // and no online subtitle provider is queried as Emby would; IsHashMatch is
                    // always false.
                    val found = item(path[1]).spec.optJSONArray("subtitles").objects().filter { languageCode(it.getString("language")) == language }
                    send(exchange, 200, JSONArray(found.map {
                        JSONObject().put("Id", it.getString("id")).put("Name", it.getString("name")).put("ProviderName", it.getString("provider"))
                            .put("Format", it.getString("file").substringAfterLast('.')).put("Language", it.getString("language")).put("IsHashMatch", false)
                    }))
                }
                method == "GET" && call.at("Providers", "Subtitles", "Subtitles", "*") -> {
                    val subtitle = library.items.values.flatMap { it.spec.optJSONArray("subtitles").objects() }.firstOrNull { it.getString("id") == path[3] }
                        ?: throw ApiError(404, "Subtitle not found")
                    sendBytes(exchange, 200, "text/plain; charset=utf-8", library.subtitleFile(subtitle.getString("file")).readBytes())
                }
                method == "POST" && call.at("Playlists") -> {
                    val name = call.body.optString("Name").ifBlank { call.param("Name") }.ifBlank { throw ApiError(400, "Name is required") }
                    val playlist = library.createPlaylist(user, name, call.param("Ids").split(',').filter { it.isNotBlank() })
                    send(exchange, 200, JSONObject().put("Id", playlist.id).put("Name", playlist.name))
                }
                call.at("Playlists", "*", "Items") && method in setOf("GET", "POST") -> {
                    val playlist = item(path[1]).takeIf { it.playlistEntries != null } ?: throw ApiError(404, "Not a playlist: ${path[1]}")
                    if (method == "POST") {
                        playlist.playlistEntries!!.addAll(call.param("Ids").split(',').filter { library.items.containsKey(it) })
                        sendBytes(exchange, 204, null, ByteArray(0))
                    } else {
                        val entries = library.children(playlist, user)
                        send(exchange, 200, JSONObject().put("Items", JSONArray(entries.mapIndexed { index, entry ->
                            library.dto(entry, user).put("PlaylistItemId", "${playlist.id}-$index")
                        })).put("TotalRecordCount", entries.size))
                    }
                }
                else -> throw ApiError(404, "Not found: $method /${path.joinToString("/")}")
            }
        }
    }

    private fun authenticate(call: Call) {
        val name = call.body.optString("Username")
        val password = call.body.optString("Pw")
        val user = library.users.firstOrNull { it.name.equals(name, true) && it.password == password }
            ?: throw ApiError(401, "Invalid username or password entered.")
        val token = UUID.randomUUID().toString().replace("-", "")
        // Tokens exist only in this map, so every sign-in is lost when the process ends, whereas
        // Emby keeps its access tokens in its database across restarts.
        tokens[token] = user
        val device = Regex("DeviceId=\"([^\"]*)\"").find(call.exchange.requestHeaders.getFirst("X-Emby-Authorization").orEmpty())?.groupValues?.get(1).orEmpty()
        send(call.exchange, 200, JSONObject()
            .put("User", userDto(user))
            .put("SessionInfo", JSONObject().put("UserId", user.id).put("UserName", user.name).put("DeviceId", device))
            .put("AccessToken", token)
            .put("ServerId", library.serverId))
    }

    /** The token comes as X-Emby-Token, as Token="…" in X-Emby-Authorization, or as api_key in the query. */
    private fun authorize(call: Call): StandInUser {
        val headers = call.exchange.requestHeaders
        val token = headers.getFirst("X-Emby-Token")
            ?: Regex("Token=\"([^\"]*)\"").find(headers.getFirst("X-Emby-Authorization").orEmpty())?.groupValues?.get(1)
            ?: call.param("api_key")
        return tokens[token.orEmpty()] ?: throw ApiError(401, "Access token is invalid or expired.")
    }

    private fun userDto(user: StandInUser) = JSONObject()
        .put("Id", user.id).put("Name", user.name).put("ServerId", library.serverId).put("HasPassword", true)
        .put("Policy", JSONObject().put("IsAdministrator", false).put("IsDisabled", false).put("EnableMediaPlayback", true).put("EnableAllFolders", true))

    private fun serverInfo() = JSONObject()
        .put("Id", library.serverId).put("ServerName", library.serverName).put("Version", library.version)
        .put("LocalAddress", baseUrl()).put("OperatingSystem", "Linux")

    /** The item's sources (or the one asked for), with the static stream as DirectStreamUrl when direct streaming is allowed. */
    private fun playbackInfo(call: Call, user: StandInUser, item: StandInItem): JSONObject {
        val playSessionId = UUID.randomUUID().toString().replace("-", "")
        // Only the EnableDirectPlay and EnableDirectStream flags set what a source supports here,
        // and any DeviceProfile in the request body is ignored; Emby weighs the client's device
        // profile against each source before it marks it as direct-playable.
        val directPlay = call.param("EnableDirectPlay").ifBlank { "true" }.toBoolean()
        val directStream = call.param("EnableDirectStream").ifBlank { "true" }.toBoolean()
        val wanted = call.param("MediaSourceId").ifBlank { call.body.optString("MediaSourceId") }
        val sources = item.sources.filter { wanted.isBlank() || it.getString("id") == wanted }.map { source ->
            library.mediaSource(item, source).apply {
                put("SupportsDirectPlay", directPlay)
                put("SupportsDirectStream", directStream)
                if (directStream) {
                    val kind = if (item.isAudio) "audio" else "videos"
                    put("DirectStreamUrl", "/$kind/${item.id}/stream.${getString("Container")}?MediaSourceId=${getString("Id")}&Static=true&PlaySessionId=$playSessionId")
                }
            }
        }
        return JSONObject().put("MediaSources", JSONArray(sources)).put("PlaySessionId", playSessionId)
            .apply { if (sources.isEmpty()) put("ErrorCode", "NoCompatibleStream") }
    }

    private fun report(call: Call, user: StandInUser, event: String) {
        val item = library.items[call.body.optString("ItemId")] ?: throw ApiError(400, "Unknown ItemId")
        library.report(user, item, event, call.body.optLong("PositionTicks"))
        sendBytes(call.exchange, 204, null, ByteArray(0))
    }

    /** The file of the chosen source (MediaSourceId, else the first), whole or the asked byte range. */
    private fun stream(call: Call, item: StandInItem) {
        // The file goes out byte for byte as stored, and Static and any codec or container
        // parameters are ignored; Emby can remux or transcode a stream that is not requested as
        // Static.
        val wanted = call.param("MediaSourceId")
        val source = item.sources.firstOrNull { wanted.isBlank() || it.getString("id") == wanted } ?: throw ApiError(404, "No such media source")
        val file = library.mediaFile(source)
        val size = file.length()
        val headers = call.exchange.responseHeaders
        headers.set("Content-Type", when (file.extension) { "mp4" -> "video/mp4"; "mkv" -> "video/x-matroska"; "mp3" -> "audio/mpeg"; else -> "application/octet-stream" })
        headers.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d*)-(\\d*)").matchEntire(call.exchange.requestHeaders.getFirst("Range").orEmpty().trim())
        var from = 0L
        var to = size - 1
        var code = 200
        if (range != null) {
            val (start, end) = range.destructured
            if (start.isEmpty()) {
                from = (size - (end.toLongOrNull() ?: 0L)).coerceAtLeast(0L)
            } else {
                from = start.toLong()
                if (end.isNotEmpty()) to = minOf(end.toLong(), size - 1)
            }
            if (from >= size || from > to) {
                headers.set("Content-Range", "bytes */$size")
                call.exchange.sendResponseHeaders(416, -1)
                return
            }
            headers.set("Content-Range", "bytes $from-$to/$size")
            code = 206
        }
        val length = to - from + 1
        if (call.method == "HEAD") {
            headers.set("Content-Length", length.toString())
            call.exchange.sendResponseHeaders(code, -1)
            return
        }
        call.exchange.sendResponseHeaders(code, length)
        RandomAccessFile(file, "r").use { input ->
            input.seek(from)
            val buffer = ByteArray(64 * 1024)
            var left = length
            val output = call.exchange.responseBody
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                output.write(buffer, 0, read)
                left -= read
            }
        }
    }

    /** `Items/{id}/Images/{type}[/{index}]`: a plain PNG in the item's own colours, sized to maxWidth/maxHeight. */
    private fun image(call: Call) {
        val item = library.items[call.path[1]] ?: throw ApiError(404, "Item not found")
        val type = call.path[3]
        val chapter = type.equals("Chapter", true) && item.spec.optJSONArray("chapters").objects().size > (call.path.getOrNull(4)?.toIntOrNull() ?: -1)
        if (!chapter && library.imageTypes(item).none { it.equals(type, true) }) throw ApiError(404, "Image not found")
        val wide = !type.equals("Primary", true) || item.type == "Episode"
        val square = item.isAudio || item.type.startsWith("Music") || item.type == "Person" || item.type == "Playlist"
        val ratio = if (wide) 16.0 / 9 else if (square) 1.0 else 2.0 / 3
        val maxWidth = call.param("maxWidth").toIntOrNull()
        val maxHeight = call.param("maxHeight").toIntOrNull()
        var width = maxWidth ?: maxHeight?.let { (it * ratio).toInt() } ?: 300
        var height = (width / ratio).toInt()
        if (maxHeight != null && height > maxHeight) { height = maxHeight; width = (height * ratio).toInt() }
        val hue = ("${item.id}|$type".hashCode() and 0xffff) / 65535f
        // The picture is drawn fresh on every request: a flat colour with a lighter band over its
        // lower third, and a hue derived from the item id and image type. Emby serves the stored
        // artwork for the item instead.
        val picture = BufferedImage(width.coerceIn(1, 2000), height.coerceIn(1, 2000), BufferedImage.TYPE_INT_RGB)
        val canvas = picture.createGraphics()
        canvas.color = Color.getHSBColor(hue, 0.55f, 0.45f)
        canvas.fillRect(0, 0, picture.width, picture.height)
        canvas.color = Color.getHSBColor(hue, 0.35f, 0.85f)
        canvas.fillRect(0, picture.height * 2 / 3, picture.width, picture.height / 3)
        canvas.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        call.exchange.responseHeaders.set("ETag", library.imageTag(item, type))
        sendBytes(call.exchange, 200, "image/png", bytes)
    }

    /** ISO 639 codes as the subtitle search compares them: zh, chi, zho → chi; en, eng → eng. */
    private fun languageCode(value: String) = when (value.lowercase()) {
        "zh", "chi", "zho", "zh-cn", "zh-hans" -> "chi"
        "en", "eng", "en-us" -> "eng"
        else -> value.lowercase()
    }

    private fun send(exchange: HttpExchange, code: Int, body: Any) =
        sendBytes(exchange, code, "application/json; charset=utf-8", body.toString().toByteArray(Charsets.UTF_8))

    private fun sendBytes(exchange: HttpExchange, code: Int, contentType: String?, bytes: ByteArray) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        if (code == 204) {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
