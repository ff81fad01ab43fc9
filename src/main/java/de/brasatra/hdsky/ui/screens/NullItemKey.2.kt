package de.brasatra.hdsky.ui.screens

private object NullItemKey : (Any?) -> Nothing? {
    /**
     * Yields null for every item, whatever it holds.
     */
    override fun invoke(item: Any?): Nothing? = null
}
