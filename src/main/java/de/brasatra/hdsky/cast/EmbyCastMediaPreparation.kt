/*
 * Result of cast preparation: a media spec when supported, otherwise an error text.
 */
package de.brasatra.hdsky.cast

data class EmbyCastMediaPreparation(
    val media: EmbyCastMediaSpec? = null,
    val error: String = ""
) {
    val supported: Boolean get() = media != null
}
