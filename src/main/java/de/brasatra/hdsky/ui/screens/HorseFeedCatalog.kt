/*
 * Three default horse feeds, each built from a fixed id, label and numbers.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.HorseFeed

val defaultHorseFeeds: List<HorseFeed> = listOf(
    HorseFeed("weed", "杂草", 100L, 6, 3, 12),
    HorseFeed("fine", "精草", 300L, 18, 10, 30),
    HorseFeed("divine", "仙草", 1000L, 50, 35, 60)
)
