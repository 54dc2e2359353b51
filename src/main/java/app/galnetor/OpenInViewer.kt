package app.galnetor

import android.content.Context
import android.content.Intent

import android.webkit.MimeTypeMap
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

// The cloud file's open button: downloads it to the viewer cache and hands it to a viewer app.
@Composable
fun CloudFileActions(connection: VaultConnection, path: String, name: String, onMessage: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.').lowercase()) ?: "application/octet-stream"
    TextButton(onClick = { scope.launch { openInViewer(context, mime, onMessage, busy, name, connection, path) } }, enabled = !busy.value) {
        Text(if (busy.value) "Abriendo…" else "Ver")
    }
}
