/*
 * Keeps a small set of wide hero images per owner in app-private storage and restores them on a
 * later start. `refresh` chooses artworks from the category lists, writes each as a JPEG through
 * AtomicFile, then writes a JSON manifest listing the files and trimmed items. `restore` reads
 * that manifest back and decodes each listed image. Images are committed before the manifest, and
 * stale files are deleted only after it, so the manifest on disk always points at files that
 * exist.
 */
package de.brasatra.hdsky.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.AtomicFile
import de.brasatra.hdsky.model.EmbyMediaItem
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal class EmbyHeroArtworkStore(
    private val context: Context,
    owner: String,
) {
    /**
     * Each owner gets its own directory named by digest(owner), so different owners never share
     * files.
     */
    private val root = File(context.filesDir, "emby-hero/${digest(owner)}")
    private val manifest: AtomicFile
        get() = AtomicFile(File(root, "selection.json"))

    suspend fun restore(): List<EmbyHeroArtwork> = withContext(Dispatchers.IO) {
        // Any thrown error, including one malformed entry or a missing manifest, makes the whole
        // result empty.
        runCatching {
            val entries = JSONArray(manifest.openRead().bufferedReader().use { it.readText() })
            (0 until entries.length()).mapNotNull { index ->
                val entry = entries.getJSONObject(index)
                val file = File(root, entry.getString("file"))
                // Drops names that resolve outside root, such as "../x.jpg".
                if (file.parentFile?.canonicalPath != root.canonicalPath) return@mapNotNull null
                // This first decode reads only the dimensions, so the sample size is chosen before
                // a full bitmap is allocated.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.path, bounds)
                val image = BitmapFactory.decodeFile(
                    file.path,
                    BitmapFactory.Options().apply {
                        inSampleSize = heroDecodeSample(bounds.outWidth, bounds.outHeight)
                    },
                ) ?: return@mapNotNull null
                // Only clearly wide images pass: 1920x1080 passes (1080 * 1.25 = 1350), while
                // 1000x800 is dropped (800 * 1.25 = 1000).
                if (image.width <= image.height * 1.25) return@mapNotNull null
                EmbyHeroArtwork(entry.getJSONObject("item").toEmbyCachedMediaItem(), image)
            }
        }.getOrDefault(emptyList())
    }

    suspend fun refresh(
        categories: List<List<List<EmbyMediaItem>>>,
        previous: List<EmbyHeroArtwork>,
    ): List<EmbyHeroArtwork> = withContext(Dispatchers.IO) {
        // With nothing to choose from, the previous artworks stay and the disk is untouched.
        if (categories.all { it.isEmpty() }) return@withContext previous
        // First loadable artwork of each section, at most two per category.
        val artworks = buildList {
            categories.forEach { sections ->
                var added = 0
                // The inner break takes at most one artwork per section; break@sectionLoop caps
                // each category at two.
                sectionLoop@ for (section in sections) {
                    ensureActive()
                    for (item in section) {
                        val image = loadLandscapeArtwork(context, item) ?: continue
                        add(EmbyHeroArtwork(item, image))
                        added++
                        if (added == 2) break@sectionLoop
                        break
                    }
                }
            }
        }
        ensureActive()
        if (artworks.isEmpty()) return@withContext previous
        // Images are compared by identity, so the write is skipped only when the same Bitmap
        // objects come back in the same order.
        if (
            artworks.size == previous.size &&
            artworks.zip(previous).all { (new, old) ->
                new.item.id == old.item.id &&
                    new.item.backdropUrl == old.item.backdropUrl &&
                    new.image === old.image
            }
        ) return@withContext artworks

        root.mkdirs()
        val entries = JSONArray()
        artworks.forEach { artwork ->
            val file = "${digest(artwork.item.id + artwork.item.backdropUrl + artwork.item.dateCreated)}.jpg"
            val fileOperation = AtomicFile(File(root, file))
            val output = try {
                fileOperation.startWrite()
            } catch (e: IOException) {
                // Any failed image write abandons the refresh, leaving the old manifest and its
                // files valid.
                return@withContext previous
            }
            try {
                // check turns a false result from compress into an exception, so failWrite runs.
                check(artwork.image.compress(Bitmap.CompressFormat.JPEG, heroJpegQuality, output))
                fileOperation.finishWrite(output)
            } catch (e: Exception) {
                fileOperation.failWrite(output)
                return@withContext previous
            }
            // The cached item keeps no image URLs or lists.
            entries.put(JSONObject()
                .put("file", file)
                .put(
                    "item",
                    artwork.item.copy(
                        backdropUrl = "",
                        posterUrl = "",
                        landscapeUrls = emptyList(),
                    ).toEmbyCacheJson(),
                ))
        }
        ensureActive()
        val manifestOperation = try {
            manifest.startWrite()
        } catch (e: IOException) {
            return@withContext previous
        }
        try {
            manifestOperation.write(entries.toString().toByteArray())
            manifest.finishWrite(manifestOperation)
        } catch (e: Exception) {
            manifest.failWrite(manifestOperation)
            return@withContext previous
        }
        // Runs after the manifest commit, so a failure at any earlier step never removes files the
        // old manifest still lists.
        val keep = (0 until entries.length()).map { entries.getJSONObject(it).getString("file") }.toSet()
        root.listFiles()?.forEach { if (it.extension == "jpg" && it.name !in keep) it.delete() }
        artworks
    }

    private companion object {
        const val heroJpegQuality = 92
    }
}
