/*
 * A no-argument callback that reports a "revive" action with an empty argument.
 */
package de.brasatra.hdsky.ui.screens

internal class HorseCareReviveAction(private val onAction: (String, String) -> Unit) : () -> Unit { override fun invoke() = onAction("revive", "") }
