/*
 * Suspends while the receiver animates from its current value to 1 over 1350 ms with
 * fast-out-slow-in easing.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

private suspend fun Animatable<Float, AnimationVector1D>.animateFallProgress() {
    animateTo(1f, tween(1350, easing = FastOutSlowInEasing))
}
