package app.galnetor.storage

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.galnetor.ReleaseGuard
import app.galnetor.VaultConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class ArchiveWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = VaultSettings(applicationContext)
        val connection = settings.connection() ?: return@withContext Result.failure()
        val scope = settings.scope(connection)
        // A request made for a scope other than the current connection's fails without retry.
        if (inputData.getString("scope") != scope) return@withContext Result.failure()
        val manualRun = inputData.getBoolean("force", false)
        val archivingEnabled = settings.prefs.getBoolean("enabled", false)
        // Scheduled runs do nothing unless archiving is enabled and space is low. A forced run
        // skips both checks.
        if (!manualRun && (!archivingEnabled || !settings.lowSpace())) {
            return@withContext Result.success()
        }
        try {
            runArchive(settings, connection, manualRun)
        } catch (exception: CancellationException) {
            // Never swallow cooperative cancellation as a failed backup
            throw exception
        } catch (exception: Exception) {
            settings.prefs.edit()
                .putString("lastResult", exception.message ?: "No se pudo respaldar; originales conservados")
                .apply()
            // Any other failure stores its message, or a fixed fallback, as the last result and
            // asks WorkManager to retry.
            return@withContext Result.retry()
        }
        Result.success()
    }

    private suspend fun runArchive(
        settings: VaultSettings,
        connection: VaultConnection,
        manualRun: Boolean
    ) {
        // Skip when another run in this process is still archiving
        if (!archiveBusy.compareAndSet(false, true)) return
        // The finally clears the busy flag on every exit, including exceptions and cancellation.
        // When the flag was already set, the run returns and doWork still reports success.
        try {
            runArchiveLocked(settings, connection, manualRun)
        } finally {
            archiveBusy.set(false)
        }
    }

    private suspend fun runArchiveLocked(
        settings: VaultSettings,
        connection: VaultConnection,
        manualRun: Boolean
    ) {
        val context = applicationContext
        val scope = settings.scope(connection) // frozen for this whole run
        val cloud = CloudHttp(connection)
        val trees = settings.trees() // frozen too: never release against a changed list
        cloud.importLibrary(context)
        val candidates = scanDocuments(context, trees)
        var backed = 0
        var released = 0L
        val started = System.currentTimeMillis()
        VaultCatalog(context).use { catalog ->
            for (document in candidates) {
                coroutineContext.ensureActive()
                // Each run stops after 20 verified copies or 120 seconds, whichever comes first.
                // Skipped documents do not count toward the 20.
                if (backed >= 20 || System.currentTimeMillis() - started > 120_000) break
                if (!manualRun && !settings.lowSpace()) break
                // Config changed under us: stop before touching originals
                if (settings.connection() != connection || settings.trees() != trees) break
                if (document.lastModified() == 0L) continue // provider sin mtime fiable
                if (System.currentTimeMillis() - document.lastModified() < 120_000) continue // escritura reciente
                val sourceText = document.uri.toString()
                // The catalog is keyed by a hash of the URI string, not of the content.
                val sourceHash = sha(sourceText.toByteArray())
                val indexed = catalog.find(scope, sourceHash)
                // During emergency cleanup the metadata shortcut is skipped and the content rehashed.
                val emergencyTrustOnly = settings.prefs.getBoolean("enabled", false) &&
                    settings.prefs.getBoolean("release", false) && settings.lowSpace()
                if (!emergencyTrustOnly && indexed != null &&
                    indexed.modified == document.lastModified() && indexed.bytes == document.length()
                ) continue // unchanged since the last run
                val contentHash = context.contentResolver.openInputStream(document.uri)?.let { hashInput(it) }
                    ?: continue
                // Empty content is never archived.
                if (contentHash.first == 0L) continue
                // Sources excluded earlier are skipped
                if (catalog.isIgnored(scope, sourceText, contentHash.second)) continue
                // A duplicate needs the catalog record to match both the content hash and the byte
                // length read just now.
                val duplicate = indexed != null && indexed.hash == contentHash.second &&
                    indexed.bytes == contentHash.first
                // A known copy keeps its remembered name and remote path.
                val archiveName = if (duplicate) indexed!!.name else (document.name ?: "archivo")
                // Every character other than a letter, digit, dot, underscore or hyphen becomes an
                // underscore, then the name is cut to 120 characters. For example, "mi foto
                // (1).jpg" becomes "mi_foto__1_.jpg".
                val safeName = archiveName.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(120)
                val remote = if (duplicate) indexed!!.remote
                    else "Devices/${settings.deviceId()}/${contentHash.second}_$safeName"
                val receipt = cloud.receipt(remote)
                // The remembered remote copy is gone: exclude this source and drop its record.
                if (duplicate && receipt == null) {
                    catalog.ignore(scope, sourceText, contentHash.second)
                    catalog.remove(scope, sourceHash)
                    continue
                }
                // A remote file already at this path is not uploaded again. The receipt read next
                // decides either way.
                if (receipt == null) {
                    cloud.folder(remote.substringBeforeLast('/'))
                    cloud.upload(context, document, remote, contentHash)
                }
                val verified = cloud.receipt(remote)
                if (verified == null) {
                    // The remote did not confirm the file: exclude this source from later runs.
                    catalog.ignore(scope, sourceText, contentHash.second)
                    continue
                }
                // A mismatch aborts the whole run through the retry path in doWork, and this
                // original stays in place.
                if (verified != contentHash) throw IllegalStateException("La copia remota no coincide. Original conservado.")
                val mime = document.type ?: "application/octet-stream"
                val item = ArchivedFile(
                    scope, sourceHash, archiveName, mime, sourceText, remote,
                    contentHash.first, contentHash.second, document.lastModified(), false
                )
                saveThumbnail(context, item)
                // Images with a local thumbnail also get a verified remote preview.
                val thumbnail = thumbnailFile(context, scope, sourceHash)
                val preview = if (item.mime.startsWith("image/") && thumbnail.exists()) {
                    "Devices/${settings.deviceId()}/.previews".also(cloud::folder)
                        .let { "$it/${contentHash.second}.jpg" }
                        .also { previewPath ->
                            val previewHash = hashInput(thumbnail.inputStream())
                            if (cloud.receipt(previewPath) == null) {
                                cloud.upload(context, DocumentFile.fromFile(thumbnail), previewPath, previewHash)
                            }
                            if (cloud.receipt(previewPath) != previewHash) {
                                throw IllegalStateException("Miniatura no verificada; original conservado")
                            }
                        }
                } else null
                cloud.register(item, preview)
                // The record is written before the release decision, so the guard can compare it
                // with what the catalog returns a moment later.
                catalog.save(item)
                backed++
                // VERIFICATION GATE: the original is freed only when every gate passes again
                // at the last instant.
                val currentHash = context.contentResolver.openInputStream(document.uri)
                    ?.let { hashInput(it) }
                // Cancellation is checked once more before the final remote read and any delete.
                coroutineContext.ensureActive()
                val remoteReceipt = cloud.receipt(remote)
                // Only originals on primary external storage may be released.
                val physicalOriginal = document.uri.authority == "com.android.externalstorage.documents" &&
                    runCatching { DocumentsContract.getTreeDocumentId(document.uri) }
                        .getOrNull()?.startsWith("primary:") == true
                // Decision logic lives in ReleaseGuard; the side effect must immediately
                // follow it in this method.
                val readyPreview = !(item.mime.startsWith("image/") && !thumbnail.exists())
                val mayRelease = ReleaseGuard.mayRelease(
                    enabled = settings.prefs.getBoolean("enabled", false),
                    release = settings.prefs.getBoolean("release", false),
                    lowSpace = settings.lowSpace(),
                    // Release only over https with the unchanged connection.
                    secureTransport = settings.connection() == connection &&
                        connection.address.startsWith("https://"),
                    sameRegisteredTrees = settings.trees() == trees && physicalOriginal,
                    // The record just written must still be current: a concurrent rescan
                    // may have replaced it, and releasing then would delete for a stale hash.
                    catalogRecordCurrent = catalog.find(scope, sourceHash) == item && readyPreview,
                    localLength = contentHash.first,
                    localHash = contentHash.second,
                    currentLength = currentHash?.first,
                    currentHash = currentHash?.second,
                    remoteLength = remoteReceipt?.first,
                    remoteHash = remoteReceipt?.second,
                    // The original must not have been written between the scan and now
                    sourceStable = document.lastModified() == item.modified
                )
                // The record is marked released only when the delete actually succeeded. A failed
                // delete leaves the unreleased record in place, and its bytes are not counted.
                if (mayRelease && document.delete()) {
                    catalog.save(item.copy(cloudOnly = true))
                    released += item.bytes
                }
            }
        }
        // Integer division by 1048576 (1024 × 1024) truncates, so 3,500,000 released bytes show as
        // 3 MB.
        settings.prefs.edit()
            .putString("lastResult", "$backed archivos verificados · ${released / 1048576} MB liberados")
            .putLong("lastRun", System.currentTimeMillis())
            .apply()
        // Let the documents provider refresh its view.
        context.contentResolver.notifyChange(
            Uri.parse("content://app.galnetor.documents"), null
        )
    }

    companion object {
        // One archive run per process.
        private val archiveBusy = AtomicBoolean(false)
    }
}
