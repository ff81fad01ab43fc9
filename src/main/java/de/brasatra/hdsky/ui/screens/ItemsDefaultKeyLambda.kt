/*
 * Key function that ignores its item and always returns null.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.model.EmbyMediaItem

private val ItemsDefaultKey = { _: EmbyMediaItem -> null }
