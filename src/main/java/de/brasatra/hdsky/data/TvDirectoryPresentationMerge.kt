/*
 * Overlays directory presentation from item onto the receiver and keeps the receiver's own value
 * wherever item leaves a text or image field blank or empty.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyMediaItem

/**
 * A blank catalogWorkKey returns the receiver unchanged; otherwise the version and season fields
 * are copied even when empty, and an Episode receiver keeps its type when item is a movie.
 */
fun EmbyMediaItem.withDirectoryPresentation(item: EmbyMediaItem): EmbyMediaItem =
    if (item.catalogWorkKey.isBlank()) this else copy(
        name = item.name.ifBlank { name },
        type = if (item.directoryKind == "movie" && !type.equals("Episode", ignoreCase = true)) "Movie" else type,
        overview = item.overview.ifBlank { overview },
        posterUrl = item.posterUrl.ifBlank { posterUrl },
        backdropUrl = item.backdropUrl.ifBlank { backdropUrl },
        landscapeUrls = item.landscapeUrls.ifEmpty { landscapeUrls },
        catalogWorkKey = item.catalogWorkKey,
        directoryKind = item.directoryKind,
        directoryContentVersion = item.directoryContentVersion,
        directoryPosterPreferred = item.directoryPosterPreferred,
        versions = item.versions,
        catalogSeasonNumbers = item.catalogSeasonNumbers,
    )
