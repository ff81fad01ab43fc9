/*
 * A Boolean callback object whose invoke body is empty.
 */
package de.brasatra.hdsky.ui

internal object SetGameAutoStartHandler : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {}
}
