/*
 * Account data; the no-argument constructor gives a placeholder name, uid 0.
 */
package de.brasatra.hdsky.model

data class Account(
    val displayName: String = "社区用户",
    val hdskyUid: Long = 0,
    val telegramLinked: Boolean = false,
    val identityType: String = "",
)
