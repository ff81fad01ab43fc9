package de.brasatra.hdsky.ui.screens

private object DefaultItemKey :
    (Any?) -> Any? {
    /**
     * Always returns null for any input, including null itself.
     */
    override fun invoke(item: Any?): Any? = null
}
