package app.galnetor

import android.content.Context
import android.os.StatFs

import app.galnetor.storage.CloudHttp

import java.io.File

// Baja un archivo del servidor a la caché del visor, en streaming.
//
// La caché se limpia en cada apertura y tiene un techo de 64 MB, además de no
// tocar más del 25 % del hueco libre. Si algo falla, se borra el archivo a medias.
suspend fun downloadToViewerCache(
    context: Context,
    name: String,
    connection: VaultConnection,
    path: String,
): File {
    val dir = File(context.cacheDir, "viewer").apply {
        mkdirs()
        // Deletes earlier downloads, so the directory holds only this file.
        listFiles()?.forEach { it.delete() }
    }
    // Characters other than letters, digits, '.', '_' and '-' become '_', capped at 120
    // characters: "a/b c.jpg" becomes "a_b_c.jpg".
    val out = File(dir, name.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(120))
    return try {
        CloudHttp(connection).call("/api/download", path = path).use { response ->
            val limit = minOf(
                64L * 1024 * 1024,
                StatFs(context.cacheDir.path).availableBytes / 4,
            )
            // With 100 MB free the limit is 25 MB. A negative declared length passes this check.
            check(response.body!!.contentLength() <= limit) {
                "Archivo demasiado grande para la caché temporal (máximo 64 MB)."
            }
            response.body!!.byteStream().use { input ->
                out.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var copied = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copied += read
                        // Counting bytes also enforces the limit when the declared length is wrong
                        // or missing.
                        check(copied <= limit)
                        output.write(buffer, 0, read)
                    }
                }
            }
        }
        out
    } catch (e: Exception) {
        // Removes the partial file before rethrowing.
        out.delete()
        throw e
    }
}
