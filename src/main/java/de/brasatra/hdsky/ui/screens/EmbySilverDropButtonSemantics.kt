/*
 * Defines a semantics block that gives the silver drop control a fixed content description and the
 * Button role for accessibility services.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

private val embySilverDropButtonSemantics: SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = "领取银元"
    role = Role.Button
}
