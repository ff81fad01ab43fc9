/*
 * A shared no-argument action that does nothing when invoked.
 */
package de.brasatra.hdsky.ui.screens

internal object NoOpBubbleAction : () -> Unit {
    override fun invoke() = Unit
}
