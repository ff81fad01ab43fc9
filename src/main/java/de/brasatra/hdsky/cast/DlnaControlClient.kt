package de.brasatra.hdsky.cast

import java.io.IOException
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.w3c.dom.Document
import org.xml.sax.InputSource

private const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"

/**
 * UPnP AVTransport:1 control of a DLNA renderer by SOAP. Each call blocks; callers run it on IO.
 * A refused action (non-2xx, usually a SOAP fault) throws IOException.
 */
class DlnaControlClient(private val httpClient: OkHttpClient) {

    fun load(device: DlnaDevice, media: EmbyCastMediaSpec, snapshot: EmbyCastController.LocalPlaybackSnapshot) =
        load(device, media, snapshot.positionMs, snapshot.isPlaying, snapshot.durationMs)

    /**
     * Sets the URI, starts it and moves to positionMs; a paused snapshot is paused again after the
     * seek, since many renderers only seek once playback has started.
     */
    fun load(device: DlnaDevice, media: EmbyCastMediaSpec, positionMs: Long, isPlaying: Boolean, durationMs: Long = 0L) {
        action(
            device,
            "SetAVTransportURI",
            "<CurrentURI>${escapeXml(media.contentUrl)}</CurrentURI>" +
                "<CurrentURIMetaData>${escapeXml(didlLite(media, durationMs))}</CurrentURIMetaData>"
        )
        play(device)
        if (positionMs > 0L) seek(device, positionMs)
        if (!isPlaying) pause(device)
    }

    fun play(device: DlnaDevice) {
        action(device, "Play", "<Speed>1</Speed>")
    }

    fun pause(device: DlnaDevice) {
        action(device, "Pause", "")
    }

    fun seek(device: DlnaDevice, positionMs: Long) {
        action(device, "Seek", "<Unit>REL_TIME</Unit><Target>${formatDlnaTime(positionMs)}</Target>")
    }

    fun stop(device: DlnaDevice) {
        action(device, "Stop", "")
    }

    /**
     * PLAYING and TRANSITIONING count as playing, so a renderer that is buffering is not shown
     * as paused.
     */
    fun status(device: DlnaDevice): DlnaPlaybackStatus {
        val transport = action(device, "GetTransportInfo", "")
        val position = action(device, "GetPositionInfo", "")
        val state = transport.text("CurrentTransportState")
        return DlnaPlaybackStatus(
            isPlaying = state == "PLAYING" || state == "TRANSITIONING",
            positionMs = parseDlnaTime(position.text("RelTime")),
            durationMs = parseDlnaTime(position.text("TrackDuration"))
        )
    }

    private fun action(device: DlnaDevice, name: String, arguments: String): Document {
        val envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
            "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" +
            "<u:$name xmlns:u=\"$AV_TRANSPORT\"><InstanceID>0</InstanceID>$arguments</u:$name>" +
            "</s:Body></s:Envelope>"
        val request = Request.Builder()
            .url(device.controlUrl)
            .header("SOAPACTION", "\"$AV_TRANSPORT#$name\"")
            .post(envelope.toRequestBody("text/xml; charset=\"utf-8\"".toMediaType()))
            .build()
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw IOException("DLNA $name HTTP ${response.code}")
            val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            return factory.newDocumentBuilder().parse(InputSource(StringReader(body)))
        }
    }

    private fun Document.text(name: String): String =
        getElementsByTagNameNS("*", name).item(0)?.textContent?.trim().orEmpty()

    private fun didlLite(media: EmbyCastMediaSpec, durationMs: Long): String {
        val itemClass = if (media.contentType.startsWith("audio/")) "object.item.audioItem" else "object.item.videoItem"
        val duration = if (durationMs > 0L) " duration=\"${formatDlnaTime(durationMs)}.000\"" else ""
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${escapeXml(media.title)}</dc:title>" +
            "<upnp:class>$itemClass</upnp:class>" +
            (if (media.posterUrl.isNotBlank()) "<upnp:albumArtURI>${escapeXml(media.posterUrl)}</upnp:albumArtURI>" else "") +
            "<res protocolInfo=\"http-get:*:${media.contentType}:*\"$duration>${escapeXml(media.contentUrl)}</res>" +
            "</item></DIDL-Lite>"
    }
}

/** H:MM:SS, the REL_TIME form; fractions are dropped. */
internal fun formatDlnaTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1_000L
    return "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
}

/** H+:MM:SS[.F+] to milliseconds; NOT_IMPLEMENTED and anything unreadable give 0. */
internal fun parseDlnaTime(value: String): Long {
    val parts = value.trim().split(':')
    if (parts.size != 3) return 0L
    val hours = parts[0].toLongOrNull() ?: return 0L
    val minutes = parts[1].toLongOrNull() ?: return 0L
    val seconds = parts[2].toDoubleOrNull() ?: return 0L
    return (hours * 3600 + minutes * 60) * 1_000L + (seconds * 1_000).toLong()
}

private fun escapeXml(value: String): String = value
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

