/*
 * Composition locals for a TvWatchNavigation and a page-body FocusRequester; each reads null
 * unless an ancestor provides a value.
 */
@file:JvmName("TvWatchNavigationKt")

package de.brasatra.hdsky.ui.tv

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

val LocalTvWatchNavigation = staticCompositionLocalOf<TvWatchNavigation?> { null }
val LocalTvPageBodyFocus = staticCompositionLocalOf<FocusRequester?> { null }
