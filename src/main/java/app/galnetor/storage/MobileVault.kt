/*
 * Helpers for hashing streams, collecting files from user-granted document trees and keeping a
 * small on-disk JPEG preview cache. hashInput streams content through SHA-256 and reports the byte
 * count with the digest. scanDocuments walks tree URIs into a flat, de-duplicated list.
 * saveThumbnail decodes an image at reduced size and writes it to the path from thumbnailFile,
 * then calls trimThumbnailCache so the previews folder stays bounded.
 */
package app.galnetor.storage

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlin.math.max

/**
 * Returns the SHA-256 digest as lowercase hex, two characters per byte.
 */
fun sha(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * Closes the stream when done and returns the total bytes read together with the hex digest.
 */
fun hashInput(input: InputStream): Pair<Long, String> = input.use { stream ->
    val digest = MessageDigest.getInstance("SHA-256")
    // Reads in 64 KiB chunks so large files are hashed without loading them whole.
    val buffer = ByteArray(1 shl 16)
    var total = 0L
    while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        total += read
        digest.update(buffer, 0, read)
    }
    total to digest.digest().joinToString("") { "%02x".format(it) }
}

fun scanDocuments(context: Context, trees: Set<String>): List<DocumentFile> {
    val result = mutableListOf<DocumentFile>()

    fun walk(folder: DocumentFile, depth: Int) {
        // Stops descending below 20 levels and stops adding once 10,000 files are collected.
        if (depth > 20 || result.size >= 10_000) return
        folder.listFiles().forEach {
            // The size check is repeated per entry so a large folder cannot push the list past the
            // cap.
            if (result.size < 10_000) if (it.isDirectory) walk(it, depth + 1) else if (it.isFile) result += it
        }
    }

    trees.forEach { tree ->
        val root = DocumentFile.fromTreeUri(context, Uri.parse(tree))
        if (root != null && root.canRead()) walk(root, 0)
    }

    // Drops entries with the same URI string and orders the rest oldest modification first.
    return result.distinctBy { it.uri.toString() }.sortedBy { it.lastModified() }
}

fun thumbnailFile(context: Context, scope: String, id: String) = File(context.filesDir, "previews/$scope/$id.jpg")

// Deletes the oldest previews until the cache fits in 24 MiB.
fun trimThumbnailCache(context: Context) {
    // Sorting oldest first means the loop below deletes the oldest previews before newer ones.
    val files = File(context.filesDir, "previews").walkTopDown().filter { it.isFile }.sortedBy { it.lastModified() }.toList()
    var total = files.sumOf { it.length() }
    // For example, 30 MiB of previews with the oldest two at 4 MiB and 3 MiB: total drops to 26
    // and then 23, and later files are kept.
    files.forEach { if (total > 24 * 1024 * 1024L) { total -= it.length(); it.delete() } }
}

internal fun saveThumbnail(context: Context, file: ArchivedFile) {
    if (!file.mime.startsWith("image/")) return
    // Any failure, such as an unreadable URI or a missing stream, is swallowed and no preview is
    // written.
    runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(Uri.parse(file.uri))!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        // The first pass reads only dimensions; a 4000x3000 image gives 4000 / 384 = 10 as the
        // sample size, and images under 384 pixels use 1.
        val options = BitmapFactory.Options().apply { inSampleSize = max(1, max(bounds.outWidth, bounds.outHeight) / 384) }
        val bitmap = resolver.openInputStream(Uri.parse(file.uri))!!.use { BitmapFactory.decodeStream(it, null, options) } ?: return
        val target = thumbnailFile(context, file.scope, file.id)
        target.parentFile!!.mkdirs()
        target.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 65, it) }
        bitmap.recycle()
        trimThumbnailCache(context)
    }
}
