/*
 * Keeps a category id order in private shared preferences as one comma-joined string, and reads it
 * back.
 */
package de.brasatra.hdsky.data

import android.content.Context

internal class SiteResourceCategoryOrderStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES,
        Context.MODE_PRIVATE
    )

    /**
     * Pieces that are not integers are dropped; a missing key gives an empty list.
     */
    fun savedIds(): List<Int> {
        return preferences.getString(KEY, null)
            ?.split(',')
            ?.mapNotNull(String::toIntOrNull)
            .orEmpty()
    }

    fun save(ids: List<Int>) {
        // Duplicate ids are removed before saving, and apply writes in the background.
        preferences.edit().putString(KEY, ids.distinct().joinToString(",")).apply()
    }

    fun clear() {
        preferences.edit().remove(KEY).apply()
    }

    private companion object {
        const val PREFERENCES = "hdsky_site_resource_category_order"
        const val KEY = "category_ids"
    }
}
