/*
 * No-argument callback whose invocation likewise does nothing.
 */
package de.brasatra.hdsky.ui

private object MiniAppPipScreenLambda2 : () -> Unit {
    override fun invoke() {
    }
}
