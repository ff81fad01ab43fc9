/*
 * Parameterless callback that does nothing when invoked and returns Unit.
 */
package de.brasatra.hdsky.ui.screens

private object GameDetailScreenNoOp : () -> Unit {
    override fun invoke() = Unit
}
