/*
 * Reports whether a cloud config exists, with the optional config and update time.
 */
package de.brasatra.hdsky.data

data class EmbyCloudBackup(
    val hasConfig: Boolean,
    val config: EmbyCloudConfig? = null,
    val updatedAtMs: Long = 0,
)
