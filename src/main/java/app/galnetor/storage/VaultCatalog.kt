/*
 * SQLite catalog with two tables: file records keyed by scope and id, and ignored backup entries
 * keyed by scope, URI and hash. The ignored table arrived in schema version 2, so onCreate and
 * onUpgrade share createIgnored. save and list are synchronized on the helper, while the other
 * methods use the database directly. find reads through list, so it sees the same newest-first
 * data.
 */
package app.galnetor.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class VaultCatalog(context: Context) : SQLiteOpenHelper(context, "galnetor-catalog.db", null, 2) {
    private fun createIgnored(db: SQLiteDatabase) {
        // IF NOT EXISTS makes this harmless when both onCreate and onUpgrade reach it.
        db.execSQL("CREATE TABLE IF NOT EXISTS ignored_backups(scope TEXT NOT NULL,uri TEXT NOT NULL,hash TEXT NOT NULL,PRIMARY KEY(scope,uri,hash))")
    }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE files(scope TEXT NOT NULL,id TEXT NOT NULL,name TEXT NOT NULL,mime TEXT NOT NULL,uri TEXT NOT NULL,remote TEXT NOT NULL,bytes INTEGER NOT NULL,hash TEXT NOT NULL,modified INTEGER NOT NULL,cloudOnly INTEGER NOT NULL,PRIMARY KEY(scope,id))")
        createIgnored(db)
    }
    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) {
        // Databases created at version 1 only lack the ignored table, so upgrading just adds it.
        if (old < 2) createIgnored(db)
    }
    /**
     * Inserts or replaces the record for scope and id, throwing IllegalStateException if the
     * insert fails.
     */
    @Synchronized fun save(file: ArchivedFile) {
        val record = ContentValues().apply {
            put("scope", file.scope); put("id", file.id); put("name", file.name); put("mime", file.mime)
            put("uri", file.uri); put("remote", file.remote); put("bytes", file.bytes); put("hash", file.hash)
            put("modified", file.modified); put("cloudOnly", if (file.cloudOnly) 1 else 0)
        }
        writableDatabase.let {
            it.beginTransaction()
            try {
                // Keep a single row per remote object within the scope.
                it.delete("files", "scope=? AND remote=? AND id!=?", arrayOf(file.scope, file.remote, file.id))
                // CONFLICT_REPLACE overwrites an existing row with the same scope and id instead
                // of failing.
                if (it.insertWithOnConflict("files", null, record, SQLiteDatabase.CONFLICT_REPLACE) < 0) error("No se pudo guardar la ficha del archivo")
                // Marking success before endTransaction commits both the delete and the insert
                // together; a throw rolls back both.
                it.setTransactionSuccessful()
            } finally { it.endTransaction() }
        }
    }
    /**
     * Returns every record in the scope, newest modification first; cloudOnly is stored as 1 or 0
     * and read back as a boolean.
     */
    @Synchronized fun list(scope: String): List<ArchivedFile> = readableDatabase.query("files", null, "scope=?", arrayOf(scope), null, null, "modified DESC").use { c ->
        buildList {
            while (c.moveToNext()) add(ArchivedFile(
                c.getString(c.getColumnIndexOrThrow("scope")), c.getString(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("name")), c.getString(c.getColumnIndexOrThrow("mime")),
                c.getString(c.getColumnIndexOrThrow("uri")), c.getString(c.getColumnIndexOrThrow("remote")),
                c.getLong(c.getColumnIndexOrThrow("bytes")), c.getString(c.getColumnIndexOrThrow("hash")),
                c.getLong(c.getColumnIndexOrThrow("modified")), c.getLong(c.getColumnIndexOrThrow("cloudOnly")) == 1L
            ))
        }
    }
    /**
     * Loads the whole scope and searches it in memory, returning null when the id is absent.
     */
    fun find(scope: String, id: String) = list(scope).firstOrNull { it.id == id }
    fun remove(scope: String, id: String) { writableDatabase.delete("files", "scope=? AND id=?", arrayOf(scope, id)) }
    /**
     * Records that a backup for this URI and hash should be skipped; blank URIs are not stored.
     */
    fun ignore(scope: String, uri: String, hash: String) {
        if (uri.isBlank()) return
        // CONFLICT_IGNORE keeps the existing row when the same triple is added again.
        writableDatabase.insertWithOnConflict(
            "ignored_backups",
            null,
            ContentValues().apply { put("scope", scope); put("uri", uri); put("hash", hash) },
            SQLiteDatabase.CONFLICT_IGNORE
        )
    }
    /**
     * True only when a row matches scope, URI and hash exactly.
     */
    fun isIgnored(scope: String, uri: String, hash: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM ignored_backups WHERE scope=? AND uri=? AND hash=? LIMIT 1",
        arrayOf(scope, uri, hash)
    ).use { it.moveToFirst() }
    /**
     * Removes every ignored entry for the scope, leaving file records untouched.
     */
    fun clearIgnored(scope: String) { writableDatabase.delete("ignored_backups", "scope=?", arrayOf(scope)) }
}
