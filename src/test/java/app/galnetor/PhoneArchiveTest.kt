/*
 * Exercises MainActivity's phone tab against a ContentProvider registered under the
 * external-storage authority, which serves files from the cache folder. phoneTab logs in over
 * HTTPS, grants DCIM and turns switches on. backupNow then queues the one-off backup work,
 * releases it through WorkManager's test driver and waits for it to end. Results are checked on
 * both sides: catalog rows, server receipts and previews, and whether the local original was
 * deleted when space is low. phoneTab must come first in each UI test, since it creates the
 * provider that storage, releaseRun and file depend on. ReleaseGuard and VaultCatalog are also
 * tested directly.
 */
package app.galnetor

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper.getTestDriver
import app.galnetor.storage.*
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLConnection
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import pcserver.PcServer

/** Phone folders and archiving through MainActivity against the stand-in; the phone's folder is [Storage], a temp folder. */
@RunWith(RobolectricTestRunner::class)
class PhoneArchiveTest {
    /**
     * Runs when the test instance is built, before the rule starts the activity.
     */
    init { PcServer.reset() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val context get() = rule.activity
    /**
     * Assigned in phoneTab, so reading it before phoneTab throws.
     */
    private lateinit var storage: Storage
    /**
     * Local path of a DCIM document. Storage's root is the cache folder, so primary:DCIM/name
     * resolves to this same file.
     */
    private fun file(name: String) = File(context.cacheDir, "DCIM/$name")

    /**
     * Waits up to 30 seconds until at least count nodes contain the text, so one label can be
     * awaited on several rows.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(30_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().size >= count }

    /**
     * Scrolls the scrollable container to the node first, since the button may lie beyond the
     * visible part.
     */
    private fun tap(text: String) {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    // Logs in over HTTPS, grants DCIM holding [files] (written an hour ago) with "Añadir carpeta", turns the first [switches] on.
    private fun phoneTab(files: Map<String, ByteArray>, switches: Int = 0) {
        // Registers the provider under AUTHORITY, so the tree URI built below resolves to it, and
        // roots it where file writes.
        storage = Robolectric.setupContentProvider(Storage::class.java, AUTHORITY).also { it.root = context.cacheDir }
        // The time set here is what query reports in COLUMN_LAST_MODIFIED.
        files.forEach { (name, bytes) -> file(name).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(System.currentTimeMillis() - 3_600_000) } }
        rule.onNode(hasSetTextAction() and hasText("Dirección del PC")).performTextReplacement("https://galnetor-pc.lan:8766")
        rule.onNode(hasSetTextAction() and hasText("Contraseña")).performTextReplacement("admin-password-1")
        rule.onNodeWithText("Entrar").performScrollTo().performClick()
        waitFor("Sesión iniciada") // the overview is in: the admin tab no longer moves the bar
        rule.onNodeWithText("Teléfono").performClick()
        tap("Añadir carpeta")
        // Answers the folder picker with a tree URI for primary:DCIM under AUTHORITY, the form the
        // system picker returns.
        val tree = Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:DCIM"))
        shadowOf(context).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, tree) }
        // Each added file shows one Solo dispositivo row, so waiting for files.size of them means
        // every file is listed.
        waitFor("Solo dispositivo", files.size)
        // Toggles are clicked by index in screen order. releaseRun passes 2 to turn on the first
        // two.
        repeat(switches) { rule.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
    }

    // Release and archiving on, low space (Robolectric's StatFs gets this disk's figures, the threshold goes above its free share).
    private fun releaseRun(name: String, changed: Boolean = false) {
        // Registers this disk's sizes for filesDir in 4096-byte blocks (the shift by 12 divides by
        // 4096), so StatFs on that path reports them.
        context.filesDir.run { ShadowStatFs.registerStats(this, (totalSpace shr 12).toInt(), (freeSpace shr 12).toInt(), (usableSpace shr 12).toInt()) }
        // commit() writes synchronously, so the threshold is stored before the app reads it.
        VaultSettings(context).prefs.edit().putInt("threshold", 100).commit()
        phoneTab(mapOf(name to name.toByteArray()), switches = 2)
        // Set once phoneTab has created the provider. reads counts openFile calls on this name
        // from then on, so the third open edits it.
        if (changed) storage.editOnThirdRead = name
        backupNow()
    }

    // "Respaldar ahora", the worker run once its network is there; the phone tab reads its rows again when the run ends.
    private fun backupNow() {
        tap("Respaldar ahora")
        val work = WorkManager.getInstance(context)
        // Exactly one work item must be queued under that unique name, or single() fails.
        val id = work.getWorkInfosForUniqueWork("galnetor-backup-now").get().single().id
        // The test driver holds constrained work until it is told the constraints are met, so this
        // call is what lets the run start.
        getTestDriver(context)!!.setAllConstraintsMet(id)
        // Waits for any final state, success or failure. The assertions that follow tell which.
        rule.waitUntil(60_000) { work.getWorkInfoById(id).get()!!.state.isFinished }
    }

    /**
     * Returns the saved connection and the catalog rows for its scope. The catalog is closed once
     * it has been listed.
     */
    private fun records() = VaultSettings(context).let { it.connection()!! to VaultCatalog(context).use { c -> c.list(it.scope(it.connection()!!)) } }

    @Test
    fun backupNowArchivesBothFilesAndGivesTheImageAVerifiedPreview() {
        // A real 40×30 PNG, so the app has an image it can build a thumbnail from.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        phoneTab(mapOf("nota.txt" to "hola".toByteArray(), "foto.png" to png))
        backupNow()
        // 0 MB released, since release is off in this run.
        waitFor("2 archivos verificados · 0 MB liberados"); waitFor("Último respaldo: ")
        waitFor("Dispositivo + nube", 2)
        val (connection, records) = records()
        assertEquals(listOf("foto.png", "nota.txt"), records.map { it.name }.sorted())
        for (record in records) file(record.name).readBytes().let {
            // The size and sha of the local bytes must equal the server's receipt for the record's
            // remote path.
            assertEquals(it.size.toLong() to sha(it), CloudHttp(connection).receipt(record.remote))
        }
        val image = records.single { it.mime == "image/png" }
        // Also from an address typed with a final slash, as the rows' thumbnails may ask.
        val preview = CloudHttp(connection.copy(address = connection.address + "/")).call("/api/preview", path = image.remote).use { it.body!!.bytes() }
        // The server's preview must be byte-identical to the thumbnail the phone cached for that
        // record.
        assertArrayEquals(thumbnailFile(context, image.scope, image.id).readBytes(), preview)
    }

    @Test
    fun forcedRunWithReleaseAndLowSpaceDeletesTheVerifiedOriginal() {
        // With release on and low space, the original is deleted through Storage.call and the row
        // turns cloud-only.
        releaseRun("video.mp4")
        waitFor("Solo nube")
        assertFalse(file("video.mp4").exists())
        assertTrue(records().second.single().cloudOnly)
    }

    @Test
    fun fileChangedAfterItsUploadIsNotReleased() {
        // The text is appended after the upload, so the check before release sees new content and
        // the original is kept.
        releaseRun("lista.txt", changed = true)
        waitFor("Dispositivo + nube")
        assertEquals("lista.txt y leche", file("lista.txt").readText())
        assertFalse(records().second.single().cloudOnly)
    }

    @Test
    fun releaseGuardNeedsEveryGate() {
        // A 64-character hash. The gate that uses a one-character hash shows that short hashes are
        // refused even when they all match.
        val h = "a".repeat(64)
        val t = true
        fun may(on: Boolean = t, release: Boolean = t, low: Boolean = t, https: Boolean = t, trees: Boolean = t, current: Boolean = t, size: Long = 5,
            hash: String = h, now: Long? = 5, nowHash: String? = h, remote: Long? = 5, remoteHash: String? = h, stable: Boolean = t) =
            ReleaseGuard.mayRelease(on, release, low, https, trees, current, size, hash, now, nowHash, remote, remoteHash, stable)
        // With every flag true and the sizes and hashes all matching, release is allowed.
        assertTrue(may())
        // Each entry breaks exactly one gate. The gates are: a flag off; size 0 even when all
        // sizes agree; equal but short hashes; a current size or hash that differs; a remote size
        // or hash that is missing; or an unstable file. Every one must refuse, and its index names
        // it in the failure message.
        listOf(may(on = false), may(release = false), may(low = false), may(https = false), may(trees = false), may(current = false),
            may(size = 0, now = 0, remote = 0), may(hash = "a", nowHash = "a", remoteHash = "a"), may(now = 6), may(nowHash = "b"),
            may(remote = null), may(remoteHash = null), may(stable = false),
        ).forEachIndexed { gate, allowed -> assertFalse("gate $gate", allowed) }
    }

    @Test
    fun catalogUpgradesVersionOneKeepingRowsAndIgnoresOnlyTheSameContent() {
        // A version-1 catalog: a files row and no ignored_backups table.
        VaultCatalog(context).use { it.save(ArchivedFile("s", "id", "a.txt", "text/plain", "content://a", "r", 1, "h", 5, false)) }
        context.openOrCreateDatabase("galnetor-catalog.db", 0, null).use { it.execSQL("DROP TABLE ignored_backups"); it.version = 1 }
        VaultCatalog(context).use { catalog ->
            assertEquals(listOf("a.txt"), catalog.list("s").map { it.name })
            // Ignoring the same entry twice must not fail.
            repeat(2) { catalog.ignore("s", "content://a", "h") }
            // An ignore with an empty uri, which the check below must not match.
            catalog.ignore("s", "", "h")
            assertTrue(catalog.isIgnored("s", "content://a", "h"))
            // A match needs the same scope, uri and hash, and the empty-uri ignore matches
            // nothing.
            assertFalse(catalog.isIgnored("s", "content://a", "otro") || catalog.isIgnored("t", "content://a", "h") || catalog.isIgnored("s", "", "h"))
            // Clearing a scope removes its ignores.
            catalog.clearIgnored("s")
            assertFalse(catalog.isIgnored("s", "content://a", "h"))
        }
    }

    /** Shared storage as Android's external-storage provider answers DocumentFile: documents "primary:<path>" under [root]. */
    class Storage : ContentProvider() {
        /**
         * Every document id is resolved to a path under this folder.
         */
        lateinit var root: File
        var editOnThirdRead: String? = null // read 1 hashes, 2 uploads, 3 checks before the release
        /**
         * Only grows for the file named in editOnThirdRead, because && skips ++reads for any other
         * name.
         */
        private var reads = 0
        /**
         * Document id primary:DCIM/a.png maps to root/DCIM/a.png.
         */
        private fun file(uri: Uri) = File(root, DocumentsContract.getDocumentId(uri).removePrefix("primary:"))
        override fun onCreate() = true
        /**
         * A URI ending in children lists the folder's entries, and any other URI returns the
         * document itself. The MIME type is guessed from the file name, falls back to
         * octet-stream, and folders get the directory type.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = MatrixCursor(projection).apply {
            for (f in file(uri).let { if (uri.lastPathSegment == "children") it.listFiles()!!.toList() else listOf(it) }) newRow()
                .add(Document.COLUMN_DOCUMENT_ID, "primary:" + f.relativeTo(root).invariantSeparatorsPath).add(Document.COLUMN_DISPLAY_NAME, f.name)
                .add(Document.COLUMN_MIME_TYPE, if (f.isDirectory) Document.MIME_TYPE_DIR else URLConnection.guessContentTypeFromName(f.name) ?: "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified())
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = file(uri).let {
            // Appends only on the third open of that file.
            if (it.name == editOnThirdRead && ++reads == 3) it.appendText(" y leche")
            ParcelFileDescriptor.open(it, ParcelFileDescriptor.parseMode(mode))
        }
        // DocumentsContract.deleteDocument
        override fun call(method: String, arg: String?, extras: Bundle?) = null.also { check(file(extras!!.getParcelable("uri")!!).delete()) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * The authority of the system's external-storage provider, so the URIs the app handles
         * reach this provider.
         */
        const val AUTHORITY = "com.android.externalstorage.documents"
    }
}
