/*
 * Opens the directory database for one session and scope, filling it from a legacy snapshot file
 * when it has no version yet. An existing database is returned only if its metadata matches the
 * scope's server key and root set. A snapshot is attached, validated and copied in one
 * transaction, then checked the same way. The check callback runs between steps, and anything it
 * throws rolls the copy back.
 */
package de.brasatra.hdsky.data.directory

import android.content.Context
import de.brasatra.hdsky.data.TvHybridScope
import de.brasatra.hdsky.data.tvLegacyDirectoryIdentity
import de.brasatra.hdsky.data.tvPublicCacheIdentity
import de.brasatra.hdsky.model.EmbySession
import org.json.JSONArray
import java.io.File

internal fun openTvPublicDirectory(
    context: Context,
    session: EmbySession,
    scope: TvHybridScope,
    check: () -> Unit = {},
): TvDirectoryDatabase {
    val target = TvDirectoryDatabase(context, tvPublicCacheIdentity(session, scope))
    try {
        // A non-null version means the database is already populated, so only its scope is
        // verified.
        if (target.version() !=null) {
            requireDirectoryScope(target, scope)
            return target
        }
        val legacy = context.getDatabasePath(
            "tv-directory-v1-${tvLegacyDirectoryIdentity(session, scope)}.db",
        )
        // With no legacy file, the empty target is returned as it is.
        if (legacy.isFile) migrateDirectorySnapshot(target, legacy, scope, check)
        return target
    } catch (error: Throwable) {
        target.close()
        throw error
    }
}

private fun requireDirectoryScope(target: TvDirectoryDatabase, scope: TvHybridScope) {
    val metadata = target.readableDatabase
        .rawQuery("SELECT key,value FROM metadata", null)
        .use { cursor ->
            buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
        }
    require(metadata["serverKey"] == scope.serverKey)
    val roots = JSONArray(checkNotNull(metadata["rootIDs"]))
    // Roots are compared as a set, so ["b","a"] matches {"a","b"}.
    require(List(roots.length()) { roots.getString(it) }.toSet() == scope.roots)
}

/**
 * Copies a legacy directory snapshot into [target] inside one transaction.
 * Returns false when the snapshot does not belong to [scope]; throws when it is inconsistent.
 */
internal fun migrateDirectorySnapshot(
    target: TvDirectoryDatabase,
    legacy: File,
    scope: TvHybridScope,
    check: () -> Unit = {},
): Boolean {
    val db = target.writableDatabase
    // The snapshot is attached before the transaction begins, since SQLite cannot attach inside
    // one; the outer finally always detaches it.
    db.execSQL("ATTACH DATABASE ? AS legacy", arrayOf(legacy.absolutePath))
    try {
        db.beginTransaction()
        try {
            check()
            val metadata = db.rawQuery("SELECT key,value FROM legacy.metadata", null).use { cursor ->
                buildMap { while (cursor.moveToNext()) put(cursor.getString(0), cursor.getString(1)) }
            }
            // Returning false leaves the transaction unmarked, so endTransaction rolls it back.
            val version = metadata["version"] ?: return false
            if (version.isBlank() || metadata["serverKey"] != scope.serverKey) return false
            val rawRoots = metadata["rootIDs"] ?: return false
            val rawRootArray = JSONArray(rawRoots)
            val rawRootIds = List(rawRootArray.length()) { index -> rawRootArray.getString(index) }
            val roots = rawRootIds.toSet()
            // Duplicate roots are rejected: ["a","a"] has size 2 but its set has size 1.
            if (rawRootIds.size != roots.size || roots != scope.roots) return false
            val quick = db.rawQuery("PRAGMA legacy.quick_check", null).use { cursor ->
                cursor.moveToFirst() && cursor.getString(0) == "ok"
            }
            if (!quick) throw IllegalArgumentException("旧目录一致性校验失败")
            // Only blobs referenced by an active digest are copied.
            db.execSQL(
                "INSERT OR REPLACE INTO blobs " +
                    "SELECT b.* FROM legacy.blobs b JOIN legacy.active a ON a.digest=b.digest",
            )
            db.execSQL("INSERT INTO active SELECT * FROM legacy.active")
            db.execSQL("INSERT INTO aliases SELECT * FROM legacy.aliases")
            db.execSQL("INSERT INTO metadata SELECT * FROM legacy.metadata")
            val imported = db.rawQuery("SELECT COUNT(*) FROM aliases", null).use { cursor ->
                cursor.moveToFirst()
                cursor.getLong(0)
            }
            val declaredCount = metadata["resourceCount"]
            // The alias count must be positive and equal the declared resourceCount, or every
            // insert rolls back.
            require(
                imported > 0L &&
                    declaredCount != null &&
                    imported == declaredCount.toLong(),
            )
            val digests = db.rawQuery("SELECT digest FROM active", null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getString(0))
                }
            }
            // Every active digest must resolve through the target.
            digests.forEach { digest ->
                check()
                if (!target.contains(digest)) throw IllegalArgumentException("旧目录作品校验失败")
            }
            // The metadata just copied must pass the same scope check that runs on a later open.
            requireDirectoryScope(target, scope)
            check()
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    } finally {
        db.execSQL("DETACH DATABASE legacy")
    }
}
