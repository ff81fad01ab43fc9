/*
 * Singleton function returning the first string of a version triple.
 */
package de.brasatra.hdsky.ui.screens

private object SeasonVersionFirst : (Triple<String, String, String>) -> String {
    override fun invoke(version: Triple<String, String, String>) = version.first
}
