/*
 * Action with no parameters that does nothing when invoked.
 */
package de.brasatra.hdsky.ui

private object EmbyNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
