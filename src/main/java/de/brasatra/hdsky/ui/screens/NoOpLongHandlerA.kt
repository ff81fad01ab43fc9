/*
 * Singleton (Long) -> Unit whose invoke ignores every value it receives.
 */
package de.brasatra.hdsky.ui.screens

private object NoOpLongHandlerA : (Long) -> Unit {
    override fun invoke(value: Long) {}
}
