/*
 * Pairs a nullable profile with a message that falls back to a fixed default.
 */
package de.brasatra.hdsky.model

data class MutationResult(
    val profile: PortalProfile? = null,
    val message: String = "操作成功"
)
