package app.galnetor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import app.galnetor.storage.ArchivedFile
import app.galnetor.storage.CloudHttp
import app.galnetor.storage.thumbnailFile
import app.galnetor.storage.trimThumbnailCache

// Miniatura desde la caché de disco; si no existe, se pide al servidor por
// /api/preview (como mucho 4 MB) y se guarda en la caché antes de decodificarla.
suspend fun loadArchiveThumbnail(context: Context, record: ArchivedFile, connection: VaultConnection): Bitmap? =
    runCatching {
        // A cache hit skips the network; any exception here, including a failed check, makes the
        // function return null.
        val cached = thumbnailFile(context, record.scope, record.id)
        if (!cached.exists()) {
            CloudHttp(connection).call("/api/preview", path = record.remote).use { response ->
                check(response.body!!.contentLength() in 1..4_194_304)
                val jpeg = response.body!!.bytes()
                cached.parentFile!!.mkdirs()
                cached.writeBytes(jpeg)
                // Trimming runs only after the new thumbnail is written.
                trimThumbnailCache(context)
            }
        }
        // inSampleSize 2 halves width and height, so a quarter of the pixels.
        BitmapFactory.decodeFile(cached.path, BitmapFactory.Options().apply { inSampleSize = 2 })
    }.getOrNull()
