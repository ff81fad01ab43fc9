/*
 * Turns an Emby item's MediaSources JSON into catalog source models and converts org.json
 * containers into Kotlin collections. Each source's streams are parsed once and reused both for
 * its label and its model.
 */
package de.brasatra.hdsky.data

import de.brasatra.hdsky.model.EmbyCatalogSource
import de.brasatra.hdsky.model.sourceInformationLabel

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.catalogSources(): List<EmbyCatalogSource> = optJSONArray("MediaSources").objects().map { source ->
    val streams = parseEmbyStreams(source.optJSONArray("MediaStreams"))
    EmbyCatalogSource(
        id = source.optString("Id"),
        label = source.optString("label").ifBlank {
            source.optString("CatalogLabel").ifBlank {
                sourceInformationLabel(
                    streams,
                    "${source.optString("Name")} ${source.optString("Path").ifBlank { optString("Path") }} ${source.optString("VideoType")}",
                )
            }
        },
        path = source.optString("Path").ifBlank { optString("Path") },
        container = source.optString("Container"),
        streams = streams,
    )
}

/**
 * Every value is read via optString, so numbers and nested objects become strings.
 */
internal fun JSONObject.stringMap(): Map<String, String> = keys().asSequence().associateWith { key -> optString(key) }

/**
 * A null array gives an empty list, and non-object entries are skipped.
 */
internal fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else
    buildList { for (index in 0 until length()) optJSONObject(index)?.let(::add) }

/**
 * The JvmName keeps this function from clashing on the JVM with the extension above, which has the
 * same signature.
 */
@JvmName("objectsOf")
internal fun objects(array: JSONArray?): List<JSONObject> = array.objects()
