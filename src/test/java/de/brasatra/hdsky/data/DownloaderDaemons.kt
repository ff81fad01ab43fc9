/*
 * Starts real torrent daemons for integration tests and builds torrents for them to seed. Each
 * factory writes a config into a fresh temp directory, picks a free Web UI or RPC port and a free
 * peer port, and launches the process with its output going to home/log. It then polls the HTTP
 * endpoint and returns only once it answers. close stops the process and deletes the whole
 * directory, so callers should hold a Daemon in use or try/finally. TestTorrent writes random
 * content into a directory and bencodes a matching single-file torrent, and awaitValue polls for
 * state that a daemon changes asynchronously.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.DownloaderKind
import de.brasatra.hdsky.model.DownloaderServer
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Test helper: runs Debian's real qbittorrent-nox (4.5) or transmission-daemon (3.00) on a free
 * loopback port with a fresh config dir and a user and password, and stops it on close. Data and
 * save paths live under [home].
 */
class Daemon(val kind: DownloaderKind, val url: String, val peerPort: Int, val home: File, private val process: Process) : Closeable {
    /**
     * Created eagerly on construction; both factories set the default save or download directory
     * to home/data, which is this same directory.
     */
    val data = File(home, "data").apply { mkdirs() }
    /**
     * Carries the same fixed credentials that the factories write into the daemon config, so a
     * client under test can sign in with this record.
     */
    val server = DownloaderServer(id = kind.name, kind = kind, name = kind.label, url = url, username = USER, password = PASSWORD)

    override fun close() {
        // Asks the process to exit first, then waits up to 10 s before a forced kill, and deletes
        // home only after that so the daemon is no longer writing into it.
        process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
        home.deleteRecursively()
    }

    companion object {
        const val USER = "hdsky"
        const val PASSWORD = "hdsky-test-pass"

        fun qbittorrent(): Daemon {
            val home = Files.createTempDirectory("qbt").toFile()
            val port = freePort()
            val peerPort = freePort()
            // A random 16-byte salt, so each run stores a different hash for the same password.
            val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            // PBKDF2-HMAC-SHA512 with 100,000 iterations and a 512-bit (64-byte) key; both salt
            // and key are base64-encoded into the "@ByteArray(salt:key)" value below.
            val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512")
                .generateSecret(PBEKeySpec(PASSWORD.toCharArray(), salt, 100_000, 512)).encoded
            val b64 = Base64.getEncoder()
            File(home, "qBittorrent/config").mkdirs()
            // Accepting the legal notice avoids a startup prompt, DHT/LSD/PeX are turned off,
            // queueing is off so added torrents start at once, and the Web UI binds only to
            // loopback on the chosen port; LocalHostAuth=true keeps the login required even from
            // localhost.
            File(home, "qBittorrent/config/qBittorrent.conf").writeText(
                """
                [LegalNotice]
                Accepted=true

                [BitTorrent]
                Session\DefaultSavePath=${home.path}/data
                Session\Port=$peerPort
                Session\DHTEnabled=false
                Session\LSDEnabled=false
                Session\PeXEnabled=false
                Session\QueueingSystemEnabled=false

                [Preferences]
                WebUI\Address=127.0.0.1
                WebUI\Port=$port
                WebUI\LocalHostAuth=true
                WebUI\Username=$USER
                WebUI\Password_PBKDF2="@ByteArray(${b64.encodeToString(salt)}:${b64.encodeToString(key)})"
                """.trimIndent()
            )
            // --profile makes the daemon read home/qBittorrent/config; stderr is merged into
            // stdout and written to home/log for diagnosing startup failures.
            val process = ProcessBuilder("qbittorrent-nox", "--profile=${home.path}")
                .redirectErrorStream(true).redirectOutput(File(home, "log")).start()
            return Daemon(DownloaderKind.QBITTORRENT, "http://127.0.0.1:$port", peerPort, home, process)
                .also { it.awaitAnswer("/api/v2/app/version") }
        }

        fun transmission(): Daemon {
            val home = Files.createTempDirectory("tr").toFile()
            val port = freePort()
            val peerPort = freePort()
            File(home, "settings.json").writeText(
                """
                {"rpc-enabled": true, "rpc-bind-address": "127.0.0.1", "rpc-port": $port,
                 "rpc-authentication-required": true, "rpc-username": "$USER", "rpc-password": "$PASSWORD",
                 "rpc-whitelist-enabled": true, "rpc-whitelist": "127.0.0.1", "rpc-host-whitelist-enabled": false,
                 "download-dir": "${home.path}/data", "incomplete-dir-enabled": false, "peer-port": $peerPort,
                 "dht-enabled": false, "lpd-enabled": false, "pex-enabled": false, "port-forwarding-enabled": false}
                """.trimIndent()
            )
            // -f keeps the daemon in the foreground, so this Process is the daemon itself and
            // destroy() in close reaches it.
            val process = ProcessBuilder("transmission-daemon", "-f", "-g", home.path)
                .redirectErrorStream(true).redirectOutput(File(home, "log")).start()
            return Daemon(DownloaderKind.TRANSMISSION, "http://127.0.0.1:$port", peerPort, home, process)
                .also { it.awaitAnswer("/transmission/rpc") }
        }

        /**
         * Port 0 lets the OS choose a free port; the socket is closed again before the daemon
         * binds that port.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }
    }

    /**
     * Up to 100 attempts, each with a 500 ms connect timeout and a 100 ms sleep. Any HTTP status
     * counts as an answer, so an unauthenticated request is enough; only a thrown exception such
     * as a refused connection counts as silence.
     */
    private fun awaitAnswer(path: String) {
        repeat(100) {
            val answered = runCatching {
                (URL(url + path).openConnection() as HttpURLConnection).run { connectTimeout = 500; responseCode }
            }.isSuccess
            if (answered) return
            Thread.sleep(100)
        }
        // Closing first kills the process and removes the temp directory before error() throws an
        // IllegalStateException.
        close()
        error("$kind did not answer on $url")
    }
}

/** A one-file torrent whose data is written to [dir], so that a daemon pointed there seeds it. */
class TestTorrent(dir: File, val name: String, size: Int = 48 * 1024) {
    /**
     * The complete .torrent file contents.
     */
    val bytes: ByteArray
    /**
     * The lowercase hex SHA-1 of the bencoded info dictionary, i.e. the infohash that daemons
     * report for this torrent.
     */
    val hash: String

    init {
        // Random content gives every instance a distinct infohash, so several torrents in one test
        // do not collide.
        val content = ByteArray(size).also { SecureRandom().nextBytes(it) }
        File(dir, name).writeBytes(content)
        // The data is hashed in 16 KiB pieces with a shorter last piece: the default 48 KiB gives
        // 3 full pieces (60 bytes of hashes), while a size of 40,000 gives pieces at 0, 16,384 and
        // 32,768, the last one 7,232 bytes.
        val pieceLength = 16 * 1024
        val pieces = ByteArrayOutputStream()
        for (start in content.indices step pieceLength) {
            pieces.write(sha1(content.copyOfRange(start, minOf(start + pieceLength, size))))
        }
        val info = bencode(mapOf("length" to size, "name" to name, "piece length" to pieceLength, "pieces" to pieces.toByteArray()))
        hash = sha1(info).joinToString("") { "%02x".format(it) }
        // Wraps the info bytes in a dictionary whose only key is "info", with no announce URL;
        // because the same info bytes are hashed above, hash matches this file.
        bytes = "d4:info".toByteArray() + info + "e".toByteArray()
    }

    fun file(dir: File) = File(dir, "$name.torrent").apply { writeBytes(bytes) }

    private fun sha1(bytes: ByteArray) = MessageDigest.getInstance("SHA-1").digest(bytes)

    /**
     * Ints become i<n>e, and strings are encoded as UTF-8 byte strings whose length prefix counts
     * bytes, so a name like "ab" gives "2:ab" but a CJK name needs 3 bytes per character. Map keys
     * are sorted as bencode requires and must be Strings; a null key or value throws.
     */
    private fun bencode(value: Any): ByteArray = when (value) {
        is Int -> "i${value}e".toByteArray()
        is String -> bencode(value.toByteArray())
        is ByteArray -> "${value.size}:".toByteArray() + value
        is Map<*, *> -> value.entries.sortedBy { it.key as String }
            .fold("d".toByteArray()) { out, (k, v) -> out + bencode(k!!) + bencode(v!!) } + "e".toByteArray()
        else -> error("cannot bencode $value")
    }
}

/** Polls [read] until [done] holds, for up to 20 s; returns the last value read. */
fun <T> awaitValue(read: () -> T, done: (T) -> Boolean): T {
    // One read before the loop, then up to 100 checks 200 ms apart, so there are at most 101
    // reads; the last value comes back even if done never held, so the caller must still assert on
    // it.
    var value = read()
    repeat(100) {
        if (done(value)) return value
        Thread.sleep(200)
        value = read()
    }
    return value
}
