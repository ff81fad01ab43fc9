/*
 * Content-type function that gives every music section the same null type.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMusicSection

private val EmbyMusicSectionNoContentType: (EmbyMusicSection) -> Any? = { null }
