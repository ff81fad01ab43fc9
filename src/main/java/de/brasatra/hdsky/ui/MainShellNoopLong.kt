/*
 * Singleton (Long) callback that ignores its userId argument and does nothing when invoked.
 */
package de.brasatra.hdsky.ui

private object MainShellNoopLong : (Long) -> Unit {
    override fun invoke(userId: Long) {
    }
}
