/*
 * Wraps a suspending block as a suspend function object that simply runs it.
 */
package de.brasatra.hdsky.ui

private class LaunchActionBlockLambda(private val block: suspend () -> Unit) : suspend () -> Unit {
    override suspend fun invoke() = block()
}
