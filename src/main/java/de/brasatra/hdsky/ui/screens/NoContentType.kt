/*
 * Content-type function that gives every item the same null type.
 */
package de.brasatra.hdsky.ui.screens

internal object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
