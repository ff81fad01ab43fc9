/*
 * A default content type function that gives null for every media item.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private val ItemsDefaultContentType: (EmbyMediaItem) -> Any? = { null }
