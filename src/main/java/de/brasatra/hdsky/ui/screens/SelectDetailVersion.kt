/*
 * Click action that passes the version triple's first string to the version-selection callback.
 */
package de.brasatra.hdsky.ui.screens

private class SelectDetailVersion(
    private val onSelectDetailVersion: (String) -> Unit,
    private val version: Triple<String, String, String>,
) : () -> Unit {
    override fun invoke() {
        onSelectDetailVersion(version.first)
    }
}
