/*
 * Builds an ordered, duplicate-free list of artwork image URLs from an Emby item's JSON for the
 * given session. The order is the item's own backdrop, then the parent backdrop, then the item's
 * thumb, then the parent thumb.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbySession

import org.json.JSONArray
import org.json.JSONObject

/**
 * Treats JSON null as empty, since org.json's optString would otherwise return the text "null".
 */
private fun JSONObject.optionalString(key: String): String =
    if (isNull(key)) "" else optString(key)

internal fun EmbyApi.artworkUrls(item: JSONObject, session: EmbySession): List<String> {
    val id = item.optionalString("Id")
    val imageTags = item.optJSONObject("ImageTags")
    // Only the first tag is used; a missing array or index yields an empty string and skips that
    // candidate.
    val backdropTag = item.optJSONArray("BackdropImageTags")?.optString(0).orEmpty()
    val parentBackdropTag = item.optJSONArray("ParentBackdropImageTags")?.optString(0).orEmpty()
    val thumbTag = imageTags?.optString("Thumb").orEmpty()
    return buildList {
        if (backdropTag.isNotBlank()) add(imageUrl(session, id, backdropTag, "Backdrop", 720))
        // Parent entries need both a parent item id and a tag, while own entries need only a tag.
        if (item.optionalString("ParentBackdropItemId").isNotBlank() && parentBackdropTag.isNotBlank()) {
            add(imageUrl(session, item.optionalString("ParentBackdropItemId"), parentBackdropTag, "Backdrop", 720))
        }
        if (thumbTag.isNotBlank()) add(imageUrl(session, id, thumbTag, "Thumb", 720))
        if (item.optionalString("ParentThumbItemId").isNotBlank() && item.optionalString("ParentThumbImageTag").isNotBlank()) {
            add(imageUrl(session, item.optionalString("ParentThumbItemId"), item.optionalString("ParentThumbImageTag"), "Thumb", 720))
        }
    }.distinct()
}
