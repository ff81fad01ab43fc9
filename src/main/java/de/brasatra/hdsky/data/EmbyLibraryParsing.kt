package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyLibrary
import org.json.JSONArray
import org.json.JSONObject

/** Libraries of a `Users/{id}/Views` (or top-level `Users/{id}/Items`) answer: the Items that carry an Id. */
internal fun parseEmbyLibraries(root: JSONObject): List<EmbyLibrary> =
    root.optJSONArray("Items").objects().mapNotNull { item ->
        val id = item.optString("Id").takeIf { it.isNotBlank() } ?: return@mapNotNull null
        EmbyLibrary(id, item.optString("Name").ifBlank { "媒体库" }, item.optString("CollectionType"))
    }

/** Libraries of a `Library/VirtualFolders` answer: its ItemId, Name, CollectionType and Locations. */
internal fun parseEmbyVirtualFolders(root: JSONArray): List<EmbyLibrary> =
    root.objects().mapNotNull { folder ->
        val id = folder.optString("ItemId").ifBlank { folder.optString("Id") }.takeIf { it.isNotBlank() }
            ?: return@mapNotNull null
        val locations = folder.optJSONArray("Locations")
        EmbyLibrary(
            id,
            folder.optString("Name").ifBlank { "媒体库" },
            folder.optString("CollectionType"),
            (0 until (locations?.length() ?: 0)).mapNotNull { locations?.optString(it)?.takeIf(String::isNotBlank) },
        )
    }
