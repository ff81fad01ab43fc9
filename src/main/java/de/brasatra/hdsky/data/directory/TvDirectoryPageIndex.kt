/*
 * Splits a TV work's JSON payload into one header and per-season page slices of up to 30 episodes,
 * stores each in SQLite with its hash, and later reassembles a requested page. ensure must run
 * first to create the tables. stage writes, for one work and digest, the header, the slices and a
 * map from each episode to its season and page. read resolves an item to its active work through
 * the active and aliases tables, picks the season and page, checks both stored hashes and merges
 * the slice's seasons into the header. prune drops rows whose work and digest are no longer
 * active.
 */
package de.brasatra.hdsky.data.directory

import android.database.sqlite.SQLiteDatabase
import de.brasatra.hdsky.data.objects
import de.brasatra.hdsky.data.tvDirectoryDetailPage
import org.json.JSONArray
import org.json.JSONObject

internal object TvDirectoryPageIndex {
    private const val MAX_BODY_BYTES = 8 * 1024 * 1024
    private const val EPISODES_PER_PAGE = 30

    fun ensure(db: SQLiteDatabase) {
        // Slices are keyed by season and page, so one digest holds many pages per season.
        db.execSQL("CREATE TABLE IF NOT EXISTS public_page_slices(work TEXT,digest TEXT,season INTEGER,page INTEGER,hash TEXT,body BLOB,PRIMARY KEY(work,digest,season,page))")
        db.execSQL("CREATE TABLE IF NOT EXISTS public_page_headers(work TEXT,digest TEXT,hash TEXT,body BLOB,PRIMARY KEY(work,digest))")
        db.execSQL("DROP TABLE IF EXISTS public_pages")
        db.execSQL("CREATE TABLE IF NOT EXISTS page_locations(item TEXT,work TEXT,digest TEXT,season INTEGER,number INTEGER,page INTEGER,PRIMARY KEY(item,work,digest))")
    }

    fun stage(db: SQLiteDatabase, work: DirectoryWork, bytes: ByteArray, check: () -> Unit) {
        // Any existing slice for this work and digest means the digest is already staged, so
        // staging it again writes nothing; a new digest gets fresh rows.
        if (db.rawQuery("SELECT 1 FROM public_page_slices WHERE work=? AND digest=? LIMIT 1", arrayOf(work.id, work.digest)).use { it.moveToFirst() }) return
        val payload = JSONObject(bytes.toString(Charsets.UTF_8))
        val sourceSeasons = payload.optJSONArray("seasons").objects()
        val header = tvDirectoryDetailPage(payload, work.digest, Int.MIN_VALUE, 0, null).toString().toByteArray()
        require(header.size <= MAX_BODY_BYTES)
        db.execSQL("INSERT OR REPLACE INTO public_page_headers(work,digest,hash,body) VALUES(?,?,?,?)", arrayOf(work.id, work.digest, TvDirectoryCodec.hash(header), header))
        // A payload without seasons gets the single season -1, which still yields one empty page
        // because pages never drops below 1.
        val seasonNumbers = sourceSeasons.map { it.getInt("indexNumber") }.distinct().sorted().ifEmpty { listOf(-1) }
        for (seasonNumber in seasonNumbers) {
            val working = sourceSeasons.filter { it.getInt("indexNumber") == seasonNumber }
            val episodes = working.flatMap { it.getJSONArray("episodes").objects() }
            // Episodes with a positive IndexNumber sort first by number (false sorts before true),
            // then the rest by Id; distinct keys let episodes sharing a number count once toward
            // paging.
            val keys = episodes.sortedWith(compareBy<JSONObject> { it.optInt("IndexNumber") <= 0 }.thenBy { it.optInt("IndexNumber") }.thenBy { it.getString("Id") }).map(::stageKey).distinct()
            // Ceiling division: 61 keys give (61 + 29) / 30 = 3 pages, and 0 keys still give 1.
            val pages = maxOf(1, (keys.size + EPISODES_PER_PAGE - 1) / EPISODES_PER_PAGE)
            for (page in 0 until pages) {
                // check runs before every page and location write, so an exception it throws stops
                // staging midway.
                check()
                // Season -1 is passed as null here.
                val detail = tvDirectoryDetailPage(payload, work.digest, seasonNumber.takeIf { it >= 0 }, page, null)
                // Only the season being staged is kept from the detail page.
                val seasons = detail.getJSONArray("seasons").objects().filter { it.getInt("indexNumber") == seasonNumber }
                val pageBytes = JSONObject().put("seasons", JSONArray(seasons)).toString().toByteArray()
                require(pageBytes.size <= MAX_BODY_BYTES)
                db.execSQL("INSERT INTO public_page_slices(work,digest,season,page,hash,body) VALUES(?,?,?,?,?,?)", arrayOf(work.id, work.digest, seasonNumber, page, TvDirectoryCodec.hash(pageBytes), pageBytes))
            }
            // A key's position divided by 30 gives its page: the 31st key, index 30, lands on page
            // 1.
            val pageByKey = keys.withIndex().associate { it.value to it.index / EPISODES_PER_PAGE }
            for (episode in episodes) {
                check()
                // Episodes sharing a key share a page, and getValue cannot miss because every
                // episode's key is in keys.
                db.execSQL("INSERT OR REPLACE INTO page_locations(item,work,digest,season,number,page) VALUES(?,?,?,?,?,?)", arrayOf(episode.getString("Id"), work.id, work.digest, seasonNumber, episode.optInt("IndexNumber"), pageByKey.getValue(stageKey(episode))))
            }
        }
    }

    /**
     * A positive IndexNumber gives "episode:<n>"; otherwise the Id is used, so IndexNumber 0 with
     * Id "x" gives "id:x".
     */
    private fun stageKey(episode: JSONObject) = episode.optInt("IndexNumber").takeIf { it > 0 }?.let { "episode:$it" } ?: "id:${episode.getString("Id")}"

    fun read(db: SQLiteDatabase, item: String, requestedSeason: Int?, page: Int, episode: Int?): JSONObject? {
        // An item with no alias to an active work yields null.
        val activeWork = db.rawQuery("SELECT a.work,a.digest FROM active a JOIN aliases x ON x.work=a.work WHERE x.item=?", arrayOf(item)).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null } ?: return null

        var season = requestedSeason
        var pageIndex = page
        // With an episode number, the lookup uses season and number, with -1 when no season is
        // given; without one, it uses the item id. If no row matches, the requested season and
        // page stay.
        if (season == null || episode != null) {
            val location = if (episode != null) db.rawQuery("SELECT season,page FROM page_locations WHERE work=? AND digest=? AND season=? AND number=? LIMIT 1", arrayOf(activeWork.first, activeWork.second, (requestedSeason ?: -1).toString(), episode.toString())) else db.rawQuery("SELECT season,page FROM page_locations WHERE work=? AND digest=? AND item=? LIMIT 1", arrayOf(activeWork.first, activeWork.second, item))
            location.use { if (it.moveToFirst()) { season = it.getInt(0); pageIndex = it.getInt(1) } }
        }
        // With no season known, the lowest staged season is used, and null is returned if none
        // exists.
        val resolvedSeason = season ?: db.rawQuery("SELECT MIN(season) FROM public_page_slices WHERE work=? AND digest=?", arrayOf(activeWork.first, activeWork.second)).use { if (it.moveToFirst() && !it.isNull(0)) it.getInt(0) else null } ?: return null

        val pageBytes = db.readBytes("public_page_slices", "work=? AND digest=? AND season=? AND page=?", arrayOf(activeWork.first, activeWork.second, resolvedSeason.toString(), pageIndex.toString())) ?: return null
        val headerBytes = db.readBytes("public_page_headers", "work=? AND digest=?", arrayOf(activeWork.first, activeWork.second)) ?: return null
        val header = JSONObject(headerBytes.toString(Charsets.UTF_8))
        // The header's contentVersion must equal the active digest, or IllegalArgumentException is
        // thrown.
        require(header.getString("contentVersion") == activeWork.second)
        val pageSeasons = JSONObject(pageBytes.toString(Charsets.UTF_8)).getJSONArray("seasons").objects()
        if (pageSeasons.isNotEmpty()) {
            // Seasons from the page slice replace the header's seasons with the same number.
            val pageSeasonNumbers = pageSeasons.map { it.getInt("indexNumber") }.toSet()
            val merged = header.getJSONArray("seasons").objects().filter { it.getInt("indexNumber") !in pageSeasonNumbers } + pageSeasons
            header.put("seasons", JSONArray(merged))
        }
        return header
    }

    private fun SQLiteDatabase.readBytes(table: String, where: String, arguments: Array<String>): ByteArray? {
        // Length and hash are read first so the buffer can be sized; a missing row returns null.
        val metadata = rawQuery("SELECT length(body),hash FROM $table WHERE $where", arguments).use { cursor -> if (!cursor.moveToFirst()) return null else cursor.getInt(0) to cursor.getString(1) }
        val size = metadata.first
        val expected = metadata.second
        // Empty bodies and bodies over 8 MiB are rejected.
        require(size in 1..MAX_BODY_BYTES)
        val output = ByteArray(size)
        var offset = 0
        val chunkSize = 256 * 1024
        // The body is read in chunks and checked against the stored hash.
        while (offset < size) {
            // SQLite substr is 1-based, hence offset + 1; the offset argument comes first to match
            // the placeholder order.
            val chunk = rawQuery("SELECT substr(body,?,$chunkSize) FROM $table WHERE $where", arrayOf((offset + 1).toString()) + arguments).use { cursor ->
                require(cursor.moveToFirst())
                cursor.getBlob(0)
            }
            // Every chunk must advance the offset without passing size, so the loop cannot spin or
            // overflow the buffer.
            require(chunk.isNotEmpty() && offset + chunk.size <= size)
            chunk.copyInto(output, offset)
            offset += chunk.size
        }
        // A hash mismatch throws instead of returning the bytes.
        require(TvDirectoryCodec.hash(output) == expected)
        return output
    }

    fun prune(db: SQLiteDatabase) {
        for (table in listOf("public_page_slices", "public_page_headers", "page_locations")) {
            // Each table is cleared of rows whose work and digest pair is absent from active.
            db.execSQL("DELETE FROM $table WHERE NOT EXISTS(SELECT 1 FROM active a WHERE a.work=$table.work AND a.digest=$table.digest)")
        }
    }
}
