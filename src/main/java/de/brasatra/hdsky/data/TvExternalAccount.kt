/*
 * Couples a decoded account's origin with the Emby session used to query it.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

data class TvExternalAccount(val origin: TvEmbyOrigin, val session: EmbySession)
