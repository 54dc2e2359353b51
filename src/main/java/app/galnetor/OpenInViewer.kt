package app.galnetor

import android.content.Context
import android.content.Intent

import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Descarga el archivo del servidor a la caché del visor y delega a la app que
// lo abra (la galería, el reproductor...). La descarga corre en Dispatchers.IO.
suspend fun openInViewer(
    context: Context,
    mime: String,
    onMessage: (String) -> Unit,
    busy: MutableState<Boolean>,
    name: String,
    connection: VaultConnection,
    path: String,
) {
    // busy is reset in finally, whether the download or launch fails or not.
    busy.value = true
    try {
        val out = withContext(Dispatchers.IO) { downloadToViewerCache(context, name, connection, path) }
        // The authority must match the declared FileProvider.
        val uri = FileProvider.getUriForFile(context, "app.galnetor.viewer", out)
        context.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    } catch (e: Exception) {
        // Used when the exception carries no message.
        onMessage(e.message ?: "No se pudo abrir")
    } finally {
        busy.value = false
    }
}
