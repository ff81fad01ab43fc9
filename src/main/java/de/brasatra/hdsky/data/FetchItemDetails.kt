/*
 * Fetches one media item for the session's user, with an explicit field list, and parses it into
 * an EmbyMediaItem.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem
import de.brasatra.hdsky.model.EmbySession

suspend fun EmbyApi.fetchItemDetails(itemId: String, session: EmbySession): EmbyMediaItem {
    // A blank id would leave the path ending in "Items/", so it is rejected before any request is
    // sent.
    require(itemId.isNotBlank()) { "媒体条目 ID 不能为空" }
    // This is a GET with no body. The Fields query asks for every extra property listed.
    val json = request(
        addQuery(
            endpoint(session.serverUrl, "Users/${session.userId}/Items/$itemId"),
                mapOf(
                    "Fields" to "Overview,PrimaryImageAspectRatio,ProductionYear,PremiereDate,DateCreated,Path,RunTimeTicks,MediaSources,MediaStreams,Container,VideoType,SortName,IndexNumber,ParentIndexNumber,SeriesId,SeriesName,People,ProviderIds,UserData,ImageTags,PrimaryImageTag,BackdropImageTags,ParentBackdropItemId,ParentBackdropImageTags,ParentThumbItemId,ParentThumbImageTag",
                ),
            ),
        "GET",
        null,
        session,
    )
    return parseItem(json, session)
}
