/*
 * No-argument callback whose invocation does nothing at all.
 */
package de.brasatra.hdsky.ui

private object MiniAppPipScreenLambda1 : () -> Unit {
    override fun invoke() {
    }
}
