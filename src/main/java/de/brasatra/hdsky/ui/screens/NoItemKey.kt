package de.brasatra.hdsky.ui.screens

// Default content type for list items: no content type is assigned.
private object NoItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
