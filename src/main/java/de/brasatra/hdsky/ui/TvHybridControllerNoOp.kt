/*
 * Private callback that does nothing when invoked.
 */
package de.brasatra.hdsky.ui

private object TvHybridControllerNoOp : () -> Unit {
    override fun invoke() {}
}
