/*
 * Composition local holding the callback that opens player routes. It defaults to a no-op.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

val LocalPlayerRoutesOpener: ProvidableCompositionLocal<() -> Unit> = compositionLocalOf { {} }
