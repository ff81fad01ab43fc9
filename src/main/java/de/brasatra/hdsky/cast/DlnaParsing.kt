package de.brasatra.hdsky.cast

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * An SSDP search answer ("HTTP/1.1 200 OK" with header lines). Header names are case-insensitive;
 * an answer without an http(s) LOCATION gives null.
 */
internal fun parseSsdpResponse(response: String): SsdpRecord? {
    val lines = response.split("\r\n", "\n")
    if (!lines.first().trim().startsWith("HTTP/1.1 200", ignoreCase = true)) return null
    val headers = lines.drop(1).mapNotNull { line ->
        val colon = line.indexOf(':')
        if (colon <= 0) null else line.substring(0, colon).trim().uppercase() to line.substring(colon + 1).trim()
    }.toMap()
    val location = headers["LOCATION"]?.takeIf { it.toHttpUrlOrNull() != null } ?: return null
    return SsdpRecord(location, headers["USN"].orEmpty())
}

/**
 * Reads the (root or embedded) device that offers AVTransport. The control URL is resolved
 * against URLBase, else against the description's own location. No AVTransport gives null.
 */
internal fun parseDlnaDescription(xml: String, record: SsdpRecord): DlnaDevice? {
    val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
    val document = factory.newDocumentBuilder().parse(InputSource(StringReader(xml)))
    val services = document.getElementsByTagNameNS("*", "service")
    val service = (0 until services.length).map { services.item(it) as Element }
        .firstOrNull { it.childText("serviceType").contains(":AVTransport:") } ?: return null
    val device = service.parentNode?.parentNode as? Element ?: return null
    val base = document.documentElement.childText("URLBase").ifBlank { record.location }.toHttpUrlOrNull()
        ?: return null
    val controlUrl = base.resolve(service.childText("controlURL"))?.toString() ?: return null
    return DlnaDevice(
        id = device.childText("UDN").ifBlank { record.usn.substringBefore("::") }.ifBlank { record.location },
        name = device.childText("friendlyName").ifBlank { "DLNA 设备" },
        manufacturer = device.childText("manufacturer"),
        modelName = device.childText("modelName"),
        controlUrl = controlUrl
    )
}

private fun Element.childText(name: String): String {
    val children = childNodes
    for (index in 0 until children.length) {
        val child = children.item(index)
        if (child is Element && child.localName == name) return child.textContent.trim()
    }
    return ""
}
