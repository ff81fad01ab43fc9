/*
 * Parses a summary from a character stream into org.json objects under hard limits, and writes
 * such objects back out as JSON. read wraps the input in LimitedReader and then walks tokens
 * recursively through value. Nesting depth is capped at 32, arrays at 20,000 elements, and
 * duplicate object keys are rejected. write streams the tree through writeValue, which mirrors
 * value's type cases.
 */
package de.brasatra.hdsky.data

import android.util.JsonReader
import android.util.JsonToken
import android.util.JsonWriter
import java.io.Reader
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

internal object TvHybridJson {
    /**
     * Throws IllegalStateException when the root is not an object and IllegalArgumentException
     * when tokens follow it; use closes the reader and, through LimitedReader, the input.
     */
    fun read(input: Reader): JSONObject =
        JsonReader(LimitedReader(input)).use { reader ->
            (value(reader, 0) as? JSONObject ?: error("Invalid summary"))
                .also { require(reader.peek() == JsonToken.END_DOCUMENT) }
        }

    private fun value(reader: JsonReader, depth: Int): Any {
        require(depth < 32)
        return when (reader.peek()) {
            JsonToken.BEGIN_OBJECT -> JSONObject().also { item ->
                reader.beginObject()
                while (reader.hasNext()) {
                    val name = reader.nextName()
                    // Rejects duplicate names, because put would otherwise overwrite the first
                    // value without notice.
                    require(!item.has(name))
                    item.put(name, value(reader, depth + 1))
                }
                reader.endObject()
            }
            JsonToken.BEGIN_ARRAY -> JSONArray().also { array ->
                reader.beginArray()
                while (reader.hasNext()) {
                    // The check runs before each element, so 20,000 elements pass and the 20,001st
                    // throws.
                    require(array.length() < 20_000)
                    array.put(value(reader, depth + 1))
                }
                reader.endArray()
            }
            JsonToken.STRING -> reader.nextString()
            // Integers that fit a Long stay exact: "12" becomes 12L, while "1.5" or "1e30" fall
            // back to Double.
            JsonToken.NUMBER -> reader.nextString().let { raw ->
                raw.toLongOrNull() ?: raw.toDouble()
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            // JSONObject.NULL is stored because putting a real null would drop the key.
            JsonToken.NULL -> JSONObject.NULL.also { reader.nextNull() }
            else -> error("Invalid summary JSON")
        }
    }

    fun write(output: Writer, root: JSONObject) {
        // Flushes but never closes, so the caller keeps ownership of output.
        JsonWriter(output).also { writer -> writeValue(writer, root) }.flush()
    }

    private fun writeValue(writer: JsonWriter, value: Any?) {
        when (value) {
            null, JSONObject.NULL -> writer.nullValue()
            is JSONObject -> {
                writer.beginObject()
                value.keys().forEach { key ->
                    writer.name(key)
                    writeValue(writer, value[key])
                }
                writer.endObject()
            }
            is JSONArray -> {
                writer.beginArray()
                for (index in 0 until value.length()) writeValue(writer, value[index])
                writer.endArray()
            }
            is Boolean -> writer.value(value)
            is Number -> writer.value(value)
            else -> writer.value(value.toString())
        }
    }

    // Caps the total number of characters read from the summary.
    private class LimitedReader(private val delegate: Reader) : Reader() {
        private var count = 0L

        override fun read(buffer: CharArray, offset: Int, length: Int): Int {
            val read = delegate.read(buffer, offset, length)
            if (read > 0) {
                count += read
                // The cap is 33,554,432 characters; an end-of-stream -1 or a zero-length read
                // leaves count unchanged.
                require(count <= 32L * 1024 * 1024) { "Summary exceeds limit" }
            }
            return read
        }

        override fun close() = delegate.close()
    }
}
