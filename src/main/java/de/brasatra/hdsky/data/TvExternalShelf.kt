/*
 * Holds one library shelf of items for an account, where the library and the total count may be
 * absent.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyMediaItem

data class TvExternalShelf(val account: TvExternalAccount, val library: EmbyLibrary?, val items: List<EmbyMediaItem>, val total: Int?)
