/*
 * Stand-in for the app's update server (the real one can't be had). It serves the release manifest
 * latest.json and the APK files it lists, over plain HTTP on this machine; the setting
 * "hdsky.endpoint.update-manifest" points UpdateTrust.MANIFEST_URL at manifestUrl.
 *
 * The manifest is built from what the stand-in holds: release.json beside it (version, notes) and the
 * files <abi>.apk in apk/ (size and SHA-256 counted from the files). It holds no signing key, so the
 * envelope's signature is empty and the app refuses the manifest, as it must: the app trusts only
 * manifests signed with the key whose public half it embeds.
 */
package stubs.update

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class UpdateServerStub(private val dataDir: File = File("stubs/update"), port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$baseUrl${PATH}latest.json"

    init {
        server.createContext(PATH) { exchange -> exchange.use { serve(it) } }
    }

    fun start(): UpdateServerStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        val name = exchange.requestURI.path.removePrefix(PATH)
        if (exchange.requestMethod != "GET") return reply(exchange, 405, "text/plain", "method not allowed".toByteArray())
        if (name == "latest.json") return reply(exchange, 200, "application/json", envelope().toString().toByteArray())
        val apk = apks().firstOrNull { it.name == name }
            ?: return reply(exchange, 404, "text/plain", "not found".toByteArray())
        reply(exchange, 200, "application/vnd.android.package-archive", apk.readBytes())
    }

    private fun envelope(): JSONObject {
        val release = JSONObject(File(dataDir, "release.json").readText())
        val artifacts = JSONArray()
        for (apk in apks()) {
            artifacts.put(
                JSONObject()
                    .put("abi", apk.nameWithoutExtension)
                    .put("url", "$baseUrl$PATH${apk.name}")
                    .put("size", apk.length())
                    .put("sha256", sha256(apk)),
            )
        }
        val payload = release.put("publishedAt", Instant.now().toString()).put("artifacts", artifacts)
        return JSONObject()
            .put("payload", Base64.getEncoder().encodeToString(payload.toString().toByteArray()))
            .put("signature", "")
    }

    private fun apks(): List<File> =
        File(dataDir, "apk").listFiles().orEmpty().filter { it.isFile && it.extension == "apk" }.sortedBy { it.name }

    private fun sha256(file: File): String =
        MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02X".format(it) }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.write(body)
    }

    companion object {
        const val PATH = "/releases/android/tv/stable/"
    }
}
