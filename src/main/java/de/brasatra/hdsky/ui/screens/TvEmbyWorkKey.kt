/*
 * Returns each work's key property, suitable for keying list entries.
 */
package de.brasatra.hdsky.ui.screens

import de.brasatra.hdsky.data.TvEmbyWork

private object TvEmbyWorkKey : (TvEmbyWork) -> Any {
    override fun invoke(work: TvEmbyWork): Any = work.key
}
