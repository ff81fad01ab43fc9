/*
 * Wraps a feed key into a no-argument callback that reports a "feed" action.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.HorseFeed

internal class HorseCareFeedAction(private val onAction: (String, String) -> Unit, private val feed: HorseFeed) : () -> Unit { override fun invoke() = onAction("feed", feed.key) }
