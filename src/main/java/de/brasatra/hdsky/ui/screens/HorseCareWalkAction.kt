/*
 * A no-argument callback that reports a "walk" action with an empty argument.
 */
package de.brasatra.hdsky.ui.screens

internal class HorseCareWalkAction(private val onAction: (String, String) -> Unit) : () -> Unit { override fun invoke() = onAction("walk", "") }
