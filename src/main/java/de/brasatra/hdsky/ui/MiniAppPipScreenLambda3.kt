/*
 * Move callback that ignores both deltas and does nothing.
 */
package de.brasatra.hdsky.ui

private object MiniAppPipScreenLambda3 : (Float, Float) -> Unit {
    override fun invoke(dx: Float, dy: Float) {
    }
}
