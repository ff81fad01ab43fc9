/*
 * A shared no-argument callback that does nothing when invoked.
 */
package de.brasatra.hdsky.ui.screens

private object ChatComposerNoop : () -> Unit {
    override fun invoke() = Unit
}
