/*
 * Holds one sent line's display text, icon, audio key, sender details and send time in
 * milliseconds.
 */
package de.brasatra.hdsky.model

data class CloudLine(
    val id: String,
    val key: String,
    val icon: String,
    val label: String,
    val headline: String,
    val line: String,
    val audioKey: String,
    val senderName: String,
    val senderSource: String,
    val sentAtMs: Long,
)
