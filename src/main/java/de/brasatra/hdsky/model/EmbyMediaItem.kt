package de.brasatra.hdsky.model

/**
 * Vereinfachtes Item-Modell fuer die UI. Quellen leben in catalogSources.
 */
data class EmbyMediaItem(
    val id: String,
    val name: String,
    /** Emby type: Movie, Series, Season, Episode, Person, ... */
    val type: String,
    val year: Int = 0,
    val overview: String = "",
    val runtimeTicks: Long = 0,
    val videoType: String = "",
    val container: String = "",
    val sortName: String = "",
    /** The title in the work's original language (Emby OriginalTitle). */
    val originalTitle: String = "",
    val premiereDate: String = "",
    /** Bibliothekshinzufügedatum (Emby dateCreated); leer, wenn nicht geliefert. */
    val dateCreated: String = "",
    val indexNumber: Int = 0,
    val parentIndexNumber: Int = 0,
    val seriesId: String = "",
    val seriesName: String = "",
    val cast: List<EmbyPerson> = emptyList(),
    /** PrimaryImageTag. */
    val imageTag: String = "",
    // Bild-URLs.
    val posterUrl: String = "",
    val backdropUrl: String = "",
    val landscapeUrls: List<String> = emptyList(),
    val path: String = "",
    val isFavorite: Boolean = false,
    val isPlayed: Boolean = false,
    /** Ob die Serveranfrage persönliche UserData tatsächlich gemeldet hat. */
    val personalStateKnown: Boolean = true,
    // Media-/Filter-Metadaten.
    val hasHdr: Boolean = false,
    val has4k: Boolean = false,
    /** Erkannte Tonspurkodecs. */
    val audioCodecs: List<String> = emptyList(),
    // Songs/Alben/Künstler.
    val album: String = "",
    val albumArtist: String = "",
    val artists: List<String> = emptyList(),
    val discNumber: Int = 0,
    val sizeBytes: Long = 0,
    /** Anzeigetext zur Quelle. */
    val sourceInfoLabel: String = "",
    /** Emby-Anbieterkennungen wie IMDB oder TMDB. */
    val providerIds: Map<String, String> = emptyMap(),
    val catalogWorkKey: String = "",
    val directoryKind: String = "",
    val directoryContentVersion: String = "",
    val directoryPosterPreferred: Boolean = false,
    val catalogSources: List<EmbyCatalogSource> = emptyList(),
    val versions: List<EmbyMediaItem> = emptyList(),
    val catalogSeasonNumbers: List<Int> = emptyList(),
    /** Bibliotheksname der Version. */
    val versionLibraryName: String = "",
    val genres: List<String> = emptyList(),
    val isPlaceholder: Boolean = false,
    val isPersonalStatePending: Boolean = false,
    val playbackPositionMs: Long = 0L,
) {
    // True when type names one of the nine listed types, compared case-insensitively, so "series"
    // and "SERIES" count the same as "Series". Every other value, including Movie, Episode,
    // Person, an unknown type or an empty string, yields false. The result depends only on type,
    // never on the versions, catalogSources or catalogSeasonNumbers fields, so an item holding
    // versions is still not a container unless its type is listed.
    val isContainer: Boolean
        get() = type.equals("Series", true) ||
            type.equals("Season", true) ||
            type.equals("Folder", true) ||
            type.equals("CollectionFolder", true) ||
            type.equals("BoxSet", true) ||
            type.equals("MusicAlbum", true) ||
            type.equals("MusicArtist", true) ||
            type.equals("Genre", true) ||
            type.equals("Playlist", true)
}
