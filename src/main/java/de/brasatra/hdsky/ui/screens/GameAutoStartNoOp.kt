/*
 * Completion callback for auto-start requests that discards the success flag.
 */
package de.brasatra.hdsky.ui.screens

internal object GameAutoStartNoOp : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = Unit
}
