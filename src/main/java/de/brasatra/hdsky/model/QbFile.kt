/*
 * Immutable file entry whose fields other than index and name have defaults.
 */
package de.brasatra.hdsky.model

data class QbFile(
    val index: Int,
    val name: String,
    val size: Long = 0,
    val progress: Float = 0f,
    val priority: Int = 1,
    val isSeed: Boolean = false
)
