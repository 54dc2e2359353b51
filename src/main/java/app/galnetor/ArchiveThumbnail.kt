package app.galnetor

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import app.galnetor.storage.ArchivedFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Miniatura de un archivo archivado; mientras carga, o si no hay miniatura, no ocupa sitio.
@Composable
internal fun ArchiveThumbnail(connection: VaultConnection, record: ArchivedFile) {
    val context = LocalContext.current.applicationContext
    // The disk cache and the /api/preview request block, so the load runs on Dispatchers.IO.
    val bitmap by produceState<Bitmap?>(null, connection, record) {
        value = withContext(Dispatchers.IO) { loadArchiveThumbnail(context, record, connection) }
    }
    bitmap?.let {
        Image(it.asImageBitmap(), contentDescription = record.name, modifier = Modifier.size(56.dp), contentScale = ContentScale.Crop)
    }
}
