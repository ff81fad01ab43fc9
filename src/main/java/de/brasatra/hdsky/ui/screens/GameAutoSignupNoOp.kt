/*
 * Completion callback for auto-signup requests that discards the success flag.
 */
package de.brasatra.hdsky.ui.screens

internal object GameAutoSignupNoOp : (Boolean) -> Unit {
    override fun invoke(success: Boolean) = Unit
}
