/*
 * Keeps only the first 12 characters of a new horse name before forwarding it.
 */
package de.brasatra.hdsky.ui.screens

internal class HorseRenameTruncate(private val onValueChange: (String) -> Unit) : (String) -> Unit { override fun invoke(value: String) = onValueChange(value.take(12)) }
