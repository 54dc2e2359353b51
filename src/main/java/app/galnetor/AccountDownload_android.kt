/*
 * Shows a button that lets the user pick a save location through the system create-document
 * picker, then copies a cloud file from the vault connection into that location on the IO
 * dispatcher. Before reading, it fetches a receipt with the expected size and SHA-256 hash. During
 * the copy it counts and hashes every chunk, stops early if the stream grows past the expected
 * size, and fails afterwards if the size or hash differ. Results and errors are reported through
 * onMessage, and the busy state disables the button while a download runs.
 */
package app.galnetor

import android.webkit.MimeTypeMap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.galnetor.storage.CloudHttp
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SaveCloudFileButton(
    connection: VaultConnection,
    path: String,
    name: String,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // A name without a dot yields the whole name as ext, and when no MIME type matches, the
    // generic binary type is used.
    val ext = name.substringAfterLast('.').lowercase()
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "application/octet-stream"
    val creator = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(mime)
    ) { uri ->
        if (uri != null) scope.launch {
            busy = true
            try {
                withContext(Dispatchers.IO) {
                    val cloud = CloudHttp(connection)
                    // Recibo (tamaño y SHA-256) antes de leer, para verificar la copia descargada.
                    val expected = cloud.receipt(path) ?: error("El archivo ya no existe")
                    cloud.call("/api/download", path = path).use { response ->
                        val out = checkNotNull(context.contentResolver.openOutputStream(uri, "w"))
                        out.use { os ->
                            val digest = MessageDigest.getInstance("SHA-256")
                            var size = 0L
                            val buffer = ByteArray(64 * 1024)
                            response.body!!.byteStream().use { input ->
                                while (true) {
                                    // Checks for cancellation between chunks, so cancelling the
                                    // scope stops the copy partway through the stream.
                                    currentCoroutineContext().ensureActive()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    size += read
                                    // Fails as soon as the count passes the expected size: with
                                    // 1000 bytes expected, a running total of 1024 aborts without
                                    // reading further.
                                    if (size > expected.first) {
                                        error("El archivo cambió durante la descarga")
                                    }
                                    digest.update(buffer, 0, read)
                                    os.write(buffer, 0, read)
                                }
                            }
                            // A stream that ends short of the receipt size fails here.
                            if (size != expected.first) {
                                error("Descarga incompleta o archivo modificado. Descarta la copia descargada.")
                            }
                            // Encodes each byte as two lowercase hex digits, so the comparison
                            // only matches if expected.second uses the same format.
                            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
                            if (sha256 != expected.second) {
                                error("Descarga incompleta o archivo modificado. Descarta la copia descargada.")
                            }
                        }
                    }
                }
                onMessage("Archivo descargado y verificado")
            } catch (e: CancellationException) {
                // Rethrows cancellation so the coroutine ends as cancelled and no failure message
                // is shown.
                throw e
            } catch (e: Exception) {
                onMessage("Descarga incompleta: ${e.message ?: "sin conexión"}")
            } finally {
                // Runs after success, failure and cancellation alike, so the button is enabled
                // again in each case.
                busy = false
            }
        }
    }
    // The file name is passed as the suggested title in the picker.
    TextButton(onClick = { creator.launch(name) }, enabled = !busy) {
        Text(if (busy) "Descargando…" else "Descargar")
    }
}
