/*
 * Click callback that reports its fixed index to onIndex.
 */
package de.brasatra.hdsky.ui.screens

private class HeroIndexSelector(
    private val onIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onIndex(index)
    }
}
