/*
 * Puts preferred category ids first in their given order, then the rest in original order; unknown
 * or repeated preferred ids are skipped.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.SiteResourceCategory

internal fun orderSiteResourceCategories(
    categories: List<SiteResourceCategory>,
    preferredIds: List<Int>
): List<SiteResourceCategory> {
    val byId = categories.associateBy(SiteResourceCategory::id)
    val seen = linkedSetOf<Int>()
    return preferredIds.mapNotNull { id ->
        byId[id]?.takeIf { seen.add(id) }
    } + categories.filter { seen.add(it.id) }
}
