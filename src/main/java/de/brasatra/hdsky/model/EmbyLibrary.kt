package de.brasatra.hdsky.model

/** A top-level Emby library. [collectionType] is Emby's CollectionType ("" if unknown);
 *  [locations] holds the library's paths. */
data class EmbyLibrary(
    val id: String,
    val name: String,
    val collectionType: String = "",
    val locations: List<String> = emptyList(),
)
