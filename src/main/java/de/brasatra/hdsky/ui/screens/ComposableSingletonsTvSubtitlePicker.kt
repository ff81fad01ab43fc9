/*
 * Holds six top-level composable lambdas with empty bodies, so placing one in a slot adds nothing
 * to the composition.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val tvSubtitlePickerLambda1: @Composable RowScope.() -> Unit = { }
internal val tvSubtitlePickerLambda2: @Composable RowScope.() -> Unit = { }
internal val tvSubtitlePickerLambda3: @Composable RowScope.() -> Unit = { }
internal val tvSubtitlePickerLambda4: @Composable RowScope.() -> Unit = { }
/**
 * Unlike the others, this runs in LazyItemScope, so it fits a lazy list item slot.
 */
internal val tvSubtitlePickerLambda5: @Composable LazyItemScope.() -> Unit = { }
internal val tvSubtitlePickerLambda6: @Composable RowScope.() -> Unit = { }
