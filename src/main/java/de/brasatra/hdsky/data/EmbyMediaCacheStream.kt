/*
 * Converts a media library cache between JSON text and model objects without holding the whole
 * document as one JSON tree. read pulls the top-level object token by token: it copies four small
 * fields into a header JSONObject and decodes library sections, navigation lists and favorites
 * into model lists. write does the reverse, printing the header's own fields and then appending
 * the three large arrays by hand. The header write receives is expected to have the same shape as
 * the one read returns, minus the array fields.
 */
package de.brasatra.hdsky.data

import android.util.JsonReader
import android.util.JsonToken
import de.brasatra.hdsky.model.EmbyLibrary
import de.brasatra.hdsky.model.EmbyLibrarySection
import de.brasatra.hdsky.model.EmbyMediaItem
import java.io.Reader
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

object EmbyMediaCacheStream {

    /**
     * Top-level fields may come in any order. Unknown keys are skipped, and a field that appears
     * twice overwrites its earlier value.
     */
    fun read(input: Reader): Parts = JsonReader(input).use { reader ->
        val header = JSONObject()
        val sections = mutableListOf<EmbyLibrarySection>()
        val navigation = linkedMapOf<String, List<EmbyMediaItem>>()
        var favorites = emptyList<EmbyMediaItem>()

        reader.beginObject()
        while (reader.hasNext()) {
            when (val name = reader.nextName()) {
                "version", "updatedAtMs", "libraries", "librarySettings" ->
                    header.put(name, value(reader))

                "librarySections" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // This starts with a blank id, so a section with no "library" field is
                        // dropped by the check below.
                        var library = EmbyLibrary("", "")
                        var mediaItems = emptyList<EmbyMediaItem>()
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "library" -> library = library(value(reader) as JSONObject)
                                "items" -> mediaItems = items(reader)
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        if (library.id.isNotBlank()) {
                            sections += EmbyLibrarySection(library, mediaItems)
                        }
                    }
                    reader.endArray()
                }

                "navigationItems" -> {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Entries with a missing or blank key are discarded. A repeated key keeps
                        // its last list but its first position in the linked map.
                        var key = ""
                        var mediaItems = emptyList<EmbyMediaItem>()
                        reader.beginObject()
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "key" -> key = reader.nextString()
                                "items" -> mediaItems = items(reader)
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        if (key.isNotBlank()) {
                            navigation[key] = mediaItems
                        }
                    }
                    reader.endArray()
                }

                "favoriteItems" -> favorites = items(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()

        Parts(header, sections, navigation, favorites)
    }

    fun write(
        output: Writer,
        header: JSONObject,
        snapshot: EmbyMediaLibraryCacheSnapshot
    ) {
        // Reopen the serialized header object and stream the large arrays after its fields.
        val prefix = header.toString().dropLast(1)
        output.append(prefix).append(",\"librarySections\":[")
        snapshot.librarySections.forEachIndexed { index, section ->
            if (index > 0) output.append(',')
            output.append("{\"library\":")
                .append(libraryJson(section.library).toString())
                .append(",\"items\":")
            writeItems(output, section.items)
            output.append('}')
        }
        output.append("],\"navigationItems\":[")
        snapshot.navigationItems.entries.forEachIndexed { index, (key, mediaItems) ->
            if (index > 0) output.append(',')
            // quote escapes the key so that any string produces a valid JSON member name.
            output.append("{\"key\":").append(JSONObject.quote(key)).append(",\"items\":")
            writeItems(output, mediaItems)
            output.append('}')
        }
        output.append("],\"favoriteItems\":")
        writeItems(output, snapshot.favoriteItems)
        output.append('}')
    }

    /**
     * Items are serialized one at a time, so only a single item's JSON text exists in memory at
     * any moment.
     */
    private fun writeItems(output: Writer, items: List<EmbyMediaItem>) {
        output.append('[')
        items.forEachIndexed { index, item ->
            if (index > 0) output.append(',')
            output.append(item.toEmbyCacheJson().toString())
        }
        output.append(']')
    }

    private fun items(reader: JsonReader): List<EmbyMediaItem> {
        val items = mutableListOf<EmbyMediaItem>()
        reader.beginArray()
        while (reader.hasNext()) {
            // Array elements that are not objects are skipped, as are decoded items whose id is
            // blank.
            val serialized = value(reader) as? JSONObject ?: continue
            val item = serialized.toEmbyCachedMediaItem()
            if (item.id.isNotBlank()) items += item
        }
        reader.endArray()
        return items
    }

    /**
     * Recursively rebuilds any JSON value as org.json types. Each nested object or array adds one
     * to depth, so input nested 64 levels deep throws IllegalStateException rather than recursing
     * without limit.
     */
    private fun value(reader: JsonReader, depth: Int = 0): Any {
        check(depth < MAX_JSON_DEPTH) { "媒体缓存嵌套过深" }
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> {
                val objectValue = JSONObject()
                reader.beginObject()
                while (reader.hasNext()) {
                    objectValue.put(reader.nextName(), value(reader, depth + 1))
                }
                reader.endObject()
                objectValue
            }

            JsonToken.BEGIN_ARRAY -> {
                val arrayValue = JSONArray()
                reader.beginArray()
                while (reader.hasNext()) {
                    arrayValue.put(value(reader, depth + 1))
                }
                reader.endArray()
                arrayValue
            }

            JsonToken.NULL -> {
                reader.nextNull()
                JSONObject.NULL
            }

            JsonToken.BOOLEAN -> reader.nextBoolean()
            // Numbers are read as text so that large integers stay exact. "1700000000000" becomes
            // a Long, while "2.5" falls back to a Double.
            JsonToken.NUMBER -> reader.nextString().let { it.toLongOrNull() ?: it.toDouble() }
            else -> reader.nextString()
        }
    }

    /**
     * optString returns an empty string for missing fields, which is what lets read drop a library
     * without an id. A missing locations array becomes an empty list.
     */
    private fun library(value: JSONObject): EmbyLibrary =
        EmbyLibrary(
            id = value.optString("id"),
            name = value.optString("name"),
            collectionType = value.optString("collectionType"),
            locations = value.optJSONArray("locations")?.let { array ->
                (0 until array.length()).map(array::optString)
            }.orEmpty()
        )

    /**
     * Writes the same four keys that library reads back.
     */
    private fun libraryJson(value: EmbyLibrary): JSONObject =
        JSONObject()
            .put("id", value.id)
            .put("name", value.name)
            .put("collectionType", value.collectionType)
            .put("locations", JSONArray(value.locations))

    /**
     * Holds read's result. The header holds only version, updatedAtMs, libraries and
     * librarySettings, and navigation keeps the order of the entries in the file.
     */
    data class Parts(
        val header: JSONObject,
        val sections: List<EmbyLibrarySection>,
        val navigation: Map<String, List<EmbyMediaItem>>,
        val favorites: List<EmbyMediaItem>
    )

    /**
     * Applies to the depth check in value. Nesting in the top-level structure itself is not
     * counted.
     */
    private const val MAX_JSON_DEPTH = 64
}
