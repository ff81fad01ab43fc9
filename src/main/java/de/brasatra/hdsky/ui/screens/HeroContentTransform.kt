/*
 * Defines the hero transition: the incoming poster slides in from the right while the outgoing one
 * leaves to the left, both over 500 ms.
 */
package de.brasatra.hdsky.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith

private object HeroContentTransform : (AnimatedContentTransitionScope<Int>) -> ContentTransform {
    /**
     * The scope is ignored, so the direction is the same whether the index rises or falls.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<Int>) =
        slideInHorizontally(
            animationSpec = tween(durationMillis = 500),
            initialOffsetX = SlideInOffset,
        ) togetherWith slideOutHorizontally(
            animationSpec = tween(durationMillis = 500),
            targetOffsetX = SlideOutOffset,
        )
}
