/*
 * Provides a String callback that ignores its argument and does nothing.
 */
package de.brasatra.hdsky.ui.screens

private object EmbyScreenNoOpCallback : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
