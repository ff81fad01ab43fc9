/*
 * Everything a cast device needs to load one item: URL, MIME type, labels, poster and transport.
 */
package de.brasatra.hdsky.cast

data class EmbyCastMediaSpec(
    val contentUrl: String,
    val contentType: String,
    val title: String,
    val subtitle: String,
    val posterUrl: String,
    val transport: EmbyCastTransport
)
