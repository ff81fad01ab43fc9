package de.brasatra.hdsky.ui

/** No-op handler for a long-valued rail callback. */
internal object TvNavigationRailLongNoopOne : (Long) -> Unit {
    /**
     * Accepts any value, including negative ones; the argument is never read.
     */
    override fun invoke(actor: Long) {
        // Intentionally does nothing.
    }
}
