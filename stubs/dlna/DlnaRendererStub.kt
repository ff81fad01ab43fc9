// A stand-in for a DLNA media renderer (a TV or a speaker on the LAN), which no machine here has.
// It answers SSDP M-SEARCH for urn:schemas-upnp-org:device:MediaRenderer:1 on 239.255.255.250:1900,
// serves its device description over HTTP and takes UPnP AVTransport:1 SOAP control
// (SetAVTransportURI, Play, Pause, Seek REL_TIME, Stop, GetPositionInfo, GetTransportInfo). It keeps the
// URI, the transport state and a position that runs while it plays; it does not fetch or decode the media.
// Multicast must route on this machine: with no route for 239.0.0.0/8, .ci/run adds one on lo.
package stubs.dlna

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * SOAP calls from the HTTP server's threads change the transport fields only under this object's
 * lock, which positionMs also takes, while a daemon thread answers M-SEARCH without touching that
 * state. Unlike a real MediaRenderer:1, the description lists only AVTransport, with no
 * RenderingControl or ConnectionManager, and the InstanceID argument is never checked, where a
 * real renderer answers an unknown one with error 718.
 */
class DlnaRendererStub(
    val friendlyName: String = "HDSky Test Renderer",
    val udn: String = "uuid:${UUID.randomUUID()}",
) : Closeable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val ssdp = MulticastSocket(1900)
    private val group = InetAddress.getByName("239.255.255.250")

    /** The current transport URI, its DIDL-Lite metadata, the UPnP transport state and the track duration. */
    var uri = ""; private set
    var metadata = ""; private set
    var state = "NO_MEDIA_PRESENT"; private set
    var durationMs = 0L; private set
    private var positionAtMark = 0L
    private var markNanos = System.nanoTime()

    val location: String get() = "http://127.0.0.1:${http.address.port}/description.xml"

    fun start(): DlnaRendererStub {
        // Nothing serves the SCPDURL or eventSubURL that the description lists, so requests to
        // them get 404 here, while a real UPnP device serves its service description there and
        // takes event subscriptions.
        http.createContext("/description.xml") { exchange -> reply(exchange, 200, description()) }
        http.createContext("/upnp/control/AVTransport1") { exchange -> control(exchange) }
        http.start()
        ssdp.joinGroup(InetSocketAddress(group, 0), null)
        Thread({ answerSearches() }, "dlna-stub-ssdp").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        http.stop(0)
        runCatching { ssdp.leaveGroup(InetSocketAddress(group, 0), null) }
        ssdp.close()
    }

    /** The position now: it runs on while PLAYING and stops at the track's end, which stops the transport. */
    @Synchronized
    fun positionMs(): Long {
        if (state != "PLAYING") return positionAtMark
        val now = positionAtMark + (System.nanoTime() - markNanos) / 1_000_000
        if (durationMs in 1..now) {
            mark(durationMs)
            state = "STOPPED"
            return durationMs
        }
        return now
    }

    private fun mark(positionMs: Long) {
        positionAtMark = positionMs
        markNanos = System.nanoTime()
    }

    /**
     * Only M-SEARCH is answered, at once and with a single reply even for ssdp:all; a real UPnP
     * device also multicasts NOTIFY announcements and waits a random time up to MX before
     * replying.
     */
    private fun answerSearches() {
        val buffer = ByteArray(8 * 1024)
        while (!ssdp.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            runCatching { ssdp.receive(packet) }.onFailure { return }
            val message = String(packet.data, packet.offset, packet.length, Charsets.UTF_8)
            val lines = message.split("\r\n")
            if (!lines.first().startsWith("M-SEARCH")) continue
            val target = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(':')?.trim()
            if (target != DEVICE_TYPE && target != "ssdp:all") continue
            val answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                "SERVER: Linux UPnP/1.0 HDSkyStub/1.0\r\nST: $DEVICE_TYPE\r\nUSN: $udn::$DEVICE_TYPE\r\n\r\n")
                .toByteArray(Charsets.UTF_8)
            runCatching { ssdp.send(DatagramPacket(answer, answer.size, packet.socketAddress)) }
        }
    }

    private fun description() = """<?xml version="1.0" encoding="utf-8"?>
<root xmlns="urn:schemas-upnp-org:device-1-0"><specVersion><major>1</major><minor>0</minor></specVersion>
<device><deviceType>$DEVICE_TYPE</deviceType><friendlyName>$friendlyName</friendlyName>
<manufacturer>HDSky</manufacturer><modelName>Renderer Stand-in</modelName><UDN>$udn</UDN>
<serviceList><service><serviceType>$AV_TRANSPORT</serviceType><serviceId>urn:upnp-org:serviceId:AVTransport</serviceId>
<SCPDURL>/AVTransport1.xml</SCPDURL><controlURL>/upnp/control/AVTransport1</controlURL><eventSubURL>/upnp/event/AVTransport1</eventSubURL>
</service></serviceList></device></root>"""

    private fun control(exchange: HttpExchange) {
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val body = runCatching { factory.newDocumentBuilder().parse(exchange.requestBody) }.getOrNull()
        val call = body?.getElementsByTagNameNS("*", "Body")?.item(0)?.childNodes?.let { nodes ->
            (0 until nodes.length).map { nodes.item(it) }.firstOrNull { it is Element } as? Element
        } ?: return fault(exchange, 401, "Invalid Action")
        val args = (0 until call.childNodes.length).map { call.childNodes.item(it) }.filterIsInstance<Element>()
            .associate { it.localName to it.textContent.trim() }
        val out: String = synchronized(this) {
            when (call.localName) {
                "SetAVTransportURI" -> {
                    uri = args["CurrentURI"].orEmpty()
                    if (uri.isBlank()) return fault(exchange, 402, "Invalid Args")
                    metadata = args["CurrentURIMetaData"].orEmpty()
                    durationMs = Regex("duration=\"([0-9:.]+)\"").find(metadata)?.groupValues?.get(1)?.let(::parseTime) ?: 0L
                    state = "STOPPED"
                    mark(0L)
                    ""
                }
                "Play" -> {
                    if (uri.isBlank()) return fault(exchange, 701, "Transition not available")
                    mark(positionMs())
                    state = "PLAYING"
                    ""
                }
                "Pause" -> {
                    if (state != "PLAYING") return fault(exchange, 701, "Transition not available")
                    mark(positionMs())
                    state = "PAUSED_PLAYBACK"
                    ""
                }
                "Stop" -> {
                    if (uri.isNotBlank()) state = "STOPPED"
                    mark(0L)
                    ""
                }
                "Seek" -> {
                    if (args["Unit"] != "REL_TIME") return fault(exchange, 710, "Seek mode not supported")
                    val target = parseTime(args["Target"].orEmpty())
                    if (uri.isBlank() || target < 0L || (durationMs > 0L && target > durationMs)) {
                        return fault(exchange, 711, "Illegal seek target")
                    }
                    mark(target)
                    ""
                }
                "GetTransportInfo" -> {
                    positionMs() // a track that has run to its end stops the transport first
                    "<CurrentTransportState>$state</CurrentTransportState>" +
                        "<CurrentTransportStatus>OK</CurrentTransportStatus><CurrentSpeed>1</CurrentSpeed>"
                }
                "GetPositionInfo" -> {
                    val position = formatTime(positionMs())
                    "<Track>${if (uri.isBlank()) 0 else 1}</Track><TrackDuration>${formatTime(durationMs)}</TrackDuration>" +
                        "<TrackMetaData>${escape(metadata)}</TrackMetaData><TrackURI>${escape(uri)}</TrackURI>" +
                        "<RelTime>$position</RelTime><AbsTime>$position</AbsTime>" +
                        "<RelCount>2147483647</RelCount><AbsCount>2147483647</AbsCount>"
                }
                else -> return fault(exchange, 401, "Invalid Action")
            }
        }
        reply(
            exchange, 200,
            envelope("<u:${call.localName}Response xmlns:u=\"$AV_TRANSPORT\">$out</u:${call.localName}Response>"),
        )
    }

    private fun fault(exchange: HttpExchange, code: Int, description: String) = reply(
        exchange, 500,
        envelope(
            "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>" +
                "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>$code</errorCode>" +
                "<errorDescription>$description</errorDescription></UPnPError></detail></s:Fault>",
        ),
    )

    private fun envelope(content: String) = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
        "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
        "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>$content</s:Body></s:Envelope>"

    private fun reply(exchange: HttpExchange, code: Int, xml: String) {
        val bytes = xml.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parseTime(value: String): Long {
        val parts = value.split(':')
        if (parts.size != 3) return -1L
        val seconds = parts[2].toDoubleOrNull() ?: return -1L
        return ((parts[0].toLongOrNull() ?: return -1L) * 3600 + (parts[1].toLongOrNull() ?: return -1L) * 60) * 1_000L +
            (seconds * 1_000).toLong()
    }

    private fun formatTime(ms: Long): String {
        val seconds = ms / 1_000
        return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
    }

    private fun escape(value: String) = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        const val DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}
