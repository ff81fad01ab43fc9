/*
 * Stores blobs keyed by their hash and switches a set of works live in one transaction, mapping
 * item IDs to works and works to blob digests. Callers stage bodies with stage, may trim leftovers
 * with pruneStages, then call activate. lookup and page resolve an item through aliases to active
 * to blobs, and page fills the page index for that work when the index has no answer. readBody
 * re-hashes every blob before returning it, so a row whose bytes do not match its digest reads as
 * absent.
 */
package de.brasatra.hdsky.data.directory

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import org.json.JSONException
import org.json.JSONObject

/**
 * The key is part of the file name, so each distinct key gets its own database file.
 */
internal class TvDirectoryDatabase(
    context: Context,
    key: String
) : SQLiteOpenHelper(context, "tv-directory-v1-$key.db", null, 1) {
    init {
        setWriteAheadLoggingEnabled(true)
    }

    override fun onConfigure(db: SQLiteDatabase) {
        // Enforces the REFERENCES clauses from onCreate: an active row must point at an existing
        // blob and an alias at an existing active work.
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE blobs(digest TEXT PRIMARY KEY,body BLOB NOT NULL)")
        db.execSQL("CREATE TABLE active(work TEXT PRIMARY KEY,digest TEXT NOT NULL REFERENCES blobs(digest))")
        db.execSQL("CREATE TABLE aliases(item TEXT PRIMARY KEY,work TEXT NOT NULL REFERENCES active(work))")
        db.execSQL("CREATE TABLE metadata(key TEXT PRIMARY KEY,value TEXT NOT NULL)")
    }

    /**
     * Only version 1 exists, so any upgrade request throws instead of migrating.
     */
    override fun onUpgrade(
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) = error("Unsupported directory schema")

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        // Runs on every open, before any query in this class.
        TvDirectoryPageIndex.ensure(db)
    }

    fun workFor(item: String): String? = readableDatabase.rawQuery(
        "SELECT work FROM aliases WHERE item=?",
        arrayOf(item)
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }

    /**
     * Returns null both when the item has no active alias and when readBody rejects the stored
     * bytes.
     */
    fun lookup(item: String): ByteArray? {
        val db = readableDatabase
        val digest: String = db.rawQuery(
            "SELECT a.digest FROM active a JOIN aliases x ON x.work=a.work WHERE x.item=?",
            arrayOf(item)
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            cursor.getString(0)
        }
        return readBody(db, digest)
    }

    /**
     * On an index miss it loads the item's active blob, indexes that whole work inside a
     * transaction and reads again, so later calls for the same work hit the index. check runs
     * after the blob is read and is passed into staging; if it throws, the transaction rolls back.
     */
    fun page(
        item: String,
        season: Int?,
        number: Int,
        episode: Int?,
        check: () -> Unit = {}
    ): JSONObject? {
        val db = readableDatabase
        TvDirectoryPageIndex.read(
            db,
            item,
            season,
            number,
            episode
        )?.let { return it }
        val writable = writableDatabase
        val work = writable.rawQuery(
            "SELECT a.work,a.digest FROM active a JOIN aliases x ON x.work=a.work WHERE x.item=?",
            arrayOf(item)
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else cursor.getString(0) to cursor.getString(1)
        } ?: return null
        val body = readBody(writable, work.second) ?: return null
        check()
        // Built with no item IDs, only the work ID, digest and body size.
        val descriptor = DirectoryWork(work.first, work.second, emptySet(), body.size)
        writable.beginTransaction()
        try {
            TvDirectoryPageIndex.stage(writable, descriptor, body, check)
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        return TvDirectoryPageIndex.read(
            writable,
            item,
            season,
            number,
            episode
        )
    }

    fun contains(digest: String): Boolean =
        readBody(readableDatabase, digest) != null

    /**
     * The insert creates the row if absent and the update overwrites its body, so restaging a
     * digest replaces its bytes. The require throws when the body's hash differs from the digest.
     */
    fun stage(digest: String, body: ByteArray) {
        require(TvDirectoryCodec.hash(body) == digest)
        val db = writableDatabase
        db.execSQL("INSERT OR IGNORE INTO blobs(digest,body) VALUES(?,?)", arrayOf(digest, body))
        db.execSQL("UPDATE blobs SET body=? WHERE digest=?", arrayOf(body, digest))
    }

    fun version(): String? = readableDatabase.rawQuery(
        "SELECT value FROM metadata WHERE key='version'", null
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    /**
     * Deletes blobs that are neither active nor in keep. The keep set goes into a scratch table so
     * one DELETE can test it, and all of it runs in one transaction that a throwing check rolls
     * back.
     */
    fun pruneStages(keep: Set<String>, check: () -> Unit) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS retained(digest TEXT PRIMARY KEY)")
            db.delete("retained", null, null)
            keep.forEach { digest ->
                check()
                db.execSQL("INSERT INTO retained(digest) VALUES(?)", arrayOf(digest))
            }
            db.execSQL(
                "DELETE FROM blobs WHERE digest NOT IN (SELECT digest FROM active) AND digest NOT IN (SELECT digest FROM retained)"
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    @Throws(JSONException::class)
    fun activate(
        works: List<DirectoryWork>,
        metadata: JSONObject,
        check: () -> Unit = {},
        indexPages: Boolean = false,
        aliases: (ByteArray) -> Set<String>
    ) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            require(works.map { it.id }.toSet().size == works.size)
            // Aliases go first because they reference active rows and foreign keys are enforced.
            db.delete("aliases", null, null)
            db.delete("active", null, null)
            works.forEach { work ->
                val body = readBody(db, work.digest)
                    ?: error("Missing or corrupt staged work")
                db.execSQL(
                    "INSERT INTO active(work,digest) VALUES(?,?)",
                    arrayOf(work.id, work.digest)
                )
                val ids = aliases(body)
                // Every item ID the work declares must be among the aliases taken from its body.
                require(ids.containsAll(work.itemIDs))
                if (indexPages) {
                    TvDirectoryPageIndex.stage(db, work, body) { check() }
                }
                ids.forEach { item ->
                    db.execSQL("INSERT INTO aliases(item,work) VALUES(?,?)", arrayOf(item, work.id))
                }
            }
            val aliasCount = db.rawQuery("SELECT COUNT(*) FROM aliases", null).use { cursor ->
                cursor.moveToFirst()
                cursor.getLong(0)
            }
            // If three works yield 4, 2 and 1 aliases, resourceCount must be 7, or the whole
            // activation rolls back.
            require(aliasCount == metadata.getLong("resourceCount")) { "Directory ID set incomplete" }
            metadata.keys().forEach { key ->
                db.execSQL(
                    "INSERT OR REPLACE INTO metadata(key,value) VALUES(?,?)",
                    arrayOf(key, metadata.get(key).toString())
                )
            }
            TvDirectoryPageIndex.prune(db)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after the commit, outside the transaction, and drops every blob no longer active,
        // including blobs pruneStages kept.
        db.execSQL("DELETE FROM blobs WHERE digest NOT IN (SELECT digest FROM active)")
    }

    // Reads the blob in 256 KiB chunks and returns it only if its hash matches the digest.
    private fun readBody(db: SQLiteDatabase, digest: String): ByteArray? {
        val size = db.rawQuery("SELECT length(body) FROM blobs WHERE digest=?", arrayOf(digest))
            .use { cursor ->
                if (!cursor.moveToFirst()) return null
                cursor.getInt(0)
            }
        // Empty or oversized bodies throw instead of returning null.
        require(size in 1..TvDirectoryCodec.MAX_BODY)
        val body = ByteArray(size)
        var offset = 0
        while (offset < size) {
            // substr on a blob counts from 1, hence offset + 1. A 600000-byte body is read at 1,
            // 262145 and 524289, and the last chunk holds 75712 bytes.
            val chunk = db.rawQuery(
                "SELECT substr(body,?,262144) FROM blobs WHERE digest=?",
                arrayOf((offset + 1).toString(), digest)
            ).use { cursor ->
                require(cursor.moveToFirst())
                cursor.getBlob(0)
            }
            // A zero-length chunk would loop forever, and an oversized one would overrun the
            // buffer.
            require(chunk.isNotEmpty() && chunk.size + offset <= size)
            chunk.copyInto(body, offset)
            offset += chunk.size
        }
        return body.takeIf { TvDirectoryCodec.hash(it) == digest }
    }
}
