/*
 * Finds DLNA media renderers on the local network: it multicasts an SSDP search, collects the
 * replies for a fixed time, then downloads each reply's device description over HTTP. discover
 * holds a Wi-Fi multicast lock for the whole run, calls search, then runs one fetchDevice per
 * unique location in parallel on the IO dispatcher. Replies that fail to parse or fetch are
 * dropped.
 */
package de.brasatra.hdsky.cast

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class DlnaDiscovery(
    context: Context,
    private val httpClient: OkHttpClient
) {
    private val appContext = context.applicationContext

    suspend fun discover(timeoutMs: Long = 3_500L): List<DlnaDevice> = withContext(Dispatchers.IO) {
        val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        // Failing to create or acquire the lock gives null, and the search still runs. Because it
        // is not reference-counted, a single release frees it.
        val multicastLock = runCatching {
            wifiManager?.createMulticastLock("HDSkyDlnaDiscovery")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()

        try {
            val records = search(timeoutMs)
            coroutineScope {
                // Deduplicating by location means each description URL is fetched once. Devices
                // reachable at several locations collapse by id, keeping the first.
                records
                    .distinctBy { it.location }
                    .map { record ->
                        async { runCatching { fetchDevice(record) }.getOrNull() }
                    }
                    .awaitAll()
                    .filterNotNull()
                    .distinctBy { it.id }
                    .sortedBy { it.name.lowercase() }
            }
        } finally {
            runCatching {
                // runCatching stops a failed release from replacing the result or the exception of
                // the try block.
                if (multicastLock?.isHeld == true) multicastLock.release()
            }
        }
    }

    private fun search(timeoutMs: Long): List<SsdpRecord> {
        val records = LinkedHashMap<String, SsdpRecord>()
        DatagramSocket().use { socket ->
            socket.soTimeout = 350
            val address = InetAddress.getByName("239.255.255.250")
            val searchPayload = (
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n" +
                "\r\n"
            ).toByteArray(Charsets.UTF_8)

            // Sending the search twice gives a second chance if one UDP datagram is lost.
            repeat(2) {
                socket.send(DatagramPacket(searchPayload, searchPayload.size, address, 1900))
            }

            // With the default 3500 ms the deadline is 3,500,000,000 ns ahead. A receive can block
            // up to 350 ms, so the loop may end that much past the deadline.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000
            while (System.nanoTime() < deadline) {
                val buffer = ByteArray(32 * 1024)
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    val response = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
                    // A repeated location replaces its earlier record but keeps its first-seen
                    // position in the map.
                    parseSsdpResponse(response)?.let { records[it.location] = it }
                } catch (_: SocketTimeoutException) {
                    // Keep listening until the overall timeout ends.
                }
            }
        }
        return records.values.toList()
    }

    private fun fetchDevice(record: SsdpRecord): DlnaDevice? {
        val request = Request.Builder().url(record.location).get().build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val body = response.body ?: return null
            // An unknown length (-1) passes this check, so the read below enforces the cap.
            if (body.contentLength() > 1_048_576) return null
            // Buffer at most one byte past the limit; shorter bodies are read up to their end.
            val source = body.source()
            source.request(1_048_577)
            val xml = source.buffer.readByteArray().let { bytes ->
                if (bytes.size > 1_048_576) return null
                String(bytes, Charsets.UTF_8)
            }
            return parseDlnaDescription(xml, record)
        }
    }
}
