/*
 * Composition local for a TvSilverDropRemoteAction; reads null unless an ancestor provides one.
 */
@file:JvmName("TvSilverDropRemoteActionKt")

package de.brasatra.hdsky.ui.tv

import androidx.compose.runtime.staticCompositionLocalOf

val LocalTvSilverDropRemoteAction = staticCompositionLocalOf<TvSilverDropRemoteAction?> { null }
